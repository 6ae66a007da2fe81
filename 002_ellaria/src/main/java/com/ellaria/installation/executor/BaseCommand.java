/*
 * Supplies defaults for ICommand and leaves getCommand to subclasses. The platform is detected
 * once, in the constructor, from os.name. The working directory is chosen from a chain of
 * fallbacks, while the OS account, environment and input all default to null.
 */
package com.ellaria.installation.executor;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.File;
import java.util.Map;

public abstract class BaseCommand implements ICommand {

    /**
     * Set once in the constructor using the codes listed below.
     */
    private final int mPlatform;
	public String getOSAccount() {
		return null;
	}

	public BaseCommand() {
		String osName = System.getProperty("os.name").toLowerCase();
		// platform codes: 0 unknown, 1 windows, 2 solaris, 3 aix, 4 hp-ux, 5 linux 64-bit, 6 linux
		if (osName.startsWith("aix")) {
		    mPlatform = 3;
		} else if (osName.startsWith("sunos")) {
			mPlatform = 2;
		} else if (osName.startsWith("linux")) {
			// sun.arch.data.model gives the JVM's data width, not the OS's, so a 32-bit JVM on
			// 64-bit Linux yields 6.
			String JVMBitVersion = System.getProperty("sun.arch.data.model").toLowerCase();
			if (JVMBitVersion.equals("64")) {
				mPlatform = 5;
			} else {
				mPlatform = 6;
			}
		} else if (osName.startsWith("windows")) {
		    mPlatform = 1;
		} else if (osName.startsWith("hp-ux")) {
            mPlatform = 4;
        } else {
		    mPlatform = 0;
		}
	}
	
	public int getRuntimePlatform() {
	    return mPlatform;
	}

	public File getWorkingDirectory() {
	    //first try the dataRegistry - property application.installLocation
	    String dir = DataRegistryFactory.getDataRegistry().retrieveValue("application.installLocation");
	    File directory = null;
	    if (dir != null && dir.length() > 0) {
	        directory = new File(dir);
	        // The install location is used only when it is set, non-empty and readable; otherwise
	        // the bootstrap temp dir is used, and java.io.tmpdir when that is empty.
	        if (directory.canRead()) {
	            return directory;
	        }
	    }
	    //get some tmp dir
	    dir = BootstrapUtilities.getTempDir();
	    if (dir.length() > 0) {
	        return new File(dir);
	    }
	    //this will return something in case of all hell breaks loose
	    return new File(System.getProperty("java.io.tmpdir"));
	}

	public Map<String, String> getEnvironment() {
		return null;
	}

	public String[] getInput() {
		return null;
	}

}
