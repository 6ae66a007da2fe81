/*
 * Welcome panel for uninstalling that sets its title key in both constructors. It carries two
 * flags, defaultIsBase (true by default) and onlyDisplayDelta (false by default), which are
 * exposed through plain getters and setters.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

public class DeinstallWelcomePanel extends BaseCustomPanel
{
   private boolean defaultIsBase = true;
   private boolean onlyDisplayDelta = false;
   
   public DeinstallWelcomePanel()
   {
      setup();
   }
   
   public DeinstallWelcomePanel(DataRegistry pDataRegistry, int pPlatform)
   {
      super(pDataRegistry, pPlatform);
      setup();
   }
   
   /**
    * Both constructors call this, so the title key is set however the panel is created; a subclass
    * override replaces it.
    */
   protected void setup()
   {
      setTitle("deinstallWelcomePanel.title");
   }

   /**
    * @param defaultIsBase the defaultIsBase to set
    */
   public void setDefaultIsBase(boolean defaultIsBase) {
      this.defaultIsBase = defaultIsBase;
   }

   /**
    * @return the defaultIsBase
    */
   public boolean isDefaultIsBase() {
      return defaultIsBase;
   }

   /**
    * @param onlyDisplayDelta the onlyDisplayDelta to set
    */
   public void setOnlyDisplayDelta(boolean onlyDisplayDelta) {
      this.onlyDisplayDelta = onlyDisplayDelta;
   }

   /**
    * @return the onlyDisplayDelta
    */
   public boolean isOnlyDisplayDelta() {
      return onlyDisplayDelta;
   }

}
