package com.ellaria.lite.installer.event;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;

/**
 * PDIConsoleListener
 * Prints installation events to the console and reads user confirmations from it.
 */

public class PDIConsoleListener implements InstallListenerIfc {

    /** Reader over standard input shared by all confirmations. */
    private static BufferedReader sStdinReader;
    
    /**
     * pauseForUserConfirmation
     * @param aMsg the message displayed to the user.
     * @param aInitValue the initial value
     * @param aType the aType of user input.
     * @return whether approved or not.
     */
    public boolean pauseForUserConfirmation(String aMsg,
                                            boolean aInitValue, String aType) {
        return pauseForUserConfirmation(aMsg,
                                        "Please enter y/n: ",
                                        aInitValue, aType);
    }

    /**
     * printOutput method prints the outputs onto the console. 
     * @param aMsg the message to be displayed.
     */
    public static void printOutput(String aMsg) {
        System.out.println(aMsg);
    }

    /**
     * pauseForUserConfirmation
     * @param aMsg the message displayed to the user.
     * @param aPrompt the prompt to the user.
     * @param aInitValue the initial value.
     * @param aType the type of user input.
     * @return whether approved or not.
     */
    public boolean pauseForUserConfirmation(String aMsg, String aPrompt,
                                            boolean aInitValue, String aType) {
        printOutput(aMsg);
        // This uses print rather than println, so the answer is typed on the prompt line.
        System.out.print(aPrompt);
        String response = null;
        // The reader is kept in a static field and reused, because a BufferedReader reads ahead
        // from System.in. A fresh reader on each call could lose input that an earlier reader had
        // already buffered.
        BufferedReader br = sStdinReader;
        try {
            if (br == null) {
                br = new BufferedReader(new InputStreamReader(System.in, "utf-8"));
                sStdinReader = br;
            }
        } catch (UnsupportedEncodingException e1) {
            // UTF-8 must be supported on every Java platform, so this branch is not expected to
            // run.
            e1.printStackTrace();
        }
        while (true) {
            // The response is non-null only after an earlier line that was neither Y nor N, so the
            // hint appears from the second attempt onward.
            if (response != null) {
                printOutput("Your response must be one of Y or N");
            }
            try {
                response = br.readLine();
                // A null line means standard input has ended, for example when it is closed or
                // piped. Returning aInitValue stops the loop from spinning forever; getUserInput
                // passes false here, which means abort.
                if (response == null) {
                    return aInitValue;
                }
            } catch (IOException e) {
                // The response keeps its earlier value, and the loop asks again.
                printOutput("Unexpected IO Error: " + e.getMessage());
                printOutput("Try again.");
            }
            if (response != null) {
                // Trimming and the case-insensitive match accept input such as " y ".
                response = response.trim();
            }
            if (response != null &&
                ("Y".equalsIgnoreCase(response) ||
                 "N".equalsIgnoreCase(response))) {
                break;
            }
        }
        
        // Only Y or N can reach here, so any other result means N.
        if ("Y".equalsIgnoreCase(response)) {
            return true;
        }
        return false;

    }
    
    /**
     * fileUnzipped
     * @param aDestination The destination directory to
     * where the file has been unzipped
     * @param aZipEntry the entry for current ZipEntry
     */
    @Override
    public void fileUnzipped(String aDestination, ZipEntry aZipEntry) {
        // ZipEntry.getSize returns -1 when the size is unknown.
        printOutput("File unzipped=" + aDestination + File.separator +
                    aZipEntry.getName() + ", Size=" + aZipEntry.getSize());
    }

    /**
     * numberOfFiles
     * @param aNo number of files extracted.
     * @param aZipFile name of the zip file.
     */
    @Override
    public void numberOfFiles(long aNo, String aZipFile) {
        printOutput("Number of files in zip=" + aNo);
    }

    /**
     * unzipCompleted
     * @param aNo the number of files unzipped
     */
    @Override
    public void unzipCompleted(long aNo) {
        printOutput("Number of files unzipped=" + aNo);
    }

    /**
     * installEvent method informs if an installation event has occured.
     * @param aEvt the event which occurred
     * <br>
     */
    @Override
    public void installEvent(InstallEvent aEvt) {
        printOutput("Install Event=" + aEvt.getEvtTxt());
    }
    
    /**
     * getUserInput method gets whether the response by the user is 'yes' or 'no'.
     * <br>
     * @param aEvt the user input which occurred (if defined for console)
     * The UserInputEvent class contains information on the current event                     
     * and the value for the get user input status information                     
     */
    @Override
    public void getUserInput(UserInputEvent aEvt) {
        // For any other event type, the event is left unchanged and no response is set.
        if (aEvt.getType() == UserInputEvent.CONFIRM_TO_PROCEED) {
            boolean userResp = pauseForUserConfirmation(aEvt.getMsg(),
                                                        "Please enter 'y' to proceed or 'n' to abort: ",
                                                        false, "QUESTION");
            // The caller reads the answer back from the event.
            aEvt.setYesNoResponse(userResp);
        }
    }

    /**
     * evtSetPercent the aPercent indicates the % of completion of operation thats being performed.
     * @param aPercent the aPercent indicates the % of completion of operation thats being performed.
     */
    @Override
    public void evtSetPercent(int aPercent) {
        printOutput("Percent completed=" + aPercent);
    }
    
    /**
     * evtSetTitle the aTitle indicates the title for the operation thats being performed.
     * @param aTitle the aTitle indicates the title for the operation thats being performed.
     */
    @Override
    public void evtSetTitle(String aTitle) {
        printOutput("Title=" + aTitle);
    }
    
    /**
     * evtSetDescription the aDesc indicates the description of operation thats being performed.
     * @param aDesc indicates the description of operation thats being performed.
     */
    @Override
    public void evtSetDescription(String aDesc) {
        printOutput("Description=" + aDesc);
    }

}
