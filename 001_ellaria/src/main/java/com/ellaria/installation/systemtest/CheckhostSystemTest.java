/*
 * Runs an external host-check script against a requirements file and presents its outcome as a
 * fixed set of indexed results: name, pass flag, blocking flag, details, recommended value and
 * actual value. The requirements file is read line by line and grouped into one CheckhostTestlet
 * per key that applies to this platform. runTests sorts the testlets by title, runs the script,
 * then matches the report lines to each testlet, filling parallel arrays by index. setCustomAction
 * and setProperties must be called before numberOfTests or runTests, because file paths are
 * resolved through the action and blocking defaults come from the properties. If the script fails
 * or writes no report, every slot gets a failure text instead.
 */
package com.ellaria.installation.systemtest;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.executor.BaseCommand;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

public class CheckhostSystemTest implements Test {
    /**
     * Becomes true only once testlets exist, so numberOfTests keeps retrying creation while the
     * requirements file is missing.
     */
    private boolean initialized;
    /**
     * Set first by createTestlets to the number of requirement lines (the array size), then by
     * numberOfTests to the testlet count, which can be smaller because lines are grouped by key
     * and keys for other platforms are dropped.
     */
    private int nTests;
    /**
     * These parallel arrays are sized by the requirement line count, so indexes past the testlet
     * count keep their default false or null.
     */
    private boolean [] successful;
    private boolean[] blocking;
    private String [] name;
    private String [] details;
    private Properties props;
    private String [] recommended;
    private String [] actual;
    private List<CheckhostTestlet> testlets;
    private CustomAction action;
    /**
     * Read by postProcessResults and isThisBlocking to choose between report-based values and
     * failure values.
     */
    private boolean testRun = false; // check if test has been run (could fail while running)

    public CheckhostSystemTest() {
        initialized = false;
    }
    
    /**
     * Builds the testlets lazily on the first call; while the requirements file is absent it
     * returns 0 and logs at severe level on every call.
     */
    public int numberOfTests() {
        if(!initialized) {
            if (testlets == null) { createTestlets(); }
            if (testlets != null) { 
                nTests = testlets.size(); 
                initialized = true;
            } else { 
                nTests = 0; 
                initialized = false; 
                SwLogger.severe("testlets is null");
            }
        }
        return nTests;
    }

    public String getDisplayName(int i) {
        return name[i];
    }

    /**
     * This setter and the other setters below ignore their arguments; every slot is written only
     * by runTests.
     */
    public void setDisplayName(int i, String displayName) {
    }

    public String getRecommended(int i) {
        return recommended[i];
    }

    public void setRecommended(int i, String recommended) {
    }

    public String getActual(int i) {
        return actual[i];
    }

    public void setActual(int i, String actual) {
    }

    public boolean isSuccessful(int i) {
        return successful[i];
    }

    public void setSuccessful(int i, boolean value) {
    }

    public boolean isBlocking(int i) {
        return blocking[i];
    }

    public void setBlocking(int i, boolean value) {
    }

    public String getDetails(int i) {
        return details[i];
    }

    public void setDetails(int i, String details) {
    }

    public void setProperties(Properties props) {
        this.props = props;
    }

    public void setCustomAction(CustomAction action) {
	this.action = action;
    }

