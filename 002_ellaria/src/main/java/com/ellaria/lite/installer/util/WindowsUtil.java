package com.ellaria.lite.installer.util;

import com.ellaria.installation.base.InstallationComponent;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.util.FileUtilities;

import java.io.File;

/**
 * This is the Java entry point to a compiled windows DLL that contains
 * native method calls needed to get full, detailed information from WINDOWS OS.
 */
public class WindowsUtil
{
	// Singleton class instance
	private static WindowsUtil msInstance = null;
	
	/**
	 * Constructor for singleton instance     
	 */
	private WindowsUtil(InstallationComponent pComponent)
	{
		loadLib(pComponent);
	}
	
	/**
	 * Access the singleton instance
	 * 
	 * @return The one and only instance of this class 
	 */
	public static WindowsUtil instance(InstallationComponent pComponent)
	{
		if (msInstance == null)
		{
			msInstance = new WindowsUtil(pComponent);
		}
		
		return msInstance;
	}
	
	/**
	 * Use the virtual environment variable to determine if we are running WIN64
	 * 
	 * @return boolean indicating this is 64bits
	 */
	public static boolean runningOnWindows64()
	{
		String prop = System.getenv("ProgramFiles(x86)");
		if (prop != null) 
		{
			File f = new File(prop);
			return f.exists() && f.isDirectory();
		}
			
		return false;
	}
    
    /**
     * Give a detailed snapshot of all running process. This includes all loaded
     * modules and file paths.
     * 
     * @return Process information
     */
    public native WindowsProcess [] getProcessList();
    
    /**
     * Get the amount of free space available on the disk specified by the input String.
     * 
     * @param pPath		FileSystem path identifying a disk. It can be any form of
     * 					directory in the file system; it is not limited to just the
     * 					root of the disk.
     * 
     * @return Free space available on the disk
     */
    public native long getFreeSpace(String pPath);

    /**
     * Set the specified path to enforce ADMIN ONLY privlages. This method can be used to
     * remove write access to Windows file system for devices or directories.
     * 
     * @param pPath		FileSystem path identifying a disk. It can be any form of
     * 					directory in the file system; it is not limited to just the
     * 					root of the disk.
     * 
     * @return whether the access could be set
     */
    public native boolean setAdminOnlyAccess(String pPath);

    /**
     * Given a Windows SID it returns the name of the object. This method does not know
     * about the security configuration of the Domain and hence cannot find objects in
     * other domains.
     * 
     * @param pSid
     * 
     * @return  User or group name of account, empty String on error
     */
    public native String getNameForSID(String pSid);

	/**
	 * This is just a helper method to load the native libraries. 
	 * 
	 * @param pComponent	component used to resolve paths and services
	 */
	protected void loadLib(InstallationComponent pComponent)
	{
        // ====================================
        // FIRST load OS utility library for Windows. We use
        // a standard "Windows OS" method here. This DLL is part
        // of standard Windows distribution.
        // ====================================
        Runtime.getRuntime().load(pComponent.resolve("?{system.directories.lib}?\\psapi.dll"));
		
        boolean libLoaded = false;

		// Attempt to get the library from our dynamic "filesets" archive.
		try
		{	
			ResourceService rs = (ResourceService) pComponent.getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
			File f = rs.writeResourceToTempFile("_filesets_/tmpresources/libliteinst.dll");
			File tmp = File.createTempFile("libliteinst", ".dll");
			tmp.deleteOnExit();
			FileUtilities.copyFile(f, tmp);
			
			SwLogger.fine("Loading native library from " + tmp.getAbsolutePath());
			Runtime.getRuntime().load(tmp.getAbsolutePath());
			libLoaded = true;
		}
		catch (Throwable t)
		{
			SwLogger.severe("Can't load libliteinst.dll", t);
		}

		// If we were not able to load it above, attempt to load from an UNINST location.
		if (!libLoaded)
		{
			File f = new File(pComponent.resolve("?{application.installLocation}??{/}?_uninst?{/}?libliteinst.dll"));
			if (!f.exists()) {
				SwLogger.warning("Failed to find libliteinst.dll");
				throw new RuntimeException("Failed to find libliteinst.dll");
			}
			
			try
			{	
				File tmp = File.createTempFile("libliteinst", ".dll");
				tmp.deleteOnExit();
				FileUtilities.copyFile(f, tmp);
				
				SwLogger.fine("Loading native library from " + tmp.getAbsolutePath());
				Runtime.getRuntime().load(tmp.getAbsolutePath());
			}
			catch (Exception e)
			{
				SwLogger.warning("Failed to load libliteinst.dll", e);
				throw new RuntimeException("Failed to load libliteinst.dll");
			}

		}
			
	}
	
}
