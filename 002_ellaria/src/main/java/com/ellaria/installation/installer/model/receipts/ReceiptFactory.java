/*
 * Reads an installation receipt from XML. Each call builds a JAXB context for the receipts
 * package, checks the stream against receipts.xsd loaded through the context class loader, and
 * casts the root to InstallationReceipt.
 */
package com.ellaria.installation.installer.model.receipts;

import com.ellaria.installation.logging.SwLogger;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * This is a utility class to create JAXB wrapper objects
 * 
 */
public class ReceiptFactory extends ObjectFactory
{
	public InstallationReceipt createInstallationReceipt(InputStream pIn) throws JAXBException, SAXException
	{
		SwLogger.fine("Reading installation receipt from " + pIn);
		JAXBContext context = JAXBContext.newInstance("com.ellaria.installation.installer.model.receipts");
		Unmarshaller unmarshaller = context.createUnmarshaller();

		SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();

		unmarshaller.setSchema(sf.newSchema(new StreamSource(ccl
		        .getResourceAsStream("com/ellaria/installation/installer/model/receipts/receipts.xsd"))));
		// Invalid content makes unmarshal throw a JAXBException rather than return a partial
		// receipt. A root of another type fails at the cast.
		Object result = unmarshaller.unmarshal(pIn);
		return (InstallationReceipt) result;
	}
}
