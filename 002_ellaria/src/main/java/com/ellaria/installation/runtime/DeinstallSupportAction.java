package com.ellaria.installation.runtime;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.util.ZipUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This action stores the data needed to allow a de-install.
 *
 * This action has the following properties: <ul>
 * <li> mode: pre-install or post-install
 * <li> tmpResourceDirectory: temporary location of the deinstall resources
 * <li> finalResourceDirectory: location where the resources are archived
 * </ul>
 *
 * In pre-install mode, the action stores the resolved lines of the
 * deinstall-script-[os] sections into tmpResourceDirectory/deinstallData1 and
 * the lines of the uninstall-delete-files-[os] sections into
 * tmpResourceDirectory/deinstallData3.
 *
 * In post-install mode, the tmpResourceDirectory is zipped as
 * finalResourceDirectory/[installer version]/resources.
 *
 */
public class DeinstallSupportAction extends ConfigFileDrivenAction {
    
	// Valid modes
	private final static String PRE_INSTALL = "pre-install";
	private final static String POST_INSTALL = "post-install";
	
	// Files to be saved
	
	// Section deinstall-script-[os] to deinstallData1
	private final static String DEINSTALL_DATA_1 = "deinstallData1";
	
	private final static String DEINSTALL_DATA_2 = "deinstallData2";
		
	// Section uninstall-delete-files-[os] to deinstallData3
	private final static String DEINSTALL_DATA_3 = "deinstallData3";
	
	private final static String DEINSTALL_DATA_4 = "deinstallData4";
	
	// Archive containing the installation resources	
	private final static String DEINSTALL_ARCHIVE = "resources";
	
	// Script sections for each platform
	
	private final static String[] AIX_SCRIPT_SECTIONS =
		{"deinstall-script-common", "deinstall-script-AIX"};
	
	private final static String[] AIX_DELETE_SECTIONS =
		{"uninstall-delete-files-common", "uninstall-delete-files-AIX"};
	
	private final static String[] HPUX_SCRIPT_SECTIONS =
		{"deinstall-script-common", "deinstall-script-HPUX"};
	
	private final static String[] HPUX_DELETE_SECTIONS =
		{"uninstall-delete-files-common", "uninstall-delete-files-HPUX"};
	
	private final static String[] SOLARIS_SCRIPT_SECTIONS =
		{"deinstall-script-common", "deinstall-script-SunOS"};
	
	private final static String[] SOLARIS_DELETE_SECTIONS =
		{"uninstall-delete-files-common", "uninstall-delete-files-SunOS"};
	
	private final static String[] LINUX_SCRIPT_SECTIONS =
		{"deinstall-script-common", "deinstall-script-RHEL"};
	
	private final static String[] LINUX_DELETE_SECTIONS =
		{"uninstall-delete-files-common", "uninstall-delete-files-RHEL"};

    private final static String[] LINUX32_SCRIPT_SECTIONS =
        {"deinstall-script-common", "deinstall-script-RHEL32"};
    
    private final static String[] LINUX32_DELETE_SECTIONS =
        {"uninstall-delete-files-common", "uninstall-delete-files-RHEL32"};

	private final static String[] WINDOWS_SCRIPT_SECTIONS =
		{"deinstall-script-common", "deinstall-script-win32"};
	
	private final static String[] WINDOWS_DELETE_SECTIONS =
		{"uninstall-delete-files-common", "uninstall-delete-files-win32"};

	// Retrieve the appropriate sections per platform
	// Platform codes: 1 Windows, 2 Solaris, 3 AIX, 4 HP-UX, 5 Linux, 6 Linux 32 bit
	protected String[] getScriptSections(){
		if(getPlatform() == 3)
			return AIX_SCRIPT_SECTIONS;
		else if(getPlatform() == 4)
			return HPUX_SCRIPT_SECTIONS;
		else if(getPlatform() == 2)
			return SOLARIS_SCRIPT_SECTIONS;
		else if(getPlatform() == 5)
			return LINUX_SCRIPT_SECTIONS;
		else if(getPlatform() == 6)
			return LINUX32_SCRIPT_SECTIONS;
		else if(getPlatform() == 1)
			return WINDOWS_SCRIPT_SECTIONS;
		else return null;
	}
	
