package com.ellaria.lite.installer.event;

import com.ellaria.util.listener.ZipListener;

/**
 * InstallListenerIfc
 * Listener for installation events, user input and progress.
 */
public interface InstallListenerIfc extends ZipListener {
    
    /**
     * installEvent method informs if an installation event has occured.
     * @param aEvt install event which occurred.
     */
    public void installEvent(InstallEvent aEvt);

    /**
     * getUserInput method gets user's current status of the event if any."Current Event" as defined
     * in UserInputEvent class.
     * @param aEvt UserInputEvent which occurred.
     * aEvt contains information on the type of event which occurred user status information.
     */
    public void getUserInput(UserInputEvent aEvt);
    
    /**
     * evtSetPercent the aPercent indicates the % of completion of operation thats being performed
     * @param aPercent the aPercent indicates the % of completion of operation thats being performed.
     */
    public void evtSetPercent(int aPercent);
    
    /**
     * evtSetTitle the aTitle indicates the title for the operation thats being performed.
     * @param aTitle the aTitle indicates the title for the operation thats being performed
     */
    public void evtSetTitle(String aTitle);
    
    /**
     * evtSetDescription the aDesc indicates the description of operation thats being performed.
     * @param aDesc indicates the description of operation thats being performed.
     */
    public void evtSetDescription(String aDesc);

}
