package com.ellaria.installation.services;

/**
 * This interface defines credential (login) services
 * for other OS' that we can deploy to such as AIX, Solaris
 * <p>
 * e.g. which windows credential service handles native
 * windows authentication and the Win32 API for checking
 * administrative privileges.
 * <p>
 * As with all services, the service is instantiated by
 * its factory.
 *
 * @see com.ellaria.installation.services.SecurityServiceFactory
 */
public interface SecurityService {

	/**
	 * Return whether the user currently logged on has administrative
	 * privileges, on Unix this checks if they are the superuser,
	 * windows checks using the Win32 API.
	 *
	 * @return boolean    true if the current user has administrator privileges
	 */
	public boolean isCurrentUserAdmin();
	
	/**
	 * Return the currently logged in user name
	 *
	 * @return String  current user name
	 */
	public String getCurrentUserName();

	/**
	 * Return the ID of the given user
	 * 
	 * @param username
	 * @return user ID
	 */
	public int getUserId(String username);
	
	/**
	 * Return the currently logged in users primary group name
	 * 
	 * @return String  current group name
	 */
	public String getCurrentGroupName();

	/**
	 * Return the ID of the given group
	 * 
	 * @param groupname
	 * @return group ID
	 */
	public int getGroupId(String groupname);
	
	/**
	 * Authenticate the given credentials.
	 *
	 * @param username			username to check
	 * @param password			password to check
	 * @param domain			domain to check
	 * @return boolean                  if credential was accepted
	 */
	public boolean checkPassword(String username, String password, String domain);

	/**
	 * Check if the License Key is valid
	 *
	 * @return boolean valid or not
	 */
	public boolean checkLicense(String pLicenseKey, String pAppName, String pOrg, String pProd, String pVer, String pEd);
}
