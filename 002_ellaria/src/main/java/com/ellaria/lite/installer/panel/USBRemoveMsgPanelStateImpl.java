/*
 * Panel state with no behaviour of its own. execute and setCustomPanelUIImpl defer to the base
 * class, and queryEnter and queryExit always return true.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;

/**
 * State of the USB remove message panel.
 */
public class USBRemoveMsgPanelStateImpl extends BaseCustomPanelStateImpl
{

    public void execute()
    {
        super.execute();
    }
	
    public boolean queryEnter()
    {
       return true;
    }

    public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl)
    {
        super.setCustomPanelUIImpl(uiImpl);
    }
   
   
  public boolean queryExit()
  {
    return true;
  }
  
}
