package com.ellaria.installation.base;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.BootstrapUtilities;

import java.util.Collections;
import java.util.Map;

/**
 * This is the base class for installation components.  This
 * contains information on the installation state, as well as
 * providing information about the platform in use.
 * 
 */
public abstract class BaseInstallationComponent implements InstallationComponent {
	private static String mConsoleDebug;
	private DataRegistry mDataRegistry;
	private int mPlatform;
	private String mTitle;
	private InstallerProxy mInstallerProxy;

	/**
	 * Default Constructor for BaseInstallationComponent.
	 */
	public BaseInstallationComponent() {
		mDataRegistry = DataRegistryFactory.getDataRegistry();
		mPlatform = calculatePlatform();
	}

	/**
	 * Constructor for BaseInstallationComponent that takes a specific data registry and platform.
	 * @param pDataRegistry The data registry to use.
	 * @param pPlatform The platform identifier.
	 */
	public BaseInstallationComponent(DataRegistry pDataRegistry, int pPlatform) {
		mDataRegistry = pDataRegistry;
		mPlatform = pPlatform;
	}
	
	// Obtain SWIFT_CONSOLE_DEBUG environment variable for enabling additional
	// debug messages on the user console. Those messages are used to track
	// how the actions are executed.
	
	protected boolean consoleDebuggingOn() {
		if (mConsoleDebug == null) {
			mConsoleDebug = (String)System.getenv().get("SWIFT_CONSOLE_DEBUG");
		}
		return "true".equalsIgnoreCase(mConsoleDebug);
	}

	/**
		 * Returns a value suitable for the platform enumeration.
		 * @return An integer representing the current platform.
		 */
	protected int calculatePlatform() {
		String osName = System.getProperty("os.name").toLowerCase();
		
		if (osName.startsWith("aix")) {
			return 3;
		} else if (osName.startsWith("sunos")) {
			return 2;
		}
        else if (osName.startsWith("linux")) {
			// Differentiate between RHEL and RHEL 32bit
			String JVMBitVersion = System.getProperty("sun.arch.data.model").toLowerCase();
            if (JVMBitVersion.equals("32")) {
                return 6;
            }
            else
                return 5;
        }
		else if (osName.startsWith("windows")) {
			return 1;
		}
		else if (osName.startsWith("hp-ux")) {
			return 4;
		}
		
		return 0;
	}

	/**
	 * Sets the title of this component.
	 *
	 * @param pTitle The title for the current installation progress.
	 */
	public void setTitle(String pTitle) {
		mTitle = pTitle;
	}

	/**
	 * Returns the title for this component associated with the current installation progress.
	 *
	 * @return The title for this component.
	 */
	public String getTitle() {
		return (mTitle == null ? null : resolveApplicationMessage(mTitle));
	}

	
	// Storing a value
	
	public String storeValue(String key,
	                         String value) {
		SwLogger.log(SwLogger.Level.FINER,1,key+"="+value);
		return mDataRegistry.storeValue(key,value);
	}

	
	// Storing a value with an overwrite flag
	
	public String storeValue(String key,
	                         String value,
	                         boolean overwrite) {
		SwLogger.log(SwLogger.Level.FINER,1,key+"="+value);
		return mDataRegistry.storeValue(key,value,overwrite);
	}

	
	// Storing a private value. Private values are not logged.
	
	public String storePrivateValue(String key,
	                         String value) {
		return mDataRegistry.storePrivateValue(key,value);
	}

	
	public final String resolve(String pText) {
		String resolved = mDataRegistry.resolve(pText);
		if (null != mInstallerProxy) {
			resolved = mInstallerProxy.substitute(resolved);
		}
		return resolved;
	}


	public String retrieveValue(String key) {
		return mDataRegistry.retrieveValue(key);
	}

	
	public String retrieveValue(String key,
	                            String defaultValue) {
		return mDataRegistry.retrieveValue(key,defaultValue);
	}

	
	public String removeValue(String key) {
		return mDataRegistry.removeValue(key);
	}

	
	public void clear() {
		mDataRegistry.clear();
	}

	
	public void clearInternalMap() {
		mDataRegistry.clearInternalMap();
	}


	public void clearPrivateMap(){
		mDataRegistry.clearPrivateMap();
	}
	
