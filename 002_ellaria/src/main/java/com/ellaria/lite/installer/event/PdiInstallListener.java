package com.ellaria.lite.installer.event;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.services.ProgressService;
import com.ellaria.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.zip.ZipEntry;

/**
 * PdiInstallListener extends InstallListenerAdapter, which is a subclass of InstallListenerIfc.
 * Install listener has variety of methods for different stages/processes of installation
 * such as Update the title of progress bar,description,file unzip, unzip completion, user input.
 * It also has extra method to update prgress bar.
 *
 */
public class PdiInstallListener extends InstallListenerAdapter {


    /**
     * ProgressService used for progress, description and details updates.
     */
    private ProgressService progressSrvc = null;

    /**
     * baseCustomAction is the action whose title gets updated.
     */
    private BaseCustomAction baseCustomAction = null;

    /**
     * A boolean flag to indicate if installation is Silent Mode.
     */
    private boolean isSilent = false;

    /**
     * userInputProps are the installation properties.
     */
    private HashMap<String, String> userInputProps = null;

    /**
     * PdiInstallListener Constructor.
     * @param aProgressSrvc is progress set by the user.
     * @param aBaseCustomAction is a extension of CustomAction
     * @param aInstallProps are installation properties 
     * @param aIsSilent  flag to indicate if installation is Silent Mode.
     */
    public PdiInstallListener(final ProgressService aProgressSrvc,
            final BaseCustomAction aBaseCustomAction,
            final HashMap<String, String> aInstallProps,
            final boolean aIsSilent) {
        progressSrvc = aProgressSrvc;
        baseCustomAction = aBaseCustomAction;
        isSilent = aIsSilent;
        userInputProps = aInstallProps;
    }

    /**
     * fileUnzipped displays in the progress bar the details of each individual
     * zip file that gets unzipped along with destination directory.
     * <br>
     * @param aDestination is the destination folder.
     * @param aZipEntry is the Zip extracts each individual files when it gets
     * unzipped.
     */
    @Override
    public void fileUnzipped(final String aDestination, final ZipEntry aZipEntry) {
        if (progressSrvc != null) {
            progressSrvc.setDescription("Unzipping " + aDestination + File.separator
                    + aZipEntry.getName());
        }
    }

    /**
     * unzipCompleted displays in progress bar after the entire set of
     * files/zip files has been unzipped <br>
     * @param aNo is the number of files unzipped.
     */
    @Override
    public void unzipCompleted(final long aNo) {
        if (progressSrvc != null) {
            progressSrvc.setDescription("Unzip completed.");
        }
    }

    /**
     * getUserInput method checks for user input event.
     * <br>
     * @param aEvt the UserInputEvent which has occurred
     *        the UserInputEvent class contains information on the events type of event
     *        apart from the ->user status information
     */
    @Override
    public void getUserInput(final UserInputEvent aEvt) {
        // in silent mode the message is only logged
        if (isSilent) {
            try {
                if (aEvt.getType() == UserInputEvent.IKEY_TOKENS_INSERTED) {
                    LogUtil.log(3, aEvt.getMsg());
                }
            }
            catch (Exception ex) {
                LogUtil.log(1, "Exception=" + ex);
            }
        } else {
            if (aEvt.getType() == UserInputEvent.IKEY_TOKENS_INSERTED) {

            }
        }
    }
    
    /**
     * evtSetPercent the aPercent indicates the % of completion of operation that's being performed
     * In the case of unzipping the aPercent may indicate the current progress bar of the unzipping
     * operation.
     * @param aPercent indicates the current progress bar of the unzipping operation.
     */
    @Override
    public void evtSetPercent(final int aPercent) {
        if (progressSrvc != null) {
            progressSrvc.setProgress(aPercent);
        }
    }

    /**
     * evtSetTitle the aTitle indicates the title for the operation that's being performed.
     * @param aTitle the aTitle indicates the title for the operation that's being performed.
     */
    @Override
    public void evtSetTitle(final String aTitle) {
        if (baseCustomAction != null) {
            baseCustomAction.updateTitle(aTitle);
        }
    }

    /**
     * evtSetDescription sets the details of the progress.
     * @param aDesc indicates the description of operation thats being performed.
     */
    @Override 
    public void evtSetDescription(final String aDesc) {
        if (progressSrvc != null) {
            progressSrvc.setDetails(aDesc);
        }
    }
}
