package com.ellaria.installation.util;

import com.ellaria.installation.executor.BaseCommand;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * InetUtilities is a collection of static methods related to obtaining
 * network information about this system.
 */
public final class InetUtilities {

    /**
     * The private constructor prevents instantiation, since the class only holds static methods.
     */
    private InetUtilities() {
    }

    /**
     * Get the host name of the local host.
     */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            InstallationLog.debug(e);
            // Any resolution failure yields null, so callers must check for it.
            return null;
        }
    }

    /**
     * Returns an array of unique IP addresses associated with the named host
     * (if present in DNS/hosts). Sometimes numeric addresses for loopback
     * addresses (localhost = 127.0.0.1) are provided, depending on the local
     * DNS configuration.
     * @return an array of IP addresses (x.x.x.x) for this host or null if
     * not determined
     */
    public static String[] getIpAddresses() {
        try {
            // All addresses registered for the local host name are returned, with duplicates
            // removed by toStringArray.
            return toStringArray(InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()));
        } catch (Exception seh) {
            InstallationLog.warning("Failed to get list of IP addresses for this named host");
            try {
                // If the host name cannot be resolved to a list, the single address from
                // getLocalHost is used instead.
                InetAddress localhost = InetAddress.getLocalHost();
                return new String[]{localhost.getHostAddress()};
            } catch (Exception seh2) {
                InstallationLog.warning("Failed to get a single IP address for this host");
            }
        }
        return null;
    }

    /**
     * Returns an array of unique IP addresses associated with the named host
     * (if present in DNS/hosts). If the host name cannot be resolved, the
     * addresses reported by ipconfig/ifconfig are used instead.
     * @return an array of IP addresses (x.x.x.x) for this host or null if
     * not determined
     */
    public static String[] getIpAddressesWithInterfaceFallback() {
        SwLogger.fine("entry");
        try {
            String[] retVal = toStringArray(InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()));
            SwLogger.fine("return");
            return retVal;
        } catch (Exception seh) {
            // getInetAddresses returns an empty array rather than null when no address is parsed,
            // and that produces an empty result here.
            final InetAddress[] addresses = getInetAddresses();
            if (addresses == null) {
                try {
                    InetAddress localhost = InetAddress.getLocalHost();
                    String[] retVal = new String[]{localhost.getHostAddress()};
                    SwLogger.fine("return");
                    return retVal;
                } catch (Exception seh2) {
                    InstallationLog.warning("Failed to get a single IP address for this host");
                    InstallationLog.debug(seh2);
                }
            } else {
                String[] retVal = toStringArray(addresses);
                SwLogger.fine("return");
                return retVal;
            }
        }
        SwLogger.fine("return failure");
        return null;
    }

    /**
     * Returns an array of IP addresses from the ipconfig/ifconfig command.
     * Loopback addresses are skipped.
     * @return an array of InetAddresses for this host
     */
    private static InetAddress[] getInetAddresses() {
        ArrayList<InetAddress> array = new ArrayList<InetAddress>();
        BufferedReader reader = null;
        try {
            // Execute the following command:
            // NB: use /bin/ksh -p in order for the profile environment variables to be read in
            class InetAddressCommand extends BaseCommand {

                @Override
                public List<String> getCommand() {
                    final List<String> cmd = new ArrayList<String>();
                    // This test is case-sensitive ("Windows"), unlike isAbsolute, which lowercases
                    // os.name and checks for "win".
                    if (System.getProperty("os.name").startsWith("Windows")) {
                        cmd.add("ipconfig.exe");
                    } else {
                        cmd.add("/bin/ksh");
                        cmd.add("-p");
                        // The shell unsets LANG so that ifconfig output uses the default locale
                        // labels the parser looks for, such as "inet ". It prepends /usr/sbin and
                        // /sbin to PATH so that ifconfig is found.
                        cmd.add("unset LANG;PATH=/usr/sbin:/sbin:$PATH;ifconfig -a");
                    }
                    return cmd;
                }
            }

            Executor exec = new Executor(new InetAddressCommand());
            // A failed or non-zero run is only logged. Any output it produced is still parsed
            // below.
            if (exec.execute()) {
                if (exec.getExitCode() != 0) {
                    InstallationLog.error(exec.getErrorMessage());
                }
            } else {
                InstallationLog.error(exec.getErrorMessage());
            }

            // Process command output
            final String out = exec.getOutput();
            // Output of one character or less is treated as empty.
            if ((out != null) && (out.length() > 1)) {
                reader = new BufferedReader(new StringReader(exec.getOutput()));
                String line = reader.readLine();
                while (line != null) {
                    int index = -1;
                    line = line.trim();
                    if (System.getProperty("os.name").startsWith("Windows")) {
                        final int i = line.indexOf("IP");
                        if (i >= 0) {
                            index = line.indexOf(':');
                            if (index >= 0) {
                                try {
                                    final String ip = line.substring(index + 1).trim();
                                    if (!ip.equals("127.0.0.1") && !ip.equals("0.0.0.0")) {
                                        array.add(InetAddress.getByName(ip));
                                    }
                                } catch (UnknownHostException uhe) {
                                    InstallationLog.debug(uhe);
                                }
                            }
                        }
                    } else {
                        // "inet " (with a space) does not match inet6 entries
                        index = line.indexOf("inet ");
                        if (index >= 0) {
                            line = line.substring(index + "inet ".length());
                            index = line.indexOf(' ');
                            try {
                                String ip = line.substring(0, index).trim();
                                if (!ip.equals("127.0.0.1")) {
                                    array.add(InetAddress.getByName(ip));
                                }
                            } catch (UnknownHostException uhe) {
                                InstallationLog.debug(uhe);
                            }
                        }
                    }
                    line = reader.readLine();
                }
            }
        } catch(IOException e) {
            InstallationLog.debug(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch(Exception e) {
                // Ignored
            }
        }
        // The result is never null. It is empty when the command fails or no address line is
        // found.
        return array.toArray(new InetAddress[0]);
    }

    /**
     * Returns a unique array of IP addresses
     * @return an array of Strings (x.x.x.x) of IP addresses
     */
    private static String[] toStringArray(InetAddress[] pAddresses) {
        // A null argument throws NullPointerException. Because a HashSet is used, the order of the
        // returned addresses is not defined.
        int n = pAddresses.length;
        // Use a HashSet as it does not allow duplicate values.
        HashSet<String> set = new HashSet<String>(n);
        for (int i = 0; i < n; i++) {
            set.add(pAddresses[i].getHostAddress());
        }
        return (String[]) set.toArray(new String[set.size()]);
    }

    /**
     * Searches the given services file for conflicts in service name or port numbers.
    *
    * @param pFilePath: Path of the services file "/etc/services"
    * @param pApplicationName: name of the application
    * @param pPortNumber: port number to be checked for conflict
    *
    * @return a boolean value (true or false)
    *  true if there are conflicts
    *  false if there are no conflicts
    */
    public static boolean searchServicesFile(String pFilePath, String pApplicationName, String pPortNumber) {

        // The pattern matches a service line with an optional indent, a name not starting with
        // '#', whitespace, then a numeric port. Example: "telnet   23/tcp" gives name "telnet" and
        // port "23". Comment lines do not match.
        Pattern p = Pattern.compile("\\s*([^# ]\\S*)\\s+([0-9]+).*");
        BufferedReader in = null;
        boolean pValue = false;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(pFilePath)));

            String s = null;
            while ((s = in.readLine()) != null) {
                // match the current line with the regex
                Matcher m = p.matcher(s);

                if (m.matches() && m.groupCount() == 2) {
                    // A conflict is either the port used by another name or the name mapped to
                    // another port. A line with the same name and the same port is not a conflict.
                    // Scanning stops at the first conflict found.
                    if (m.group(2).equals(pPortNumber) && !m.group(1).equals(pApplicationName)) {
                        InstallationLog.warning("Port " + pPortNumber + " is already reserved for another service in '" + pFilePath + "'");
                        pValue = true;
                        break;
                    } else if (m.group(1).equals(pApplicationName) && !m.group(2).equals(pPortNumber)) {
                        InstallationLog.warning("Service " + pApplicationName + " is already mapped to another port in '" + pFilePath + "'");
                        pValue = true;
                        break;
                    }
                }
            }
        } catch (IOException ioe) {
            //May receive file not found due to no services file being shipped on windows
            pValue = false;
        } finally {
            try  {
                // If the file could not be opened, in is still null. The NullPointerException from
                // close is then caught and logged below.
                in.close();
            } catch(Exception e) {
                // Ignored
                SwLogger.fine("Exception caught and ignored while closing the services file", e);
            }
        }

        // A missing or unreadable file reports no conflict.
        return pValue;
    }
}
