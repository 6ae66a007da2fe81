/*
 * Prepares and archives deinstallation data in two modes chosen by setMode. In pre-install mode,
 * execute resolves and writes the lines of the platform's script sections to deinstallData1, and
 * those of its delete sections to deinstallData3, inside the temporary resource directory. In
 * post-install mode it zips that temporary directory into a "resources" archive under
 * finalResourceDirectory/<installer.version>. The number from getPlatform selects which pair of
 * section names is read, and super.execute() runs first in both modes.
 */
package com.ellaria.installation.runtime;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.util.ZipUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes deinstallation data before installation and archives it after
 * installation.
 */
public class DeinstallSupportAction extends ConfigFileDrivenAction {

    private final static String PRE_INSTALL = "pre-install";

    private final static String POST_INSTALL = "post-install";

    private final static String DEINSTALL_DATA_1 = "deinstallData1";
    
    private final static String DEINSTALL_DATA_2 = "deinstallData2";

    private final static String DEINSTALL_DATA_3 = "deinstallData3";

    private final static String DEINSTALL_DATA_4 = "deinstallData4";

    /**
     * File name of the zip archive created inside the per-version folder.
     */
    private final static String DEINSTALL_ARCHIVE = "resources";

    /**
     * Each pair lists the common section before the platform-specific one.
     */
    private final static String[] AIX_SCRIPT_SECTIONS = new String[] { 
    	"deinstall-script-common", "deinstall-script-AIX" 
    };

    private final static String[] AIX_DELETE_SECTIONS = new String[] { 
    	"uninstall-delete-files-common",
        "uninstall-delete-files-AIX" 
    };
    
    private final static String[] HPUX_SCRIPT_SECTIONS = new String[] { 
        "deinstall-script-common", "deinstall-script-HPUX" 
    };

    private final static String[] HPUX_DELETE_SECTIONS = new String[] { 
    	"uninstall-delete-files-common",
        "uninstall-delete-files-HPUX" 
    };

    private final static String[] SOLARIS_SCRIPT_SECTIONS = new String[] { 
        "deinstall-script-common", "deinstall-script-SunOS" 
    };
    
    private final static String[] SOLARIS_DELETE_SECTIONS = new String[] { 
    	"uninstall-delete-files-common",
        "uninstall-delete-files-SunOS" 
    };
    
    private final static String[] LINUX_SCRIPT_SECTIONS = new String[] { 
        "deinstall-script-common", "deinstall-script-RHEL" 
    };
    
    private final static String[] LINUX_DELETE_SECTIONS = new String[] { 
    	"uninstall-delete-files-common",
        "uninstall-delete-files-RHEL" 
    };

    private final static String[] LINUX32_SCRIPT_SECTIONS = new String[] { 
        "deinstall-script-common", "deinstall-script-RHEL32" 
    };
    
    private final static String[] LINUX32_DELETE_SECTIONS = new String[] { 
        "uninstall-delete-files-common",
        "uninstall-delete-files-RHEL32" 
    };

    private final static String[] WINDOWS_SCRIPT_SECTIONS = new String[] { 
        "deinstall-script-common", "deinstall-script-win64" 
    };

    private final static String[] WINDOWS_DELETE_SECTIONS = new String[] { 
    	"uninstall-delete-files-common",
        "uninstall-delete-files-win64" 
    };
    
    // platform codes: 1 Windows, 2 Solaris, 3 AIX, 4 HP-UX, 5 RHEL, 6 RHEL32
    protected String[] getScriptSections() {
        // getPlatform() is called again for each branch; any code outside 1 to 6 yields null,
        // which is handed unchanged to retrieveFileLines.
        if (getPlatform() == 3) {
            return AIX_SCRIPT_SECTIONS;
        } else if (getPlatform() == 4) {
            return HPUX_SCRIPT_SECTIONS;
        } else if (getPlatform() == 2) {
            return SOLARIS_SCRIPT_SECTIONS;
        } else if (getPlatform() == 5) {
            return LINUX_SCRIPT_SECTIONS;
        } else if (getPlatform() == 6) {
            return LINUX32_SCRIPT_SECTIONS;
        } else if (getPlatform() == 1) {
            return WINDOWS_SCRIPT_SECTIONS;
        }
        return null;
    }

