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
 * @see     com.ellaria.installation.services.CredentialServiceFactory
 */
public interface CredentialService {

	/**
	 * Authenticate the given credentials.
	 *
	 * @param username			username to check
	 * @param password			password to check
	 * @param domain			domain to check
	 * @return boolean                  if credential was accepted
	 */
	public boolean VerifyCredential(String username, String password, String domain);

	/**
	 * Return whether the user currently logged on has administrative
	 * privileges, on Unix this checks if they are the superuser,
	 * windows checks using the Win32 API.
	 *
	 * @return boolean    true if the current user has administrator privileges
	 */
	public boolean IsCurrentUserAdministrator();

	/**
	 * Return the currently logged in user name
	 *
	 * @return String  current user name
	 */
	public String getCurrentUserName();

	/**
	 * Return the currently logged in domain name
	 *
	 * @return String  current domain name
	 */
	public String getDomainName();

	/**
	 * Check if the License Key is valid
	 *
	 * @return boolean valid or not
	 */
	public boolean checkLicense(String pLicenseKey, String pAppName, String pOrg, String pProd, String pVer, String pEd);
}
