package com.ellaria.installation.services;

/**
 * This interface defines registry access services
 * for other OS' that we can deploy to such as AIX, Solaris
 * <p>
 * e.g. which windows registry service handles native
 * windows registry access.
 * <p>
 * As with all services, the service is instantiated by
 * its factory.
 *
 * @see     com.ellaria.installation.services.RegistryServiceFactory
 */
public interface RegistryService {

	/**
	 * The mode of the running registry
	 * on 64bit Windows.
	 * <p>
	 * If on a 64-bit machine 32-bit mode
	 * will return a registry written to
	 * Software\Wow6432Node\ no matter
	 * what the input, on 64-bit mode it
	 * will write to Software\
	 * <p>
	 * This can make life a lot easier
	 * when not having to query the platform
	 * from the installer.
	 */
	public enum Mode {
		b32_bit,
		b64_bit,
	}

	/**
	 * Root keys to be used when running on Win32,
	 * these will be mapped to the OLH equivalent
	 * when running on another OS such as Unix
	 * e.g. HKEY_CLASSES_ROOT and SOFTWARE_CLASSES_ROOT
	 * will map to the same key on Unix
	 */
	class ROOT_KEY {
		public final static int HKEY_LOCAL_MACHINE =1;
		public final static int HKEY_CLASSES_ROOT =2;
		public final static int HKEY_CURRENT_USER=3;
		public final static int HKEY_USERS=4;
		public final static int HKEY_CURRENT_CONFIG=5;
	}

	/**
	 * Sets the mode for this request, 32-bit vs 64-bit.
	 */
	public void setMode(Mode mode);

	public boolean runningOnWindows64() throws Exception;

	/**
	 * Check if a key exists in the registry.
	 *
	 * @param sKey the full path to the key in the registry
	 * @return int  status of operation (1 for key exists, 0 for key does not exist, -1 if unable to check)
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int keyExists(int pRootKey, String sKey);

	/**
	 * Check if a value exists in the registry.
	 *
	 * @param sKey  the full path to the key in the registry
	 * @param sName  the name of the value to check
	 * @return int  status of operation (1 for key exists, 0 for key does not exist, -1 if unable to check)
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int valueExists(int pRootKey, String sKey, String sName);

	/**
	 * Gets the value from a string value in the registry.
	 *
	 * @param sKey  the full path to the key in the registry
	 * @param sName  the name of the value to query
	 * @return String  registry string value or null on error
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public String getStringValue(int pRootKey, String sKey, String sName);

	/**
	 * Gets the value from a DWORD value in the registry.
	 *
	 * @param sKey  the full path to the key in the registry
	 * @param sName  the name of the value to query
	 * @return int  registry dword value or 0 on error
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int getDWORDValue(int pRootKey, String sKey, String sName) throws Exception;

	/**
	 * Create a key in the registry if it does not exist.
	 *
	 * @param root  the root of the key in the registry
	 * @param sKey  the path to the supposed parent of the new key in the registry
	 * @param subKey  the name of the value to query
	 * @return int  status of operation (17 for key exists/created, 13 for key does not exist and could not be created, -1 if unable to check)
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int createKey(int pRootKey, String sKey, String subKey);

	/**
	 * Addes a string value in the registry.
	 *
	 * @param sKey  the full path to the key in the registry
	 * @param sName  the name of the value to add
	 * @param value  the value to add
	 * @return int  status of operation (17 for value added/overwritten, 13 for value could not be added)
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int createStringValue(int pRootKey, String sKey, String sName, String value);

	/**
	 * Addes a dword value in the registry.
	 *
	 * @param sKey  the full path to the key in the registry
	 * @param sName  the name of the value to add
	 * @param value  the value to add
	 * @return int  status of operation (17 for value added/overwritten, 13 for value could not be added)
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int createDWORDValue(int pRootKey, String sKey, String sName, int value);

	/**
	 * Deletes key in the registry.
	 *
	 * @param sKey  the full path to the key in the registry
	 * @return int  status of operation (17 for value deleted, 13 value could not be deleted)
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int deleteKey(int pRootKey, String sKey, String sName);

	/**
	 * Delete a value in the registry.
	 *
	 * @param sKey  the full path to the key in the registry
	 * @param sName  the name of the value to check
	 * @return int  status of operation (17 for value deleted, 13 value could not be deleted)
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int deleteValue(int pRootKey, String sKey, String sName);

	/**
	 * Exports the registry key tree to a file.
	 *
	 * @param sKey  the full path to the key in the registry
	 * @param sFile  the name of the file to write to
	 * @return int  status of operation (17 for success 0 for failure)
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int exportWin32Reg(int pRootKey, String sKey, String sFile);

	/**
	 * Imports a registry key tree from a reg file.
	 *
	 * @param sKey  the full path to the key in the registry
	 * @param sFile  the name of the file to import
	 * @return int  status of operation (17 for success 0 for failure)
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int importWin32Reg(int pRootKey, String sKey, String sFile);

	/**
	 * Gets an array of the subkeys of a given key.
	 *
	 * @param sKey  the name of the registry key
	 * @return String[]  array of registry subkeys
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public String[] getSubkeys(int pRootKey, String sKey);

	/**
	 * Gets an array of the subvalues of a given key.
	 *
	 * @param sKey  the name of the registry key
	 * @return String[]  array of registry subvalues
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public String[] getSubValues(int pRootKey, String sKey);

	/**
	 * Get the last Windows error code
	 *
	 * @return int  windows error code
	 * @see com.ellaria.installation.services.RegistryServiceFactory
	 */
	public int getLastWindowsErrorCode();
}