    /**
     * Does nothing when the requirements file is absent, so the arrays keep whatever they held
     * before.
     */
    public void runTests() {
        InstallationLog.debug("Reading checkhost input file");

        File reqFile = new File(action.resolve("?{systemTest.checkhost.requirementsFile}?"));
	SwLogger.fine("reqFile = " + reqFile.getAbsolutePath());
        if(reqFile.exists()) {
            // Testlets are built only once; the sort makes result indexes follow alphabetical
            // title order, and it runs only when the testlets are created here rather than by
            // numberOfTests.
            if (testlets == null && testlets == null) { 
                createTestlets();
                Collections.sort(testlets, new TestletComparator());
            }
            File outputFile = new File(action.resolve("?{systemTest.checkhost.reportFile}?"));
            // The report's parent directory must exist before the script writes the report into
            // it.
            outputFile.getParentFile().mkdirs();
            // The report file is checked only after the script reports success; in the fallback,
            // testRun is still false, so blocking comes from the shared "testFailed.blocking" key.
            if(!runCheckhost(reqFile) || !outputFile.exists()) {
                int j = 0;
                for (Iterator i = testlets.iterator(); i.hasNext(); ) {
                    CheckhostTestlet t = (CheckhostTestlet) i.next();
                    name[j] = t.getTitle();
                    successful[j] = t.getPassed();
                    blocking[j] = isThisBlocking(t);
                    details[j] = "Test failed to run";
                    recommended[j] = t.getRequiredValue();
                    actual[j] = "Test failed to run";
                    j++;
                }
            } else {
                testRun = true;
                List lines = readLines(outputFile);
                postProcessResults(lines);
                InstallationLog.debug("Checkhost run, results post-processed");
            }
            
        }
    }
    
