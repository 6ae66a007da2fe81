/*
 * Reports how a deinstallation ended. It sorts the run into error, warning, cancelled or success
 * from values stored on the custom panel, sets the matching bootstrap return code and logs the
 * outcome. It then picks message text by the "system.deinstallOption" value, "base" or "delta".
 * queryEnter puts a title and description on the panel, while execute prints the same messages to
 * standard output. setCustomPanelUIImpl seeds the "reboot" user input from the reboot service and
 * exited writes that input back, so a choice made on the panel in between reaches the service;
 * both run their reboot step only when the panel's platform is 1.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.RebootServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;

public class DeinstallSummaryPanelStateImpl extends BaseCustomPanelStateImpl
{
   /**
    * Message keys passed to resolveApplicationMessage; each outcome has one title key plus one
    * message key per deinstall option.
    */
   private static final String DEINSTALL_SUCCESS_TITLE        = "deinstallSummaryPanel.title.success";
   private static final String DEINSTALL_BASE_SUCCESS_MESSAGE = "deinstallSummaryPanel.deinstallBase.success";
   private static final String DEINSTALL_DELTA_SUCCESS_MESSAGE = "deinstallSummaryPanel.deinstallDelta.success";
   
   private static final String DEINSTALL_WARNING_TITLE        = "deinstallSummaryPanel.title.warning";
   private static final String DEINSTALL_BASE_WARNING_MESSAGE = "deinstallSummaryPanel.deinstallBase.warning";
   private static final String DEINSTALL_DELTA_WARNING_MESSAGE = "deinstallSummaryPanel.deinstallDelta.warning";
   
   private static final String DEINSTALL_ERROR_TITLE          = "deinstallSummaryPanel.title.error";
   private static final String DEINSTALL_BASE_ERROR_MESSAGE   = "deinstallSummaryPanel.deinstallBase.error";
   private static final String DEINSTALL_DELTA_ERROR_MESSAGE   = "deinstallSummaryPanel.deinstallDelta.error";
   /**
    * Heading shown ahead of the stored "system.errorMessage" text, and only in the error outcome.
    */
   private static final String ERROR_DETAILS                  = "deinstallSummaryPanel.errorDetails";
   
   private static final String DEINSTALL_CANCELED_TITLE          = "deinstallSummaryPanel.title.cancelled";
   private static final String DEINSTALL_BASE_CANCELED_MESSAGE   = "deinstallSummaryPanel.deinstallBase.cancelled";
   private static final String DEINSTALL_DELTA_CANCELED_MESSAGE   = "deinstallSummaryPanel.deinstallDelta.cancelled";
   
   /**
    * The branches are tried in the order error, warning, cancelled, success, and the first match
    * wins. For example, errorLevel "warning" together with installOption "cancelled" is reported
    * as a warning. Always returns true, so the panel is always entered.
    */
   public boolean queryEnter()
   {
      StringBuffer desc = new StringBuffer();
      String title;
      if (inError())
      {
         BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_ERROR);
         InstallationLog.info("Deinstallation failed to complete because of errors");
         title = getCustomPanel().resolveApplicationMessage(DEINSTALL_ERROR_TITLE);
         
         // A missing deinstall option falls back to the base message. The isValueStored check
         // comes first so retrieveValue is not dereferenced when the value is absent.
         if(!getCustomPanel().isValueStored("system.deinstallOption") || getCustomPanel().retrieveValue("system.deinstallOption").equals("base"))
         {
            desc.append(getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_ERROR_MESSAGE)).append("\n");
         }
         else if(getCustomPanel().retrieveValue("system.deinstallOption").equals("delta"))
         {
            desc.append(getCustomPanel().resolveApplicationMessage(DEINSTALL_DELTA_ERROR_MESSAGE)).append("\n");
         }  
      
        // The stored error text is passed through resolve, so any references it contains are
        // expanded before it is displayed.
        if(getCustomPanel().isValueStored("system.errorMessage"))
        {
           desc.append(getCustomPanel().resolveApplicationMessage(ERROR_DETAILS)).append("\n");
           desc.append(getCustomPanel().resolve(getCustomPanel().retrieveValue("system.errorMessage")));
        }
      }
      else if (inWarning())
      {
         BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_WARNING);
         InstallationLog.warning("Deinstallation completed but all of the actions could not be performed.");
         title = getCustomPanel().resolveApplicationMessage(DEINSTALL_WARNING_TITLE);

         // For warning and cancellation, a missing or unrecognised option leaves the description
         // empty while the title is still set.
         String installType = getCustomPanel().retrieveValue("system.deinstallOption");
         if(installType != null)
         {
            if(installType.equals("base"))
            {
               desc.append(getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_WARNING_MESSAGE)).append("\n");
            }
            else if(installType.equals("delta"))
            {
                  desc.append(getCustomPanel().resolveApplicationMessage(DEINSTALL_DELTA_WARNING_MESSAGE)).append("\n");
            }
         }
      }
      else if(wasCancelled())
      {
         BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_CANCELED);
         InstallationLog.warning("Deinstallation canceled.");
         title = getCustomPanel().resolveApplicationMessage(DEINSTALL_CANCELED_TITLE);
        
         String installType = getCustomPanel().retrieveValue("system.deinstallOption");
         if(installType != null)
         {
            if(installType.equals("base"))
            {
               desc.append(getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_CANCELED_MESSAGE)).append("\n");
            }
            else if(installType.equals("delta"))
            {
                  desc.append(getCustomPanel().resolveApplicationMessage(DEINSTALL_DELTA_CANCELED_MESSAGE)).append("\n");
            }
         }
      }
      else 
      {
         BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_SUCCESS);
         InstallationLog.info("Deinstallation completed successfully");
         title = getCustomPanel().resolveApplicationMessage(DEINSTALL_SUCCESS_TITLE);
       
         // The constant is the receiver of equals here, so a null option simply matches neither
         // branch and the description stays empty.
         if("base".equals(getCustomPanel().retrieveValue("system.deinstallOption"))){
            desc.append(getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_SUCCESS_MESSAGE));
         } //End of If
         else if("delta".equals(getCustomPanel().retrieveValue("system.deinstallOption")))
         {
            // The delta success message takes two arguments, the removed version and the install
            // location, in that order.
            desc.append(getCustomPanel().resolveApplicationMessage(DEINSTALL_DELTA_SUCCESS_MESSAGE,getCustomPanel().retrieveValue("system.deinstallVersion"), getCustomPanel().retrieveValue("application.installLocation")));
         }//End of Else If
        }
         
      // Every branch above assigns title, so it is always set by this point.
      getCustomPanel().setTitle(title);
      getCustomPanel().setDescription(desc.toString());
      return true;
   }
   
   /**
    * Mirrors queryEnter for text output, with the same branch order and return codes. Each message
    * goes on its own println line, and no title is printed.
    */
   public void execute()
   {
      if(inError())
      {
         BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_ERROR);
         InstallationLog.info("Deinstallation failed to complete because of errors");
         
         if(!getCustomPanel().isValueStored("system.deinstallOption") || getCustomPanel().retrieveValue("system.deinstallOption").equals("base"))
         {
            System.out.println(getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_ERROR_MESSAGE));
         }
         else if(getCustomPanel().retrieveValue("system.deinstallOption").equals("delta"))
         {
            System.out.println(getCustomPanel().resolveApplicationMessage(DEINSTALL_DELTA_ERROR_MESSAGE));
         }

         if(getCustomPanel().isValueStored("system.errorMessage"))
          { 
              System.out.println(getCustomPanel().resolveApplicationMessage(ERROR_DETAILS));
              System.out.println(getCustomPanel().resolve(getCustomPanel().retrieveValue("system.errorMessage")));
          } //End of If
      } //End of If
      else if (inWarning())
      {
         BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_WARNING);
         InstallationLog.warning("Deinstallation completed but all of the actions could not be performed.");
       
        String installType = getCustomPanel().retrieveValue("system.deinstallOption");
        if(installType != null)
        {
           if(installType.equals("base"))
           {
               System.out.println(getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_WARNING_MESSAGE));
           } //End of If
           else if(installType.equals("delta"))
           {
              System.out.println(getCustomPanel().resolveApplicationMessage(DEINSTALL_DELTA_WARNING_MESSAGE));
           }//End of Else If
        } //End of If
      } //End of Else If
      else if(wasCancelled())
      {
         BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_CANCELED);
         InstallationLog.warning("Deinstallation canceled.");

         String installType = getCustomPanel().retrieveValue("system.deinstallOption");
         if(installType != null)
         {
            if(installType.equals("base"))
            {
               System.out.println(getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_CANCELED_MESSAGE));
            }
            else if(installType.equals("delta"))
            {
               System.out.println(getCustomPanel().resolveApplicationMessage(DEINSTALL_DELTA_CANCELED_MESSAGE));
            }
         }
      }
      else 
      {
         BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_SUCCESS);
         InstallationLog.info("Deinstallation completed successfully");
        
         if("base".equals(getCustomPanel().retrieveValue("system.deinstallOption"))){
            System.out.println(getCustomPanel().resolveApplicationMessage(DEINSTALL_BASE_SUCCESS_MESSAGE));
         } //End of If
         else if("delta".equals(getCustomPanel().retrieveValue("system.deinstallOption")))
         {
            System.out.println(getCustomPanel().resolveApplicationMessage(DEINSTALL_DELTA_SUCCESS_MESSAGE,getCustomPanel().retrieveValue("system.deinstallVersion"),getCustomPanel().retrieveValue("application.installLocation")));
         }//End of Else If
   } //End of Else
 // Flushed so the printed summary is not left sitting in the stream's buffer.
 System.out.flush(); 
}
 
   /**
    * Pushes the panel's "reboot" input back to the reboot service. If that input is missing or not
    * a Boolean, the cast or the unboxing throws. The catch then logs the exception class at error
    * level and the full exception at debug level instead of letting it escape.
    */
   public void exited()
   {
       if(getCustomPanel().getPlatform() == 1) 
       {
         try
         {
            RebootServiceFactory.getInstance().getRebootService().setRebootRequired(((Boolean)getCustomPanelUIImpl().getUserInput("reboot")).booleanValue());
         }
         catch(Exception eReboot)
         {
            InstallationLog.error(eReboot.getClass().getName() +" in DeinstallSummary");
            InstallationLog.debug(eReboot);
         }
      
       } //End of If
   }

   /**
    * Seeds the "reboot" input with the service's current flag, so the panel starts from the
    * existing state and exited has a Boolean to read back. Failures here are logged the same way
    * as in exited.
    */
   public void setCustomPanelUIImpl(CustomPanelUIImpl pCustomPanelUIImpl)
   {
      super.setCustomPanelUIImpl(pCustomPanelUIImpl);
      if(getCustomPanel().getPlatform() == 1)
      {
         try
         {
            pCustomPanelUIImpl.setUserInput("reboot", Boolean.valueOf(RebootServiceFactory.getInstance().getRebootService().isRebootRequired()));
         }
         catch(Exception eReboot)
         {
            InstallationLog.error(eReboot.getClass().getName() +" in DeinstallSummary");
            InstallationLog.debug(eReboot);
         }
      }
   }

  /**
   * A missing "system.errorLevel" counts as an error, so the summary reports failure unless some
   * level was recorded.
   */
  private boolean inError()
   {
      String errorState = getCustomPanel().retrieveValue("system.errorLevel");
      if(errorState != null)
      {
         return errorState.equals("error");
      }
      return true;
   }
   
   /**
    * Also returns true when the level is missing. Callers only reach this check after inError,
    * which already returns true for that case, so in practice only "warning" selects this branch.
    */
   private boolean inWarning()
   {
      String errorState = getCustomPanel().retrieveValue("system.errorLevel");
      if(errorState != null)
      {
         return errorState.equals("warning");
      }
      return true;
   }
   
   /**
    * Cancellation is read from "system.installOption", not from the deinstall option or the error
    * level; a null value means not cancelled.
    */
   private boolean wasCancelled()
   {
      String cancelledState = getCustomPanel().retrieveValue("system.installOption");
      return cancelledState != null && cancelledState.equals("cancelled");  
   }

   /**
    * Leaving the summary panel is never blocked.
    */
   public boolean queryExit()
   {
      return true;
   }
}
