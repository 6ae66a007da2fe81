package com.ellaria.installation.base;

import java.awt.Component;

/**
 * The implementation of the actual UI that can be used by a CustomPanel. The implementation
 * has access to the CustomPanel that it is being used for and can use that link to obtain
 * any data that it needs to perform its duty.
 */
public interface CustomPanelUIImpl {

    /**
     * Set a link to the <code>CustomPanel</code> so that we can access and populate
     * the state that the associated components work with.
     *
     * @param panel the panel we're attached to at runtime.
     */
    void setCustomPanel(CustomPanel panel);
    
    /**
     * Query for specific information set by the user.
     *
     * @param what the data element to query for.
     *
     * @return the element.
     */
    Object getUserInput(String what);    
    
    /**
     * Set the specific information for the user. 
     *
     * @param what the data element to set.
     * @param value the value of the data element.
     */
    void setUserInput(String what, Object value);
    
    /** 
     * Initialization call. 
     */
    void initialize();
    
    /**
     * The first entering event method for the UI.
     */    
    void entering();

    /**
     * The second entering event method for the UI.
     */     
    void entered();
  
    /**
     * The exiting event method for the UI.
     */
    void exiting();
    
    /**
     * Obtain a handle to the visual component for this custom panel. All <code>CustomPanelUI</code>
     * implementations must implement this method to allow the display framework to display the
     * content of this implementation's view.
     *
     * @return the visual component.
     */
    Component getContentPane();
}
