package com.ellaria.lite.installer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple holder for Windows process information.  See WindowsUtil.getProcessList().
 */
public class WindowsProcess 
{
	// Name of image running this process
	private final String mImageName;
	
	// Full path the image running this process
	private final String mImagePath;
	
	// PID of the process
	private final int mPid;

	// Flag indicating that this process is currrent process in JVM
	private boolean mCurrentProcess;
	
	// List of modules loaded by this process
	private final List<String> mModules;
	
	/**
	 * Constructor
	 *  
	 * @param pName		Name of image running this process
	 * @param pPath		Full path the image running this process
	 * @param pPid		PID of the process
	 * @param pCurrentProcess	Flag indicating whether this is the current process
	 */
	public WindowsProcess(String pName, String pPath, int pPid, boolean pCurrentProcess)
	{
		mImageName = pName;
		mImagePath = pPath;
		mPid = pPid;
		mCurrentProcess = pCurrentProcess;
		
		mModules = new ArrayList<String>();
	}
	
	/**
	 * Equality based on PID only
	 * 
	 * @param obj	Other object to compare
	 * @return	boolean whether the other object is equal to this object
	 */
	public boolean equals(Object obj) {
		if ((obj != null) && (obj instanceof WindowsProcess)) {
			return (mPid == ((WindowsProcess)obj).mPid);
		}
		
		return false;
	}

	/**
	 * PID is the primary key in Windows OS, so use that as hashcode.
	 * 
	 * @see	java.lang.Object.hashCode()
	 * 
	 * @return	pid as hashcode 
	 */
	public int hashCode() {
		return mPid;
	}
	
	/**
	 * Provide list of modules loaded by this process
	 * 
	 * @return Array of module names
	 */
	public String [] getModules() {
		return mModules.toArray(new String[mModules.size()]);
	}
	
	/**
	 * Add a module to this process description.
	 * 
	 * @param pModule	Name of module (DLL) loaded by this process
	 */
	protected void addModule(String pModule) {
		mModules.add(pModule);
	}
	
	/**
	 * Provide our internal image name
	 * 
	 * @return Name of image running this process
	 */
	public String getImageName() {
		return mImageName;
	}

	/**
	 * Access the PID of this process
	 * 
	 * @return Process's pid
	 */
	public int getPid() {
		return mPid;
	}
	
	/**
	 * Indicate if this process represents the code currently being executed
	 * 
	 * @return Flag indicator
	 */
	public boolean isCurrentProcess() {
		return mCurrentProcess;
	}
	
	/**
	 * Provide the full path of image running this process
	 * 
	 * @return Full path of running image
	 */
	public String getImagePath() {
		return mImagePath;
	}
	
	@Override
	public String toString() {
		return mImageName + " " + mPid;
	}
}
