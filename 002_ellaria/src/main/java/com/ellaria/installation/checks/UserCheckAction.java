package com.ellaria.installation.checks;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.SecurityService;
import com.ellaria.installation.services.SecurityServiceFactory;

/**
 * This is an action that checks users and aborts the install if the user login name is not correct
 * 
 * 
 */
public class UserCheckAction extends ConfigFileDrivenAction {
	
	private static final String ADMIN_USER = "root/Administrator";

    @Override
    public void execute() {
        super.execute();
        String[] users = retrieveFileLines();
        boolean ok = true;
        //used as a boolean namely true should mean that the check for the user name passed successfully
        //and false should say that something went wrong and do not continue with the rest of the users testing
        for (int i = 0; ok && i < users.length; i++) {
            ok = checkUser(users[i]);
        }
    }
    
    private boolean checkUser(String pUser) {
    	boolean result = true;
    	if (pUser.equals(ADMIN_USER)) {
    	    try{
                SecurityService oSS = SecurityServiceFactory.newInstance().getSecurityService();		
    	    	result = oSS.isCurrentUserAdmin();
    		    InstallationLog.debug("Check of user: "+pUser+" returned "+result);
    	    } catch (Exception e) {
    	        InstallationLog.error("Error while accessing the generic security service");
    	        InstallationLog.debug(e);
    	        //this has to end the installation
    	        result = false;
    	    }
		    if (!result) {
		    	abortInstallation(resolve("You must be logged in as an Administrator in order to continue"));
		    }
    	} else {
		    result = (System.getProperty("user.name").equals(resolve(pUser)));
		    InstallationLog.debug("Check of user: "+pUser+" returned "+result);
		    if (!result) {
		    	abortInstallation(resolve("You must be logged in as "+pUser+" in order to continue"));
		    } else {
		    	result = true;
		    	// 1 is the Windows platform
		    	if (getPlatform()!= 1) {
        		    String logname = System.getenv("LOGNAME");
		    		
		    		try{
		    	        SecurityService oSS = SecurityServiceFactory.newInstance().getSecurityService();		
		    	        String currentUser = oSS.getCurrentUserName();
		    	    	if (logname != null && currentUser != null) {
		    	  		    result = (logname.trim().equals(currentUser.trim()));
		    	  		    if (!result) {
		    	  		    	abortInstallation(resolve("You must be logged in as "+pUser+" in order to continue"));	
		    	  		    } else {
		    	  		    	result = true;
		    	  		    }
		    	    	} else {
		    	    		InstallationLog.error("Error while checking current user. The environment variable 'LOGNAME' not set");
		    	    		result = false;
		    	    	}
		    	    } catch (Exception e) {
		    	        InstallationLog.error("Error while accessing the generic File service");
		    	        InstallationLog.debug(e);
		    	        //this has to end the installation
		    	        result = false;
		    	    }
		    	}
		    }
        }
	    
    	return result;
    }
}