    /**
     * Uses the same code-to-platform mapping as getScriptSections; both methods must gain a branch
     * together when a platform is added.
     */
    protected String[] getDeleteSections() {
        if (getPlatform() == 3) {
            return AIX_DELETE_SECTIONS;
        } else if (getPlatform() == 4) {
            return HPUX_DELETE_SECTIONS;
        } else if (getPlatform() == 2) {
            return SOLARIS_DELETE_SECTIONS;
        } else if (getPlatform() == 5) {
            return LINUX_DELETE_SECTIONS;
        } else if (getPlatform() == 6) {
            return LINUX32_DELETE_SECTIONS;
        } else if (getPlatform() == 1) {
            return WINDOWS_DELETE_SECTIONS;
        }
        return null;
    }
    
    /**
     * Starts as pre-install; setMode only ever replaces it with one of the two constants.
     */
    private String mode = PRE_INSTALL;

    /**
     * Both directories default to an empty string and go through resolve at each use.
     */
    private String tmpResourceDirectory = "";

    private String finalResourceDirectory = "";

    public void setMode(String s) {
        // A null argument fails with NullPointerException at s.equals before this check is
        // reached.
        if (!s.equals(PRE_INSTALL) && !s.equals(POST_INSTALL)) {
            throw new IllegalArgumentException(
                    "s not allowed, must be pre-install or post-install");
        }
        mode = s;
    }

    public String getMode() {
        return mode;
    }

    public void setTmpResourceDirectory(String s) {
        tmpResourceDirectory = s;
    }

    public String getTmpResourceDirectory() {
        return tmpResourceDirectory;
    }

    public void setFinalResourceDirectory(String s) {
        finalResourceDirectory = s;
    }

    public String getFinalResourceDirectory() {
        return finalResourceDirectory;
    }

    public void execute() {
        super.execute();
        // Because setMode admits only two values, the else branch runs exactly for post-install.
        if (mode.equals(PRE_INSTALL)) {
            savePreInstall();
        } else {
            savePostInstall();
        }
    }

    private void savePreInstall() {

        File tmpresources = new File(resolve(tmpResourceDirectory));
        // When the temporary directory does not exist, neither data file is written and nothing is
        // logged.
        if (tmpresources.exists()) {
            // Save instructions to create the script itself
            File f = new File(resolve(tmpResourceDirectory), DEINSTALL_DATA_1);
            try {
                // FileWriter creates or truncates the file; each section line passes through
                // resolve before writing, so placeholders are filled in at pre-install time.
                BufferedWriter writer = new BufferedWriter(new FileWriter(f));
                String[] commands = retrieveFileLines(getScriptSections());
                if (commands != null) {
                    for (int i = 0; i < commands.length; i++) {
                        writer.write(resolve(commands[i]));
                        writer.newLine();
                    }
                    writer.close();
                }
            } catch (Exception e) {
                // A failure is logged with its tag (1) and does not stop the attempt to write the
                // delete data.
                InstallationLog.error(e.getClass().getName() + " while " +
                        "write deinstallation data (1)");
                InstallationLog.debug(e);
            }

            // Same steps for the delete sections, written to deinstallData3 and logged with tag
            // (3) on failure.
            f = new File(resolve(tmpResourceDirectory), DEINSTALL_DATA_3);
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(f));
                String[] commands = retrieveFileLines(getDeleteSections());
                if (commands != null) {
                    for (int i = 0; i < commands.length; i++) {
                        writer.write(resolve(commands[i]));
                        writer.newLine();
                    }
                    writer.close();
                }
            } catch (Exception e) {
                InstallationLog.error(e.getClass().getName() + " while " +
                        "write deinstallation data (3)");
                InstallationLog.debug(e);
            }

            if (retrieveValue("system.installOption").equals("delta")) {
            	//TODO - implement patch uninstallation
            }
        }
    }

    private void savePostInstall() {
        retrieveValue("system.installOption");
        String version = retrieveValue("installer.version");
        
        // For example, a finalResourceDirectory of "/opt/x/deinstall" and version "2.1" gives
        // "/opt/x/deinstall/2.1/resources"; the folder is created even when no archive follows.
        File f = new File(resolve(finalResourceDirectory), version);
        f.mkdirs();
        try {
	        File f2 = new File(resolve(tmpResourceDirectory));
	        if (f2.exists()) {
	        	// listFiles returns non-null only for a readable directory, so a plain file at
	        	// that path is not zipped.
	        	if (f2.listFiles() != null) {
		            ZipUtilities.zip(f2, new File(f, DEINSTALL_ARCHIVE), true);
		            InstallationLog.debug("Resources for deinstalling " +
		                    "this version archived");
	        	}
	        }
        } catch (IOException ioe) {
            // An archiving failure is logged at info level and the installation continues.
            InstallationLog.info("IOException while archiving resources");
            InstallationLog.debug(ioe);
        }
    }
}
