package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;

public class BrowserPanelStateImpl 
    extends BaseCustomPanelStateImpl 
{
    private String mFile = null;
    
    public void setCustomPanelUIImpl(CustomPanelUIImpl pCustomPanelUI) {
        super.setCustomPanelUIImpl(pCustomPanelUI);
        pCustomPanelUI.setUserInput("file", mFile);
    }

    public boolean queryEnter() {
        boolean result;

        if (!getCustomPanel().isAutoMode()) {
            mFile = ((BrowserPanel)getCustomPanel()).getFile();
            if (mFile != null)
                result = true;
            else
                result = false;
        } //End of If
        else
            result = false;

        return result;
    }

    public void entering() {
        getCustomPanelUIImpl().setUserInput("file", mFile);
    }

    /**
   * Always allows leaving the panel.
   *
   * @return A flag that states whether or not it is ok to go forward.
   */
    public boolean queryExit() {
        return true;
    }
}
