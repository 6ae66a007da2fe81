package com.ellaria.installation.util;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.ResourceServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PropertyUtilities {

	private PropertyUtilities() { }

	public static final String  SWINS_VERSION_CURRENT = "version.current";
	public static final String	SWINS_VERSION_MINIMAL = "version.minimal";

	private static final String SWINS_PROPERTIES_FILE   = "swins.properties";

	/**
	 * Write the given properties in an alphabetically order to the nominated file.
	 * @param pProperties The properties to write
	 * @param pFile The file to write the contents to
	 * @param pTitle The title of the file
	 * @param pAppend Should we append the contents
	 * @throws IOException If we have an exception writing the file
	 */
	public static void writeOrdered(Properties pProperties, String pFile, String pTitle, boolean pAppend) throws IOException {
		List<String> keys = orderKeys(pProperties);
		FileOutputStream out = new FileOutputStream(pFile, pAppend);
		OutputStreamWriter writer = new OutputStreamWriter(out, "ISO-8859-1");
		writer.write("#\n# " + pTitle + "\n#\n");
		for (String key : keys) {
			writer.write(escape(key));
			writer.write("=");
			writer.write(escape(pProperties.getProperty(key)));
			writer.write("\n");
		}
		writer.close();
	}// -- writeOrdered

	/**
	 * Read a Properties instance from a file
	 * @param pFile The file containing the properties
	 * @return A Properties instance
	 */
	public static Properties readProperties(String pFile) {
		File registryFile = new File(pFile);
		Properties props = null;
		if (registryFile.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(registryFile);
				props = new TrimmedProperties();
				props.load(in);
			} catch (FileNotFoundException e) {
				// ignored, return what has been read so far
			} catch (IOException e) {
				// ignored, return what has been read so far
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						// nothing
					}
				}
			}
		}
		return props;
	}

	/**
	 * Fetch the keys of the given properties instance in alphabetical order.
	 * This method can be used if a property instance has to be written back to a file.
	 * It is useful for unit testing and a way of keeping the file readable.
	 * @param pProperties The properties instance to extract the keys from
	 * @return A List of keys at the properties instance in alphabetical order
	 */
	public static List<String> orderKeys(Properties pProperties) {
		List<String> keys = new ArrayList(pProperties.keySet());
		Collections.sort(keys);
		return keys;
	}

	private static String escape(String pString) {
		int len = pString.length();
		StringBuffer buf = new StringBuffer(pString.length() * 2);
		for (int i = 0; i < len; i++) {
			char c = pString.charAt(i);
			if (c > '=' && c < 127) {
				if (c == '\\') {
					buf.append('\\');
					buf.append('\\');
				}
				else {
					buf.append(c);
				}
			}
			else {
				switch (c) {
					case ' ' :
						if (i == 0) {
							buf.append('\\');
						}
						buf.append(' ');
						break;
					case '\t' : // Horizontal tab
						buf.append('\\');
						buf.append('t');
						break;
					case '\n' : // Newline
						buf.append('\\');
						buf.append('n');
						break;
					case '\r' : // Carriage return
						buf.append('\\');
						buf.append('r');
						break;
					case '\f' : // Form feed
						buf.append('\\');
						buf.append('f');
						break;
					case '=' :
					case ':' :
					case '#' :
					case '!' :
						buf.append('\\');
						buf.append(c);
						break;
					default :
						if ( c < ' ' || c > '~') {
							buf.append('\\');
							buf.append('u');
							buf.append(toHex((c >> 12) & 0xF));
							buf.append(toHex((c >> 8)  & 0xF));
							buf.append(toHex((c >> 4)  & 0xF));
							buf.append(toHex( c        & 0xF));
						}
						else {
							buf.append(c);
						}
				}
			}
		}
		return buf.toString();
	}

	/** Convert a nibble to a hex character */
	private static char toHex(int pNibble) {
		return hexDigit[(pNibble & 0xF)];
	}

	/** A table of hex digits */
	private static final char[] hexDigit = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	public static String unescape(String pString) {
		// replacing the easy ones
		pString = StringUtilities.replace(pString, "\\:", ":");
		pString = StringUtilities.replace(pString, "\\=", "=");
		pString = StringUtilities.replace(pString, "\\\\", "\\");

		// return the result
		return pString;
	}

	/**
	 * Clone a properties instance using serialisation
	 * @param pProperties The properties instance top clone
	 * @return The cloned properties
	 */
	public static Properties deepCopy(Properties pProperties) {
		try {
			if (pProperties == null) {
				return null;
			}
			else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				pProperties.storeToXML(out, "Temporary");
				InputStream in = new ByteArrayInputStream(out.toByteArray());
				Properties result = new TrimmedProperties();
				result.loadFromXML(in);
				return result;
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Exception while cloning Properties\n" + e.toString());
		}
	}

	/**
	 * Internal class to trim the strings put in properties.
	 */
	private static class TrimmedProperties extends Properties {
		public synchronized Object put(Object pKey, Object pValue) {
			String value = (String) pValue;
			if (value != null) {
				value = value.trim();
			}
			return super.put(pKey, value);
		}
	}

	private static Properties readProperties(InputStream pIn) {
		Properties props = null;
		try {
			props = new TrimmedProperties();
			props.load(pIn);
		} catch (Exception ex) {
			InstallationLog.debug(ex);
		}
		return props;
	}

	public static Properties getSwinsProperties() {
		ResourceService resourceService = ResourceServiceFactory.getResourceService();
		try {
			InputStream in = resourceService.getResourceAsStream(SWINS_PROPERTIES_FILE);
			Properties prop = readProperties(in);
			in.close();
			return prop;
		}
		catch (Exception ex) {
			InstallationLog.debug(ex);
		}
		return null;
	}

	public static Properties getSwinsProperties(ZipFile pUninstallerZip) {
		try {
			ZipEntry entry = pUninstallerZip.getEntry(SWINS_PROPERTIES_FILE);
			InputStream in = pUninstallerZip.getInputStream(entry);
			Properties prop = readProperties(in);
			in.close();
			return prop;
		}
		catch (Exception ex) {
			InstallationLog.debug(ex);
		}
		return null;
	}

}
