/*
 * Answers user, credential and license questions on Windows. Administrator membership is found by
 * running "NET LOCALGROUP Administrators" and matching the output lines against the user name,
 * first in full and then, for a name containing the host name, without its prefix. The
 * current-user, credential and license calls delegate to the CredentialService from the factory
 * singleton. Numeric IDs are -1 and the group name is null.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.CredentialService;
import com.ellaria.installation.services.CredentialServiceFactory;
import com.ellaria.installation.services.SecurityService;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class SecurityServiceImplWin32 implements SecurityService
{
	public boolean isUserAdmin(String targetUser)
	{

		SimpleCommand s = new SimpleCommand("NET LOCALGROUP Administrators");
		Executor exec = new Executor(s);
		String targetHostname = "";
		try{
			// If the host name cannot be resolved, the method returns false before the command is
			// run.
			targetHostname = InetAddress.getLocalHost().getHostName();
			InstallationLog.debug("isUserAdmin: hostname is:<<"+targetHostname+">>");
		}catch (Exception e){
			InstallationLog.warning("Could not verify if the user "
					+ targetUser + " is member of Administrators group");
			return false;
		}
		// A failed run or a nonzero exit code falls through to the warning and false.
		if (exec.execute())
		{
			if (exec.getExitCode() == 0)
			{
				boolean isCurUserAdmin = false;
				String listOfAdmins = exec.getOutput();
				InstallationLog.debug("listOfAdmins is:<<"+listOfAdmins+">>");
				for (String member : listOfAdmins.split("\n"))
				{
					// First pass: a whole-line, case-insensitive match, for example "DOMAIN\bob"
					// against the listed line "DOMAIN\bob".
					if (member.trim().equalsIgnoreCase(targetUser.trim()))
					{
						isCurUserAdmin = true;
					}
				}
				// local account: compare the name without its host prefix against each listed member
				if (targetUser.trim().toLowerCase().contains(targetHostname.trim().toLowerCase())){
					InstallationLog.debug("entered smart check");
					// With no backslash, lastIndexOf gives -1, so the substring starts at 0 and
					// the whole name is kept.
					String StripedUser = targetUser.substring(targetUser.lastIndexOf("\\")+1,targetUser.length());
					InstallationLog.debug("stripedUser is:<<"+StripedUser+">>");
					StringTokenizer st = new StringTokenizer(listOfAdmins,"\n");
					while(st.hasMoreTokens()){
						String curUser = st.nextToken();
						InstallationLog.debug("curUser token is:<<"+curUser+">>");

						if (curUser.trim().toLowerCase().equals(StripedUser.trim().toLowerCase()))
						{
							isCurUserAdmin = true;
						}	
					}
				}
				return isCurUserAdmin;
			}
		}
		InstallationLog.warning("Could not verify if the user "
				+ targetUser + " is member of Administrators group");
		return false;
	}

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
        if (domain == null)
            return cs.getCurrentUserName();
        
        if (user != null)
            return domain + "\\" + cs.getCurrentUserName(); 
        
        return null;
    }
    
    public int getUserId(String pUserName)
    {
        // -1 means no numeric user ID is given.
        return -1;
    }
    
    public String getCurrentGroupName()
    {
        return null;
    }
    
    public int getGroupId(String pGroupName)
    {
        return -1;
    }

    public boolean checkPassword(String pUsername, String pDomain, String pPassword)
    {
        // The result comes entirely from the credential service; nothing is checked here.
        return CredentialServiceFactory.getInstance().getCredentialService().VerifyCredential(pUsername, pDomain, pPassword);
    }

public boolean checkLicense(String pLicenseDir,String pAdmapiHost,String pBic, String pMessageTypeBlock, String pCryptoMonitoringPassWord, String pLicenseFilePassWord)
{
    CredentialService cs = CredentialServiceFactory.getInstance().getCredentialService();
    return cs.checkLicense(pLicenseDir,pAdmapiHost,pBic,pMessageTypeBlock,pCryptoMonitoringPassWord,pLicenseFilePassWord);
}
}
