package com.ellaria.lite.installer.event;

import java.util.zip.ZipEntry;

/**
 * InstallListenerAdapter
 * Empty implementation of InstallListenerIfc.
 */
public abstract class InstallListenerAdapter implements InstallListenerIfc {

    /**
     * fileUnzipped method is called when each individual file is unzipped.
     * @param aDestination The destination directory
     *        to where the file has been unzipped
     * @param aZipEntry the entry for current ZipEntry.
     */
    @Override 
    public void fileUnzipped(String aDestination, ZipEntry aZipEntry) { }
    
    @Override 
    public void numberOfFiles(long aNo, String aZipFile) { }

    /**
     * unzipCompleted method is called after zip operation completes successfully.
     * @param aNo the number of files unzipped.
     */
    @Override 
    public void unzipCompleted(long aNo) { }

    /**
     * installEvent method informs if an installation event has occured.
     * @param aEvt install event which occurred.
     */
    @Override 
    public void installEvent(InstallEvent aEvt) { }
    
    /**
     * getUserInput method gets user's current status of the event if any.
     * @param aEvt UserInputEvent which occurred.
     *        aEvt contains information on the type of event which occurred
     * user status information.                 
     */
    @Override 
    public void getUserInput(UserInputEvent aEvt) { }
    
    /**
     * evtSetPercent the aPercent indicates the % of completion of operation thats being performed
     * @param aPercent the aPercent indicates the % of completion of operation thats being performed.
     */
    @Override 
    public void evtSetPercent(int aPercent) { }
    
    /**
     * evtSetTitle the aTitle indicates the title for the operation thats being performed.
     * @param aTitle the aTitle indicates the title for the operation thats being performed.
     */
    @Override 
    public void evtSetTitle(String aTitle) { }
    
    /**
     * evtSetDescription the aDesc indicates the description of operation thats being performed.
     * @param aDesc the aDesc indicates the description of operation thats being performed.
     */
    @Override 
    public void evtSetDescription(String aDesc) { }
}
