/*
 * Answers Windows security questions by fetching the credential service from
 * CredentialServiceFactory on every call rather than keeping it in a field. Admin, password and
 * license checks pass straight through to that service, and the user name is assembled from its
 * domain and user values.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.services.CredentialService;
import com.ellaria.installation.services.CredentialServiceFactory;
import com.ellaria.installation.services.SecurityService;

public class SecurityServiceImplWin32 implements SecurityService
{

	public boolean isCurrentUserAdmin() 
	{
		CredentialService cs = CredentialServiceFactory.getInstance().getCredentialService();
		return cs.IsCurrentUserAdministrator();
		
	}

	public String getCurrentUserName() 
	{
		CredentialService cs = CredentialServiceFactory.getInstance().getCredentialService();
		String domain = cs.getDomainName();
		String user = cs.getCurrentUserName();
		// With no domain, the bare user name is returned. Otherwise both values must be present,
		// so domain "CORP" with user "admin" gives "CORP\admin", while a domain without a user
		// gives null.
		if (domain == null) return (cs.getCurrentUserName());
		else if (user != null) return (domain + "\\" + cs.getCurrentUserName());
		else return(null);
	}


	public int getUserId(String userName)
	{
		return(-1);
	}
	
	public String getCurrentGroupName()
	{
		return(null) ;
	}

	public int getGroupId(String groupName)
	{
		return(-1);
	}

	public boolean checkPassword(String domain, String logName, String password)
	{
		CredentialService cs = CredentialServiceFactory.getInstance().getCredentialService();
		return cs.VerifyCredential(domain, logName, password);
	}


	public boolean checkLicense(String options,
			String servers,
			String bics,
			String mt,
			String firstInitPwd,
			String secondInitPwd)
	{
		CredentialService cs = CredentialServiceFactory.getInstance().getCredentialService();
		return cs.checkLicense(options, servers, bics, mt, firstInitPwd, secondInitPwd);
	}


}