	public boolean isValueStored(String key) {
		return mDataRegistry.isValueStored(key);
	}

	
	public boolean isValueTrue(String key) {
		if (isValueStored(key)) {
			return "true".equals(retrieveValue(key).toLowerCase());
		}
		return false;
	}

	
	public String resolveApplicationMessage(String pText) {
		return this.mDataRegistry.resolveApplicationMessage(pText);
	}
	
	
	public String resolveApplicationMessage(String pText, String arg1) {
		return this.mDataRegistry.resolveApplicationMessage(pText, arg1);
	}

	
	public String resolveApplicationMessage(String pText, String arg1, String arg2) {
		return this.mDataRegistry.resolveApplicationMessage(pText, arg1, arg2);
	}

	
	public String resolveApplicationMessage(String pText, String[] args) {
		return this.mDataRegistry.resolveApplicationMessage(pText, args);
	}

	
	public int getPlatform() {
		return mPlatform;
	}
    
    // If needed, this method can be used to determine platform name.
    
    public String getPlatformName() {
		String osName = System.getProperty("os.name").toLowerCase();
		String osVersion = System.getProperty("os.version").toLowerCase();
		
		if (osName.startsWith("aix")) {
			return "AIX";
		} else if (osName.startsWith("sunos")) {
			return "SunOS";
		} else if (osName.startsWith("linux")) {
			// Differentiate between RHEL and RHEL 32bit
			String JVMBitVersion = System.getProperty("sun.arch.data.model").toLowerCase();
            if (JVMBitVersion.equals("32")) {
                return "RHEL32";
            }
            else
                return "RHEL";
		} else if (osName.startsWith("windows")) {
			return "win32";
		} else if (osVersion.equalsIgnoreCase("B.11.23")) {
			return "HPUX_IA";
		} else if (osVersion.equalsIgnoreCase("B.11.31")) {
			return "HPUX_IA_1131";
		} else return null;
	}
	
	
	public Map<String,String> getAllValues() {
		return Collections.unmodifiableMap(mDataRegistry.getAllValues());
	}

	
	/**
		 * Method to abort the current installation.  This terminates the installation process, if it's running.
		 *
		 * @param pMessage Optional message to display to the user when the installation aborts.
		 */
	@Override
	public void abortInstallation(String pMessage) {
		if (consoleDebuggingOn()) {
			SwLogger.info("aborting: "+pMessage);
		}
		
		if (mInstallerProxy!=null) {
            System.out.println("Aborting with message: " + pMessage);
			mInstallerProxy.abortInstallation(pMessage);
		}
		else {
			throw new RuntimeException("Cannot abortInstallation when not installing");
		}
	}
	
	
	/**
		 * Logs the message as an error and aborts the current installation.
		 *
		 * @param pMessage Optional message to display to the user when the installation aborts.
		 */
	@Override
	public void abortInstallationAndLog(String pMessage) {
		InstallationLog.error(pMessage);
		abortInstallation(pMessage);
	}

	
	/**
	 * Method to display a warning message to the user.  the installation continues.
	 *
	 * @param pMessage The warning message to display to the user.
	 */
	public void warningInstallation(String pMessage) {
		if (consoleDebuggingOn()) {
			SwLogger.warning(pMessage);
		}
		
		if (mInstallerProxy!=null) {
            System.out.println("Warning: " + pMessage);
			mInstallerProxy.warningInstallation(pMessage);
		}
		else {
			throw new RuntimeException("Cannot warningInstallation when not installing");
		}
	}
	
	public void warningInstallationAndLog(String pMessage) {
		InstallationLog.warning(pMessage);
		warningInstallation(pMessage);
	}
	
	
	/**
		 * Allow a component to exit the executable.
		 *
		 * @param pExitCode The exit code.
		 * @param pExitMessage The exit message, printed when console debugging is on.
		 */
	public void exit(int pExitCode, String pExitMessage) {
		if (consoleDebuggingOn()) {
			System.err.println("exiting: "+pExitMessage);
		}
		BootstrapUtilities.exit(pExitCode);
	}

	
	public void injectInstallerProxy(InstallerProxy pInstallerProxy) {
		mInstallerProxy = pInstallerProxy;
	}

	public boolean isAutoMode() {
		return false;
	}

	public InstallerProxy getInstallerProxy() {
		return mInstallerProxy;
	}
}
