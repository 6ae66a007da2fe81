/*
 * Models one host requirement: it holds the required value for the running OS and, after
 * analyseCheckhostLog, the actual value, pass flag and detail text from the report section whose
 * heading equals its title. A static block detects the OS once and maps requirement keys to
 * display titles; keys missing from the map use the key itself as the title. One constructor
 * parses a single "key=...|os=value" line, and the other parses a group of "os: key =
 * check(value)" lines. The actual value, pass flag and details are meaningful only after
 * analyseCheckhostLog has run.
 */
package com.ellaria.installation.systemtest;

import com.ellaria.installation.logging.InstallationLog;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class CheckhostTestlet {
    /**
     * Fixed at class load from os.name; an unsupported OS makes getMyOs throw inside the static
     * initializer, so the class fails to initialise.
     */
    private static String os;
    /**
     * A title must equal the report's section heading exactly, because analyseCheckhostLog finds
     * its section by that text.
     */
    private static Properties keyTitles;

    static {
        os = getMyOs();

        keyTitles = new Properties();
        keyTitles.setProperty("cputype", "CPU type");
        keyTitles.setProperty("cpuspeed", "CPU speed");
        keyTitles.setProperty("nbrcpu", "Number of CPUs");
        keyTitles.setProperty("memsize", "Memory size");
        keyTitles.setProperty("memsizepercpu", "Memory size per CPU");
        keyTitles.setProperty("osversion", "OS version");
        keyTitles.setProperty("oslevel", "OS patch level");
        keyTitles.setProperty("hostname", "Local Hostname");
        keyTitles.setProperty("diskspace", "Free disk space");
        keyTitles.setProperty("installed_software", "Installed software");
        keyTitles.setProperty("patches", "Installed patches");
        keyTitles.setProperty("network_adapters", "Network adapters");
        keyTitles.setProperty("ip_address", "IP addresses");
        keyTitles.setProperty("file_systems", "File systems");
        keyTitles.setProperty("paging_space", "Paging space");
        keyTitles.setProperty("kernelboot", "Kernel boot");
        keyTitles.setProperty("kernelwidth", "Kernel width");
        keyTitles.setProperty("installed_devices", "Installed devices");
        keyTitles.setProperty("local_language", "OS language");  
        keyTitles.setProperty("systeminfo", "System info");        
        keyTitles.setProperty("hotfixes", "Windows hotfixes");                        
        keyTitles.setProperty("local_time","Local time zone");
        keyTitles.setProperty("dns_server","DNS server");
        keyTitles.setProperty("net_options","Network Options");
        keyTitles.setProperty("ipc_resources","IPC Resources");
        keyTitles.setProperty("IPC Resources - max-sem-ids","IPC Resources - max-sem-ids");
        keyTitles.setProperty("IPC Resources - max-sem-nsems","IPC Resources - max-sem-nsems");
        keyTitles.setProperty("IPC Resources - max-shm-memory","IPC Resources - max-shm-memory");
        keyTitles.setProperty("IPC Resources - max-shm-ids","IPC Resources - max-shm-ids");
        keyTitles.setProperty("IPC Resources - max-msg-ids","IPC Resources - max-msg-ids");
        keyTitles.setProperty("IPC Resources - max-msg-qbytes","IPC Resources - max-msg-qbytes");
        keyTitles.setProperty("IPC Resources - max-msg-messages","IPC Resources - max-msg-messages");
        keyTitles.setProperty("IPC Resources - max-sem-ops","IPC Resources - max-sem-ops");
        keyTitles.setProperty("IPC Resources - max-stack-size","IPC Resources - max-stack-size");
        keyTitles.setProperty("IPC Resources - max-file-descriptor","IPC Resources - max-file-descriptor");
        keyTitles.setProperty("IPC Resources - max-data-size","IPC Resources - max-data-size");
        keyTitles.setProperty("ulimit","User limits");
        keyTitles.setProperty("Ulimit - time","Ulimit - time");
        keyTitles.setProperty("Ulimit - file","Ulimit - file");
        keyTitles.setProperty("Ulimit - data","Ulimit - data");
        keyTitles.setProperty("Ulimit - stack","Ulimit - stack");
        keyTitles.setProperty("Ulimit - memory","Ulimit - memory");
        keyTitles.setProperty("Ulimit - coredump","Ulimit - coredump");
        keyTitles.setProperty("Ulimit - nofiles","Ulimit - nofiles");
        keyTitles.setProperty("Ulimit - processes","Ulimit - processes");
        keyTitles.setProperty("FS - largefile","Large file support");
        keyTitles.setProperty("Limit - process","Max nb of processes");
        keyTitles.setProperty("Kernel Parameters","Kernel Parameters");
        keyTitles.setProperty("Kernel Parameters - noexec_user_stack","Kernel Parameters - noexec_user_stack");
        keyTitles.setProperty("dev_attributes","dev_attributes");
        keyTitles.setProperty("dev_attributes - fullcore","dev_attributes - fullcore");
        keyTitles.setProperty("dev_attributes - maxuproc","dev_attributes - maxuproc");
        keyTitles.setProperty("dev_attributes - ncargs","dev_attributes - ncargs");
        keyTitles.setProperty("uptime","uptime");
        keyTitles.setProperty("mount","Mount options");        
        keyTitles.setProperty("cluster","CLUSTER");
    }

    private String key;
    private String title;
    private String requiredValue;
    private String actualValue;
    private boolean passed;
    private String message;
    /**
     * Set by sectionFailed and read by analyseCheckhostLog, which then moves the collected
     * required values into the message.
     */
    private boolean multilineRequirements;
    
    /**
     * Example: "key=memsize|AIX=1024|linux=2048" on linux gives key "memsize", title "Memory size"
     * and required value "2048". Fewer than two tokens, or a first token not named "key", throws
     * IllegalArgumentException. If no token matches the OS, the required value stays null.
     */
    public CheckhostTestlet(String requirementsDataLine) {
        key = null;
        title = null;
        requiredValue = null;
        actualValue = null;
        passed = false;
        message = null;
        multilineRequirements = false;

        passed = true;

        StringTokenizer st = new StringTokenizer(requirementsDataLine, "|");
        if (st.countTokens() >= 2) {
            KeyValuePair keyKvp = new KeyValuePair(st.nextToken());
            if (keyKvp.key.equals("key")) {
                key = keyKvp.value;
                title = (String) keyTitles.getProperty(key);
                if (title == null) title = key;

                while(st.hasMoreTokens()) {
                    KeyValuePair req = new KeyValuePair(st.nextToken());
                    // Each matching token overwrites the one before, so the last match wins.
                    if (req.key.equals(os)) {
                        requiredValue = req.value;
                        if (key.equals("patches") && CheckhostTestlet.getMyOs().equals("win64")) {
                            requiredValue = "Service Pack " + requiredValue;
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException(requirementsDataLine + " must start with 'key=...', not " + keyKvp.key);
            }
        } else {
            throw new IllegalArgumentException(requirementsDataLine + " must have a key plus atleast on platform's requiremed value");
        }
    }
    
    /**
     * Takes the required value from the first line whose OS prefix matches, after which the loop
     * stops. Example: on AIX, "AIX: memsize = check(1024)" yields "1024", and then "1024 MB". The
     * pass flag is not set here, so it stays false until analysis.
     */
    public CheckhostTestlet(String[] requirementLines, String key) {
        this.key = key;
        title = (String) keyTitles.getProperty(key);
        if (title == null) { title = key; }
        for (int i=0; i<requirementLines.length && requiredValue==null; i++) {
            // A line without ':' throws StringIndexOutOfBoundsException out of the constructor.
            String lineOs = requirementLines[i].substring(0, requirementLines[i].indexOf(':'));
            // Matching uses contains, so an "AIX6" prefix matches os "AIX". The "win" clause lets
            // "win32" lines match os "win64".
            if (lineOs.contains(os) || (lineOs.contains("win") && os.contains("win"))) {
                // extract expression
                requiredValue = requirementLines[i].substring(requirementLines[i].indexOf("check(") + 6).trim();
                requiredValue = requiredValue.substring(0, requiredValue.length()-1);
                if (key.equals("patches") && os.equals("win64")) {
                    requiredValue = "Service Pack " + requiredValue;
                    // Example: "Service Pack 1|2" becomes "Service Pack 1 or 2"; only the first
                    // '|' is replaced.
                    int j = requiredValue.indexOf('|'); // alternative requirements are separated by '|'
                    if (j>0) { // show the first '|' as " or "
                        requiredValue = requiredValue.substring(0, j) + " or " + requiredValue.substring(j+1);
                    }
                } else if (key.equals("diskspace") || key.equals("paging_space") || key.equals("memsize") || key.equals("memsizepercpu")) {
                    // add " MB" to recommended value
                    requiredValue = requiredValue + " MB";
                }
            }
        }
        // If recommended value could not be extracted 
        // something went wrong. Log a message and continue
        if (requiredValue==null) {            
            InstallationLog.debug("Failed to parse checkhost requirement lines for key: "+key);
            requiredValue = "N/A";
        }
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return message;
    }

    public boolean getPassed() {
        return passed;
    }

    public String getRequiredValue() {
        return requiredValue;
    }

    public String getActualValue() {
        return actualValue;
    }

    /**
     * Every Windows name maps to "win64"; the other names map by prefix, and for linux by a
     * case-insensitive contains.
     */
    private static String getMyOs() {
        String os = System.getProperty("os.name");
        
        if(os.startsWith("Windows"))             
            return "win64";
        if(os.startsWith("AIX")) return "AIX";
        if(os.startsWith("SunOS")) return "SunOS";
        if(os.toLowerCase().contains("linux")) return "linux";

        throw new RuntimeException("Unsupported OS: " + os);
    }

    /**
     * Splits at the first '='; the '=' must come after at least one character, so "=x" or a text
     * with no '=' throws.
     */
    private class KeyValuePair {
        public String key;
        public String value;

        public KeyValuePair(String expression) {
            int index = expression.indexOf("=");
            if (index > 0) {
                key = expression.substring(0, index).trim();
                value = expression.substring(index+1).trim();                
            } else {
                throw new IllegalArgumentException(expression + " is not a key=value type of expression");
            }
        }
        
        public String toString() {
            return key + "=" + value;
        }
    }
    
    /**
     * Returns the index of the line just before the first "----" line at or after start, which is
     * taken as that section's heading. Returns -1 when there is no later underline. Example: lines
     * ["x", "Memory size", "-----"] with start 0 give 1.
     */
    private int getNextSectionStart(int start, List<String> fileLines) {
        int lines = fileLines.size();
        for(int i=start; i < lines; i++) {
            if (fileLines.get(i).startsWith("----")) {
                return i-1;
            }
        }
        return -1;
    }

    /**
     * The section body starts at start+2, after the heading and its underline. It ends just before
     * the next heading, or at the last line of the report if no heading follows. The body is
     * scanned backwards for a "Check failed" or "requirement =" marker. If one is found, the test
     * fails and the lines above the marker are returned; otherwise the test passes.
     */
    private List<String> sectionFailed(int start, List<String> fileLines) {
        int end = getNextSectionStart(start + 2, fileLines);
        if(end < 0) {
            end = fileLines.size() - 1;
        } else {
            end--;
        }

        multilineRequirements = false;

        // The loop stops above start+2, so a marker on the first body line is never seen.
        for(int i=end; i > start+2; i--) {
            String line = fileLines.get(i).toString().trim();
            
            if (line.startsWith("Check failed") || line.startsWith("requirement =")) {
                passed = false;

                if (key.equals("patches") ) {
                    if (os.equals("win64")) {
                        multilineRequirements = false;
                    } else {
                        multilineRequirements = true;
                    }
                }
                // For patches off Windows, every line after the marker up to the section end
                // becomes the required value, each line followed by "<br>".
                if (multilineRequirements) {
                    // parse all lines in requirement section until end
                    requiredValue = "";
                    for (int j = i+1; j<=end; j++) {
                        requiredValue = requiredValue + fileLines.get(j) + "<br>";
                    }
                }                
                return fileLines.subList(start+2, i);
            }
        }

        passed = true;
        return fileLines.subList(start+2, end);
    }

    /**
     * Walks the section headings until one equals the title after trimming. The actual value is
     * empty for no lines, the first line when there is only one line or the second line is blank,
     * and "See below" otherwise. Returns true whether or not the section is found.
     */
    public boolean analyseCheckhostLog(List<String> results) {
        int titleLine = getNextSectionStart(0, results);

        while (titleLine > 0) {
            if (title.equals(results.get(titleLine).trim())) {
                List<String> actualValueLines = sectionFailed(titleLine, results);
                if (actualValueLines.isEmpty()) {
                    actualValue = "";
                } else if (actualValueLines.size() == 1 || actualValueLines.get(1).trim().length() == 0) {
                    actualValue = actualValueLines.get(0);
                } else {
                     actualValue = "See below";
                }

                StringBuffer sb = new StringBuffer();
                // don't print out the patches test except on Windows, too much info
                if ((key != null && !key.equals("patches")) || os.contains("win")) {
                    for(Iterator<String> i = actualValueLines.iterator(); i.hasNext(); ) {
                        String line = i.next();
                        sb.append(line);
                        sb.append("<br>");
                    }
                }
                message = sb.toString();
                // Multi-line requirements are appended to the details, and the recommended value
                // then points to them.
                if (multilineRequirements) {
                    message = message + "Required Values:<br>";
                    message = message+requiredValue;
                    requiredValue = "See below";
                }
                return true;
            }

            // The next search starts past the current heading and its underline.
            titleLine = getNextSectionStart(titleLine+2, results);
        }

        // If no section matches, the details are empty, the actual value is "N/A" and the pass
        // flag stays as constructed.
        message = "";
        actualValue = "N/A";
        InstallationLog.debug("Checkhost recontained key not found in output" + 
            "quirements :" + key);
        return true;
    }
}
