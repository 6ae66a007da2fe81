package com.ellaria.installation.util;

import com.ellaria.installation.logging.SwLogger;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The purpose of this class is to provide a good abstraction between the data contained in the licence file and the code using this data. 
 */
public class LicenceParser {
	/** Packages included into the licence  */
	private ArrayList<String> mPackages = new ArrayList<String>();
	/** Servers that the licence is valid for  */
	private ArrayList<String> mServers = new ArrayList<String>();
	/** BIC that this licence is valid for */
	private ArrayList<String> mBics = new ArrayList<String>();
	/** Type of message that this licence is valid for */
	private ArrayList<String> mMessageTypes = new ArrayList<String>();
	/** Error message used in case of failure */
	private String mErrorMessage = "";

	/**
	 * Loads the information contained into a licence file into this parser's fields.
	 * @param filename Name of the file containing the licence information
	 * @return boolean flag that is TRUE if loading was successful and FALSE otherwise
	 */
	public boolean loadLicence(String filename) {
		File licenceFile = new File(filename);
		if (!licenceFile.exists()) {
			mErrorMessage = "The selected licence file [" + licenceFile.getAbsolutePath() + "] does not exists";
			return false;
		}

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities or external DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse (licenceFile);
			doc.getDocumentElement().normalize();

			NodeList licence = doc.getElementsByTagName("Licence");
			if (licence == null) {
				mErrorMessage = "The given licence file [" + licenceFile.getAbsolutePath() + "] has an invalid format";
				return false;
			}
			if (licence.getLength() != 1) {
				mErrorMessage = "The given licence file [" + licenceFile.getAbsolutePath() + "] has an invalid format";
				return false;
			}

			NodeList packages = ((Element) licence.item(0)).getElementsByTagName("LicensedPackages");
			if (packages == null) {
				mErrorMessage = "The given licence file [" + licenceFile.getAbsolutePath() + "] has an invalid format";
				return false;
			}
			NodeList licensedComponents = ((Element)packages.item(0)).getElementsByTagName("LicensedOption");
			for (int i = 0; i < licensedComponents.getLength(); i++) {
				Node currentNode = licensedComponents.item(i);
				mPackages.add(currentNode.getTextContent());
			}

			NodeList servers = ((Element)licence.item(0)).getElementsByTagName("LicensedServers");
			if (servers == null) {
				mErrorMessage = "The given licence file [" + licenceFile.getAbsolutePath() + "] has an invalid format";
				return false;
			}
			NodeList licensedOptions = ((Element)servers.item(0)).getElementsByTagName("LicensedOption");
			for (int i = 0; i < licensedOptions.getLength(); i++) {
				Node currentNode = licensedOptions.item(i);
				mServers.add(currentNode.getTextContent());
			}

			NodeList destinations = ((Element)licence.item(0)).getElementsByTagName("LicensedDestinations");
			if (destinations == null) {
				mErrorMessage = "The given licence file [" + licenceFile.getAbsolutePath() + "] has an invalid format";
				return false;
			}
			NodeList licensedDestinations = ((Element)destinations.item(0)).getElementsByTagName("LicensedDestination");
			for (int i = 0; i < licensedDestinations.getLength(); i++) {
				Node currentNode = licensedDestinations.item(i);
				mBics.add(currentNode.getTextContent());
			}

			NodeList messageTypes = ((Element)licence.item(0)).getElementsByTagName("LicensedMessageTypes");
			if (messageTypes == null) {
				mErrorMessage = "The given licence file [" + licenceFile.getAbsolutePath() + "] has an invalid format";
				return false;
			}
			NodeList licensedMessageTypes = ((Element)messageTypes.item(0)).getElementsByTagName("LicensedMessageType");
			for (int i = 0; i < licensedMessageTypes.getLength(); i++) {
				Node currentNode = licensedMessageTypes.item(i);
				mMessageTypes.add(currentNode.getTextContent());
			}

			return true;
		}
		catch (Exception e) {
			SwLogger.fine("Licence parsing failed", e);
			mErrorMessage = "The given licence file [" + licenceFile.getAbsolutePath() + "] has an invalid format";
			return false;
		}
	}

	/**
	 * Generates a licence file containing the data stored into this parser's fields
	 * @param filename The name of the licence file which is generated by this method
	 * @return boolean flag that is TRUE if licence file was generated successfully and FALSE otherwise
	 */
	public boolean generateLicenseFile(String filename) {
		StringBuilder xmlLicense = new StringBuilder("<Licence>\n");

		xmlLicense.append("\t<LicensedPackages>\n");
		for (String opt : mPackages) {
			xmlLicense.append("\t\t<LicensedOption>");
			xmlLicense.append(opt);
			xmlLicense.append("</LicensedOption>\n");
		}
		xmlLicense.append("\t</LicensedPackages>\n");

		// save information about licensed servers
		xmlLicense.append("\t<LicensedServers>\n");
		for (String server : mServers) {
			if (!"*SERVER".equalsIgnoreCase(server)) { // skip the *SERVER entry

				xmlLicense.append("\t\t<LicensedOption>");
				xmlLicense.append(server);
				xmlLicense.append("</LicensedOption>\n");
			}
		}
		xmlLicense.append("\t</LicensedServers>\n");

		// save destinations entitlement 
		xmlLicense.append("\t<LicensedDestinations>\n");
		for (String bic : mBics) {
			xmlLicense.append("\t\t<LicensedDestination>");
			xmlLicense.append(bic);
			xmlLicense.append("</LicensedDestination>\n");
		}
		xmlLicense.append("\t</LicensedDestinations>\n");

		// save message types entitlement
		if (mMessageTypes != null && mMessageTypes.size() > 0) {
			xmlLicense.append("\t<LicensedMessageTypes>\n");
			for (String mt : mMessageTypes) {
				xmlLicense.append("\t\t<LicensedMessageType>");
				xmlLicense.append(mt);
				xmlLicense.append("</LicensedMessageType>\n");
			}
			xmlLicense.append("\t</LicensedMessageTypes>\n");
		}
		else
			xmlLicense.append("\t<LicensedMessageTypes/>\n");

		xmlLicense.append("</Licence>\n"); //close the root node

		try {
			FileUtilities.writeBytes(new File(filename), xmlLicense.toString().getBytes());
		} catch (Exception e) {
			SwLogger.fine("Unable to generate the licence file", e);
			mErrorMessage = "Failed to generate the licence file [" + filename + "].";
			return false;
		} 
		return true;
	}

	/**
	 * @return The packages included into the current loaded licence
	 */
	public ArrayList<String> getPackages() {
		return mPackages;
	}

	/**
	 * Updates the value of the licensed packages stored into this parser's fields.
	 * @param packages New value to be assigned to the licensed packages stored into this parser's fields
	 */
	public void setPackages(ArrayList<String> packages) {
		mPackages = packages;
	}

	/**
	 * @return Value of the licensed servers stored into this parser's fields 
	 */
	public ArrayList<String> getServers() {
		return mServers;
	}

	/**
	 * Updates the value of the licensed servers stored into this parser's fields.
	 * @param servers New values to be assigned to the licensed servers stored into this parser's fields
	 */
	public void setServers(ArrayList<String> servers) {
		mServers = servers;
	}

	/**
	 * @return Value stored into this parser's fields for BICs that this licence is valid for
	 */
	public ArrayList<String> getBics() {
		return mBics;
	}

	/**
	 * Updates the value of the BICs stored into this parser's fields.
	 * @param bics New values to be assigned to the licensed BICs stored into this parser's fields
	 */
	public void setBics(ArrayList<String> bics) {
		mBics = bics;
	}

	/**
	 * Obtains the valid message types for this licence. 
	 * @return List of message types this licence is valid for
	 */
	public ArrayList<String> getMessageTypes() {
		return mMessageTypes;
	}

	/**
	 * Updates the value of the message types stored into this parser's fields.
	 * @param messageTypes New values to be assigned to the licensed message types stored into this parser's fields
	 */
	public void setMessageTypes(ArrayList<String> messageTypes) {
		mMessageTypes = messageTypes;
	}

	/**
	 * Return the error message associated with a failure indicated by the loadLicence or generateLicenseFile method.
	 * @return The error message associated with the last failing action executed by this object
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}
}
