package com.ellaria.lite.installer.action;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;

/**
 * WaitAction extends BasecustomAction which is a extension of CustomAction
 * from installation framework. WaitAction holds the wait/sleep functionality
 * of a particular execution Thread/sub-routine for any given number of milliseconds.
 *
 */
public class WaitAction extends BaseCustomAction {
    /**
     * millis is the number of mill seconds used to sleep the 
     * application. hence waiting for some other application to 
     * complete 
     */
    private long mMillis;

    /**
     * Sleeps for the configured number of milliseconds.
     */
    @Override
    public void execute() {
        try {
            Thread.sleep(mMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            InstallationLog.error(e);
        }
    }

    /**
     * setMillis set the number of mill seconds used to sleep the 
     * application. hence waiting for some other application to 
     * complete.
     * <br>
     * @param pMillis is the set mill seconds
     */
    public void setMillis(final long pMillis) {
        mMillis = pMillis;
    }

    /**
     * getMillis get the number of mill seconds used to sleep the 
     * application. hence waiting for some other application to 
     * complete <br>
     * @return long mMillis
     */
    public long getMillis() {
        return mMillis;
    }

}