    /**
     * Collects every line of the file; on an IOException it logs the error and returns the lines
     * read so far, and errors while closing are swallowed.
     */
    private List readLines(File dataFile) {
        BufferedReader reader = null;
        List lines = new ArrayList();
        try {
            reader = new BufferedReader(new FileReader(dataFile));
            for (String line = reader.readLine(); line != null ; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException ioe) {
            InstallationLog.debug(ioe);
        } finally {
            try { reader.close(); } catch (Exception e) {}
        }
        return lines;
    }  
    
    private void createTestlets() {
        File reqFile = new File(action.resolve("?{systemTest.checkhost.requirementsFile}?"));
        if (reqFile.exists()) {
            List lines = readLines(reqFile);
            nTests = lines.size();
            InstallationLog.debug("Checkhost system test has found "+nTests+" tests");
            successful = new boolean[nTests];
            blocking = new boolean[nTests];
            name = new String[nTests];
            details = new String[nTests];
            recommended = new String [nTests];
            actual = new String [nTests];
            
            InstallationLog.debug("Creating testlets");
            // A leading "#@5.0" header is removed so it is not parsed as a requirement; without
            // that header, every line goes to the parser.
            if (!lines.isEmpty() && lines.get(0).toString().startsWith("#@5.0")) {
                lines.remove(0);
                testlets = createV5Testlets(lines);
            } else {
                // we're running an old version of test!!
                testlets = createV5Testlets(lines);
            }
        }
    }
    
    
    /**
     * Groups non-blank lines by the key between the first ':' and the following '=', then makes
     * one testlet per key if at least one of its lines matches this platform.
     */
    private List<CheckhostTestlet> createV5Testlets(List dataFile){
        List<CheckhostTestlet> testlets = new ArrayList<CheckhostTestlet>(dataFile.size());
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        
        for(Iterator i = dataFile.iterator(); i.hasNext();) {
            String line = i.next().toString().trim();
            if (line.length() > 0) {
                try {
                    // Example: "AIX: memsize = check(1024)" gives " memsize = check(1024)" and
                    // then "memsize". A line with no '=' after the colon throws
                    // StringIndexOutOfBoundsException and is logged and skipped.
                    String key = line.substring(line.indexOf(':') + 1);
                    key = key.substring(0,key.indexOf('=')).trim();
                    /* 
                     * if returns true a list of lines is already associated with that 
                     * key. Add this line to the list and store again
                     */ 
                    if (map.containsKey(key)) {
                        List<String> list = map.get(key);
                        list.add(line);
                    } else {
                        // No line associated with this key. Create list and add line
                        List<String> list = new ArrayList<String>();
                        list.add(line);
                        map.put(key, list);
                    }
                } catch (Exception e ) {
                    InstallationLog.debug("Checkhost action ("+line+") passed as not parsable (exception:"+e.toString()+")");
                }
            }
        }
        
        /* Create testlets */
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            String key = i.next().toString();
            List<String> list = map.get(key);
            
            // first check if there's any line related with this platform
            // if not, discard test result
            boolean discard = true;
            for (String s:list) {
                if (thisPlatform(s)) {
                    discard = false;
                }
            }
            if (!discard) {
                String[] array = new String[list.size()];
                list.toArray(array);
                // The whole group, including lines for other platforms, is handed over; the
                // testlet constructor picks the line for its own OS.
                testlets.add(new CheckhostTestlet(array, key));
            }
        }
        return testlets;
    }
    
    
   /**
    * Returns true only when the script starts and exits with code 0; a nonzero exit, a start
    * failure or any exception logs a message and yields false.
    */
   private boolean runCheckhost(File dataFile) {
        try {
            class Checkhost extends BaseCommand {
                public List<String> getCommand() {
                    ArrayList<String> cmd = new ArrayList<String>();
                    
                    // The configured root directory is used only if it resolves to an existing
                    // directory; it is then passed as -rootdir with its absolute path.
                    String rootdir = action.resolve(action.retrieveValue("systemTest.checkhost.rootdir"));
                    File tmp = null;
                    if (rootdir != null) {
                        tmp = new File(rootdir);
                        if (!tmp.exists() || !tmp.isDirectory()) rootdir = null;
                    }
                    // From here on, rootdir serves only as a flag; the argument value comes from
                    // tmp.
                    if (rootdir == null) rootdir = "";
                    else rootdir = " -rootdir " + rootdir;
                    
                    // platform 1 runs the Windows batch script
                    if(action.getPlatform() == 1) {
                        cmd.add(action.resolve("?{systemTest.checkhost.location}??{/}?checkhost.bat"));
                        cmd.add("-req");
                        cmd.add(action.resolve("?{systemTest.checkhost.requirementsFile}?"));
                        cmd.add("-out");
                        cmd.add(action.resolve("?{systemTest.checkhost.reportFile}?"));
                        if (rootdir.length() > 0 && tmp != null) {
                            cmd.add("-rootdir");
                            cmd.add(tmp.getAbsolutePath());
                        }
                    } else {
                        // Unlike the branch above, these arguments keep their ?{...}? placeholders
                        // unresolved.
                        cmd.add("?{systemTest.checkhost.location}??{/}?checkhost.ksh");
                        cmd.add("-req");
                        cmd.add("?{systemTest.checkhost.requirementsFile}?");
                        cmd.add("-out");
                        cmd.add("?{systemTest.checkhost.reportFile}?");
                        if (rootdir.length() > 0 && tmp != null) {
                            cmd.add("-rootdir");
                            cmd.add(tmp.getAbsolutePath());
                        }
                    }
                    return cmd;
                }

                /**
                 * Names the OS account that is handed to the Executor together with the command.
                 */
                public String getOSAccount() {
                    return "root";
                }
            }
                
            Checkhost ck = new Checkhost();
            InstallationLog.debug("Executing "+ck.getCommand());
            Executor exec = new Executor(ck);
            if (exec.execute()) {
                if (exec.getExitCode()==0) {
                    InstallationLog.info(action.resolve("Checkhost report generated saved as ?{systemTest.checkhost.reportFile}?"));
                    return true;
                }
                else InstallationLog.error(exec.getErrorMessage());
            } else {
                InstallationLog.warning("Failed to run checkhost: "+exec.getErrorMessage());
            }
        } catch (Exception e) {
            InstallationLog.warning("Failed to run checkhost: " + e.getMessage());
        }
        return false;
        
    }
    
