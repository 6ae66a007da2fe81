package com.ellaria.installation.base;

/**
 * The base state implementation of Swift panels.
 */
public abstract class BaseCustomPanelStateImpl implements CustomPanelStateImpl {

	private CustomPanel mCustomPanel;
	private CustomPanelUIImpl mUiImpl;

	public void entering() { }

	public void entered() { }

	public abstract boolean queryEnter();

	public abstract boolean queryExit();
	
	public void execute() { }

	public void exited() { }
	
    /**
	 * Called to associate this state implementation with its custom panel.
	 *
	 * @param pCustomPanel This custom panel's parent.
	 */
	public void setCustomPanel(CustomPanel pCustomPanel) {
		mCustomPanel = pCustomPanel;
	}
	
	/**
	 * Returns the parent instance this panel is associated with
	 * @return The parent custom panel.
	 */
	public CustomPanel getCustomPanel() {
		return mCustomPanel;
	}
    
    /**
	 * Called to associate this custom panel implementation with its parent UI implementation class 
	 *
	 * @param pUiImpl Parent's UI implementation class.
	 */
    public void setCustomPanelUIImpl(CustomPanelUIImpl pUiImpl) {
        mUiImpl = pUiImpl;
    }
    
    public CustomPanelUIImpl getCustomPanelUIImpl() {
        return mUiImpl;
    }

}
