package com.ellaria.lite.installer.event;

import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;

/**
 * PDIEventGenerator
 * PDIEventGenerator forwards every event to all registered listeners.
 * Listeners can be added and removed from the listener list.
 */

public class PDIEventGenerator implements InstallListenerIfc {
    /**
     * listenersM list of listeners.
     */
    private HashSet<InstallListenerIfc> listenersM = new HashSet<InstallListenerIfc>();

    /**
     * fileUnzipped maintain list of file unzipped.
     * @param aDestination a string data of destination folder.
     * @param aZipEntry ZipEntry data of each entry to be unzipped.
     */
    @Override
    public void fileUnzipped(String aDestination, ZipEntry aZipEntry) {
        Iterator<InstallListenerIfc> listeners = listenersM.iterator();
        while (listeners.hasNext()) {
            listeners.next().fileUnzipped(aDestination, aZipEntry);
        }
    }
    
    /**
     * numberOfFiles maintatin list of number of files.
     * @param aNo no of files
     * @param aZipFile name of file.
     */
    @Override
    public void numberOfFiles(long aNo, String aZipFile) {
        Iterator<InstallListenerIfc> listeners = listenersM.iterator();
        while (listeners.hasNext()) {
            listeners.next().numberOfFiles(aNo, aZipFile);
        }
    }

    @Override
	public void unzipCompleted(long aNo) {
        Iterator<InstallListenerIfc> listeners = listenersM.iterator();
        while (listeners.hasNext()) {
            listeners.next().unzipCompleted(aNo);
        }
	}

    /**
     * installEvent 
     * @param aEvt install event.
     */
	@Override
	public void installEvent(InstallEvent aEvt) {
        Iterator<InstallListenerIfc> listeners = listenersM.iterator();
        while (listeners.hasNext()) {
            listeners.next().installEvent(aEvt);
        }
	}

	/**
	 * getUserInput method gets user input status through a UserInputEvent.
	 * @param aEvt user input event.
	 */
    @Override
	public void getUserInput(UserInputEvent aEvt) {
        Iterator<InstallListenerIfc> listeners = listenersM.iterator();
        while (listeners.hasNext()) {
            listeners.next().getUserInput(aEvt);
        }
	}

    /**
     * evtSetPercent progress bar percentage.
     * @param aPercent is the percentage completed on the progress bar.
     */
    @Override
	public void evtSetPercent(int aPercent) {
        Iterator<InstallListenerIfc> listeners = listenersM.iterator();
        while (listeners.hasNext()) {
            listeners.next().evtSetPercent(aPercent);
        }
	}

    /**
     * evtSetTitle is the title to display the progress bar
     * @param aTitle is the title to display the progress bar.
     */
    @Override
	public void evtSetTitle(String aTitle) {
        Iterator<InstallListenerIfc> listeners = listenersM.iterator();
        while (listeners.hasNext()) {
            listeners.next().evtSetTitle(aTitle);
        }
	}
    
    /**
     * evtSetDescription sets the description of the event.
     * @param aDesc indicates the description of operation thats 
     *              being performed.
     */
    @Override
	public void evtSetDescription(String aDesc) {
        Iterator<InstallListenerIfc> listeners = listenersM.iterator();
        while (listeners.hasNext()) {
            listeners.next().evtSetDescription(aDesc);
        }
	}    
	
    /**
     * addListener add listeners added into list.
     * @param listener listener needs to be added.
     */
    public synchronized void addListener(InstallListenerIfc listener) {
        if (listener == null) return;
        // make sure listeners list only consist of unique listener objects 
        removeListener(listener);
    	listenersM.add(listener);
	}

    /**
     * removeListener listener removed from list.
     * @param listener listener needs to de removed.
     */
    public synchronized void removeListener(InstallListenerIfc listener) {
        if (listener == null) return;
    	listenersM.remove(listener);
	}

}
