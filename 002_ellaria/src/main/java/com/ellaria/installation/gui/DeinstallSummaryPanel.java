/*
 * Uninstall summary panel whose constructors only pass the data registry and platform on to the
 * base panel.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

public class DeinstallSummaryPanel extends BaseCustomPanel
{
   public DeinstallSummaryPanel()
   {
   }
   
   public DeinstallSummaryPanel(DataRegistry pDataRegistry, int pPlatform)
   {
      super(pDataRegistry, pPlatform);
   }
}