    /**
     * A testlet fills the next slot only when analyseCheckhostLog returns true, and j advances
     * only then; the result is true only if every analysed testlet passed.
     */
    private boolean postProcessResults(List lines) {
        boolean ok = true;            
        int j = 0;
        for (Iterator i = testlets.iterator(); i.hasNext(); ) {
            CheckhostTestlet t = (CheckhostTestlet) i.next();
            if (t.analyseCheckhostLog(lines)) {
                ok = ok && t.getPassed();
                name[j] = t.getTitle();
                successful[j] = t.getPassed();
                blocking[j] = isThisBlocking(t);
                if (testRun) {
                    details[j] = t.getDetails();
                } else {
                    details[j] = "";
                }
                recommended[j] = t.getRequiredValue();
                if (testRun) {
                    actual[j] = t.getActualValue();
                } else {
                    // Without a run, the actual value is the application message for
                    // "systemTest.testNotRun".
                    actual[j] = action.resolveApplicationMessage("systemTest.testNotRun");
                }
                j++;
            }
        }

        return ok;
    }

    /**
     * Builds the key "<testlet key>.blocking" after a run, or "testFailed.blocking" otherwise. A
     * test blocks only when the properties hold "true" for that key (trimmed, any case); a value
     * stored in the action then overrides it, and anything other than exactly "false" keeps it
     * blocking. Example: property TRUE with stored "False" is still blocking. A
     * MissingResourceException counts as not blocking.
     */
    private boolean isThisBlocking(CheckhostTestlet t) {
        try {
            boolean blockingTest = false;
            // Create blocking key
            String blockingKey = null;
            if (testRun) blockingKey = t.getKey() + ".blocking";
            else blockingKey = "testFailed.blocking";
            // Value for this testlet is true?
            String blockingValue = props.getProperty(blockingKey);
            if (blockingValue != null && blockingValue.toLowerCase().trim().equals("true")) {
                // test has ".blocking" set to true. We must check if it has been changed by user
                // return if we have to stop upgrade
                if (!action.isValueStored(blockingKey)) {
                    // value not stored, we're using defaults, ie blocking!!
                    blockingTest = true;
                } else {
                    // value stored, we must return true if user set it to "false"
                    blockingTest = !action.retrieveValue(blockingKey).equals("false");
                }
            }
            return blockingTest;
        } catch (MissingResourceException mre) {
            return false;
        }        
    }

    /**
     * The first platform condition that matches the current platform and os.version decides the
     * result; lines starting with "all" are accepted only when none matched. Example: platform 3
     * with os.version "5.3" skips the AIX checks and accepts only "all" lines.
     */
    private boolean thisPlatform(String line) {
        String oslevel = System.getProperty("os.version");

        // a known platform only accepts its own lines; "all" lines apply otherwise
        if (action.getPlatform() == 1) {
            return line.trim().startsWith("win32") || line.trim().startsWith("win64");
        }
        if (action.getPlatform() == 3 && oslevel.startsWith("6.")) {
            return line.trim().startsWith("AIX:") || line.trim().startsWith("AIX6:");
        }
        if (action.getPlatform() == 3 && oslevel.startsWith("7.")) {
            return line.trim().startsWith("AIX:") || line.trim().startsWith("AIX7:");
        }
        if (action.getPlatform() == 2 && oslevel.equals("5.10")) {
            return line.trim().startsWith("SunOS:") || line.trim().startsWith("SunOS10:");
        }
        if (action.getPlatform() == 2 && oslevel.equals("5.11")) {
            return line.trim().startsWith("SunOS:") || line.trim().startsWith("SunOS11:");
        }
        if (action.getPlatform() == 5) {
            // Any prefix beginning with "linux" is accepted here, while platform 6 requires
            // exactly "linux:".
            return line.trim().startsWith("linux");
        }
        if (action.getPlatform() == 6) {
            return line.trim().startsWith("linux:");
        }
        if ( (line.trim().startsWith("all")) ) {
            return true;
        }
        return false;
    }

    /**
     * Orders testlets by title; if either object is not a testlet, the two compare as equal.
     */
    private class TestletComparator implements Comparator {
        public int compare(Object first, Object second) {
            if (first instanceof CheckhostTestlet && second instanceof CheckhostTestlet) {
                CheckhostTestlet t0 = (CheckhostTestlet) first;
                CheckhostTestlet t1 = (CheckhostTestlet) second;

                return t0.getTitle().compareTo(t1.getTitle());
            } else {
                return 0;
            }
        }
    }


}