	protected String[] getDeleteSections(){
		if(getPlatform() == 3)
			return AIX_DELETE_SECTIONS;
		else if(getPlatform() == 4)
			return HPUX_DELETE_SECTIONS;
		else if(getPlatform() == 2)
			return SOLARIS_DELETE_SECTIONS;
		else if(getPlatform() == 5)
			return LINUX_DELETE_SECTIONS;
		else if(getPlatform() == 6)
			return LINUX32_DELETE_SECTIONS;
		else if(getPlatform() == 1)
			return WINDOWS_DELETE_SECTIONS;
		else return null;
	}
	
	// Deinstall support action mode
	// Can take pre-install or post-install, defaults to pre-install.
	private String mode = PRE_INSTALL;
	
	// Temporal location of resources directory needed for deinstalling
	// During installation, this will hold temp information.
	private String tmpResourceDirectory = "";
	
	// Final location of resources directory needed for deinstalling
	// During post-installation, tmp files are archived to this location
	private String finalResourceDirectory = "";
	
	// Setters and getters for the action properties
	
	public void setMode(String s){
		if(s.equals(PRE_INSTALL) || s.equals(POST_INSTALL)){
			mode = s;
		}
		else
		{
			throw new IllegalArgumentException("s not allowed, " +
					"must be " + PRE_INSTALL + " or " + POST_INSTALL);
		}
	}
	public String getMode(){
		return mode;
	}
	
	public void setTmpResourceDirectory(String s){
		tmpResourceDirectory = s;
	}
	public String getTmpResourceDirectory(){
		return tmpResourceDirectory;
	}

	public void setFinalResourceDirectory(String s){
		finalResourceDirectory = s;
	}
	public String getFinalResourceDirectory(){
		return finalResourceDirectory;
	}

	  /** 
     * Executes the action and stores stuff necessary to allow a de-install.
     */

	public void execute() {
		if(mode.equals(PRE_INSTALL)){
			savePreInstall();
		}
		else{
			savePostInstall();
		}
	}
	
	/**
     * Stores stuff necessary to allow a de-install.
     */
	
	private void savePreInstall(){
		File f;
		BufferedWriter writer;
		
		File tmpresources  = new File(resolve(tmpResourceDirectory));
		if (tmpresources.exists()) {

			//Save deinstall data 1
			f = new File(resolve(tmpResourceDirectory), DEINSTALL_DATA_1);
			try{
				writer = new BufferedWriter( new FileWriter(f));
				String[] commands = retrieveFileLines(getScriptSections());
				if(commands != null){
					for (int i = 0; i < commands.length; i++) {
						writer.write(resolve(commands[i]));
						writer.newLine();
					}
				}
				writer.close();
		
			}
			catch(Exception e){
				InstallationLog.error(e.getClass().getName() + " while write deinstallation data (1)");
				InstallationLog.debug(e);
			}
			
			// Save deinstall data 3
			f = new File(resolve(tmpResourceDirectory), DEINSTALL_DATA_3);
			try{
				writer = new BufferedWriter( new FileWriter(f));
				
				String[] commands = retrieveFileLines(getDeleteSections());
				if(commands != null){
					for (int i = 0; i < commands.length; i++) {
						writer.write(resolve(commands[i]));
						writer.newLine();
					}
				}
				writer.close();
			}
			catch(Exception e){
				InstallationLog.error(e.getClass().getName() + " while write deinstallation data (3)");	
				InstallationLog.debug(e);
			}
			
			retrieveValue("system.installOption").equals("delta");
		}

		
	}
	
	/**
     * Stores the installation resources with its corresponding version,
     * in order to enable a de-install
     */

	private void savePostInstall(){
		retrieveValue("system.installOption");
		String version = retrieveValue("installer.version");
		
		// Create final resources directory
		File f = new File(resolve(finalResourceDirectory), version);
		f.mkdirs();
		
		// Archive temporal resources directory contents into final resources directory
		try{
			File f2 = new File(resolve(tmpResourceDirectory));
		    if (f2.exists() && f2.listFiles() != null){
		    	ZipUtilities.zip(f2, new File(f, DEINSTALL_ARCHIVE),
				       true);
				InstallationLog.debug("Resources for deinstalling this version archived");
		    }
		} catch (IOException ioe) {
			// Failing to archive does not halt execution
		    InstallationLog.info("IOException while archiving resources");
		    InstallationLog.debug(ioe);
		}
	}
}
