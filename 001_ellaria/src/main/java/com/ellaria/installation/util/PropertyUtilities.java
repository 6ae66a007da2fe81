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
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class provides utility methods for the use of java properties
 */
public final class PropertyUtilities {

    private PropertyUtilities() {
    }

    // Operating system currently running under
    private static final String OS = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);

    private static final String SWINS_PROPERTIES_FILE = "swins.properties";

    public static final String SWINS_VERSION_CURRENT = "version.current";

    public static final String SWINS_VERSION_MINIMAL = "version.minimal";
    /**
     * Writes the contents of pProperties out to pFile. Writes properties in a sorted order so that
     * the resulting properties file may be more readable.
     * Method is modelled on Properties.store but orders the properties whereas
     * Properties.store does not.
     * @param pProperties The properties to write
     * @param pFile       The file to write the properties to
     * @param pTitle      The title written as a header comment
     * @param pAppend     Whether to append to an existing file
     */
    public static void writeOrdered(Properties pProperties, String pFile,
            String pTitle, boolean pAppend) throws IOException {
        List<String> keys = orderKeys(pProperties);
        File outFile = new File(pFile);
        FileOutputStream out = new FileOutputStream(outFile, pAppend);

        OutputStreamWriter writer = new OutputStreamWriter(out,
                "ISO-8859-1");
            writer.write("#\n# " + pTitle + "\n#\n");
            for (String key : keys) {
                writer.write(escape(key));
                writer.write("=");
                writer.write(escape(pProperties.getProperty(key)));
                writer.write("\n");
            }
        writer.close();
        if (OS.indexOf ("win") >= 0) {
            outFile.setReadable(true);
            outFile.setWritable(true);
        } else {
            Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            try {
                Files.setPosixFilePermissions(outFile.toPath(), perms);
            } catch (IOException e) {
                // Unlikely to fail but if it does fail, it's too late now so just print a stack trace and continue on
                e.printStackTrace();
                outFile.setReadable(true);
                outFile.setWritable(true);
                outFile.setExecutable(false);
            }
        }
    }

    /**
     * Reads the contents of a properties file into an properties object
     *
     * @param pFile
     *            The name of the properties file to read
     * @return null if the file does not exist else a Properties object containing the properties of pFile
     *
     */
    public static Properties readProperties(String pFile) {
        Properties p = null;
        File registryFile = new File(pFile);
        if (registryFile.exists()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(registryFile);
                p = new TrimmedProperties();
                p.load(fin);
            } catch (FileNotFoundException ex) {
                // ignored
            } catch (IOException ex) {
                // ignored
            } finally {
                try {
                    if (fin != null) {
                        fin.close();
                    }
                } catch(Exception e) {
                    // Ignored
                }
            }
        }
        return p;
    }

    /**
     * Order the keys contained in the supplied properties object
     * using the natural ordering of the keys.
     *
     * @param pProperties
     *            The properties object whose keys are to be ordered
     */
    public static List<String> orderKeys(Properties pProperties) {
        List<String> l = new ArrayList(pProperties.keySet());
        Collections.sort(l);
        return l;

    }
    /**
     * Converts unicodes to encoded &#92;uxxxx and escapes the special characters of properties files
     */
    private static String escape(String pString) {
        int len = pString.length();
        StringBuffer buf = new StringBuffer(pString.length() * 2);
        for (int i = 0; i < len; i++) {
            char c = pString.charAt(i);
            // Handle common case first, selecting largest block that
            // avoids the specials below
            if ((c > 61) && (c < 127)) {
                if (c == '\\') {
                    buf.append('\\');
                    buf.append('\\');
                } else {
                    buf.append(c);
                }
                continue;
            }
            switch (c) {
                case ' ':
                    if (i == 0) {
                        buf.append('\\');
                    }
                    buf.append(' ');
                    break;
                case '\t':
                    buf.append('\\');
                    buf.append('t');
                    break;
                case '\n':
                    buf.append('\\');
                    buf.append('n');
                    break;
                case '\f':
                    buf.append('\\');
                    buf.append('f');
                    break;
                case '\r':
                    buf.append('\\');
                    buf.append('r');
                    break;
                case '=':
                case ':':
                case '#':
                case '!':
                    buf.append('\\');
                    buf.append(c);
                    break;
                default:
                    if ((c < ' ') || (c > '~')) {
                        buf.append('\\');
                        buf.append('u');
                        buf.append(toHex((c >> 12) & 0xF));
                        buf.append(toHex((c >> 8) & 0xF));
                        buf.append(toHex((c >> 4) & 0xF));
                        buf.append(toHex(c & 0xF));
                    } else {
                        buf.append(c);
                    }
            }
        }
        return buf.toString();
    }

    /**
     * Convert nibble to hex character
     *
     * @param pNibble
     *            the nibble to convert (lower 4 bits)
     * @return the character representation of the hex digit
     */
    private static char toHex(int pNibble) {
        return hexDigit[pNibble & 0xF];
    }

    /**
     * A table of hex digits
     */
    private static final char[] hexDigit = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Unescape special characters. replaces instances of the escape characters
     * with their true value i.e. removes the escape characters '\\' that
     * precede the special characters.
     *
     * @param pLine The string to unescape.
     *
     * @return The unescaped string.
     */
    public static String unescape(String pLine) {
        String unescapedLine = StringUtilities.replace(pLine, "\\:", ":");
        unescapedLine = StringUtilities.replace(unescapedLine, "\\=", "=");
        unescapedLine = StringUtilities.replace(unescapedLine, "\\\\", "\\");

        return unescapedLine;
    }

    /**
     * Properties whose values are trimmed when they are put.
     */
    private static class TrimmedProperties extends Properties {
        @Override
        public synchronized Object put(Object pKey, Object pValue) {
            String value = (String) pValue;
            // If value is null, the put method will throw a NullPointer exception anyway.
            if (value != null) {
                value = value.trim();
            }
            return super.put(pKey, value);
        }

    }

    public static Properties deepCopy(Properties pProperties) {
        try {
            if (pProperties == null) {
                return null;
            } else {
                // create an output stream where we will write
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // store properties to an xml output stream
                pProperties.storeToXML(out, "Temporary");
                // create an input stream
                InputStream in = new ByteArrayInputStream(out.toByteArray());
                // create an empty properties object
                Properties r = new TrimmedProperties();
                // read the xml
                r.loadFromXML(in);
                return r;
            }
        } catch (Exception ex) {
            throw new RuntimeException("Exception while cloning Properties\n" + ex.toString());
        }
    }

    private static Properties readProperties(InputStream in) {
        Properties p = null;
        try {
            p = new TrimmedProperties();
            p.load(in);
        } catch (Exception ex) {
            InstallationLog.debug(ex);
        }
        return p;
    }

    /**
     * Gets the swins.properties provided by the current resource service as a Properties object
     * @return Properties object of the swins.properties shipped
     * with the installer, or null if it could not be read
     */
    public static Properties getSwinsProperties() {
        Properties prop;
        ResourceService resourceService = ResourceServiceFactory.getResourceService();
        try {
            InputStream in = resourceService.getResourceAsStream(SWINS_PROPERTIES_FILE);
            prop = PropertyUtilities.readProperties(in);
            in.close();
            return prop;
        } catch (Exception ex) {
            InstallationLog.debug(ex);
        }

        return null;
    }

    /**
     * Gets the swins.properties that exists inside of the given zip
     * @param pUninstallerZip ZipFile of the uninstaller zip
     * @return Properties object of the swins.properties shipped
     * with the installer, or null if it could not be read
     */
    public static Properties getSwinsProperties(ZipFile pUninstallerZip) {
        try {
            ZipEntry e = (ZipEntry) pUninstallerZip.getEntry(SWINS_PROPERTIES_FILE);
            InputStream in = pUninstallerZip.getInputStream(e);
            Properties prop = PropertyUtilities.readProperties(in);
            in.close();
            return prop;
        } catch (Exception ex) {
            InstallationLog.debug(ex);
        }
        return null;
    }
}
