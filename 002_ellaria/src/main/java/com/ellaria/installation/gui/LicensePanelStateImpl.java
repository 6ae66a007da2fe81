package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.util.BootstrapUtilities;

/**
 * Description: State Implementation of the License panel
 * 
 */

public class LicensePanelStateImpl extends BaseCustomPanelStateImpl
{
   /**
    * Calculate whether we may enter the panel. We return the negation of the 
    * auto mode flag since we will display only in the interactive mode.
    */
   public boolean queryEnter()
   {      
      return !getCustomPanel().isAutoMode();
   }

   /**
    * Determine whether we may exit the panel. The user's agreement is
    * stored, and the panel may only be left if the licensing terms were
    * agreed.
    *
    * @return <code>true</code> if we may exit, <code>false</code> otherwise.
    */
   public boolean queryExit()
   {      
      String agreed = getCustomPanelUIImpl().getUserInput("agreed").toString();
 		
      getCustomPanel().removeValue("Mandatory.Accept.LicensingTerms");
	  	  
      if (agreed.equals("true"))
      {
        getCustomPanel().storePrivateValue(
          "Mandatory.Accept.LicensingTerms", "Agree");
      }
      return agreed.equals("true");
   }
   
   /**
    * Checks that the licensing terms were agreed. If they were not, then we
    * stop the installation process.
    */
   public void execute() 
   {
      if (!"agree".equalsIgnoreCase(
          getCustomPanel().retrieveValue("Mandatory.Accept.LicensingTerms"))) {
         getCustomPanel().abortInstallation(
            "The installation process cannot go through, the licensing " +
            "terms need to be agreed. Please set the property \"" +
            "Mandatory.Accept.LicensingTerms" + "\" to \"" +
            "Agree" + 
            "\" in the silent properties file. This can be done by adding the " + 
            "following line to the file :" + "  " + 
            "Mandatory.Accept.LicensingTerms" + "=" +
            "Agree");

         InstallationLog.error("The installation process cannot go " +
              "through, the licensing terms need to be agreed.");
         InstallationLog.error("Please set the property \"" +
              "Mandatory.Accept.LicensingTerms" + "\" to \"" + 
              "Agree" + "\" in the silent " +
              "properties file.");
         InstallationLog.error(
           "This can be done by adding the following line to the " +
              "silent properties file : ");
         InstallationLog.error("Mandatory.Accept.LicensingTerms" + "=" + 
                                       "Agree");
         BootstrapUtilities.exit(1);
      }
      getCustomPanel().removeValue("Mandatory.Accept.LicensingTerms");
  }   
}
