package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.base.DataRegistry;
import com.ellaria.lite.installer.util.InitState;

/**
 * Panel showing the USB remove message.
 * 
 */
public class USBRemoveMsgPanel extends BaseCustomPanel {

	private boolean initialized = false;
	private static USBRemoveMsgPanel instance = null;

	/**
	 * default constructor
	 */
	public USBRemoveMsgPanel() {

		init();

		if (instance == null) {
		}
	}

	/**
	 * Constructor
	 * 
	 * @param pDataRegistry
	 *            The data registry for this panel.
	 * @param pPlatform
	 *            The platform for this panel.
	 */
	public USBRemoveMsgPanel(DataRegistry pDataRegistry, int pPlatform) {
		super(pDataRegistry, pPlatform);
		init();
	}

    public String resolveApplicationMessage(String pS)
    {
        return (super.resolveApplicationMessage(resolve((super.resolveApplicationMessage(pS)))));
    }
    
    /**
     * Initialise the class
     */
    private void init()
    {
    	setTitle(InitState.dataRegistry.resolveApplicationMessage("USBRemoveMsgPanel.label"));
    }
    
	public void initialize()
	{
		super.initialize();
		if (! initialized)
		{
			CustomPanelUIImpl cp = super.getSwingImplementation();			
			if(cp != null && cp instanceof USBRemoveMsgPanelSwingImpl)
			{	
				USBRemoveMsgPanelSwingImpl swimp = (USBRemoveMsgPanelSwingImpl) cp;				
				initialized = true;
			} 
		}
	}
    
	public boolean queryEnter() {
		return super.queryEnter();
	}

	public boolean queryExit()
	{
		//Call setProperties on swing impl, if we have it
		CustomPanelUIImpl cp = super.getSwingImplementation();			
		if(cp != null && cp instanceof USBRemoveMsgPanelSwingImpl)
		{
			USBRemoveMsgPanelSwingImpl swimp = (USBRemoveMsgPanelSwingImpl) cp;
			swimp.setProperties();
		}
		
		//Proceed with install
		return (super.queryExit());
	}
}
