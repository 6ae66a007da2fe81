package com.ellaria.lite.installer.event;

import java.util.ArrayList;

/**
 * UserInputEvent
 * UserInputEvent holds user input for the event that has occured and its type of user input.
 */

public class UserInputEvent {
    /**
     * YES boolean value true as YES.
     */
    public static final boolean YES = true;
    /**
     * NO boolean value false as NO.
     */
    public static final boolean NO = false;
    
    /**
     * UIT_GET_TEXT_INPUT user input for text input (= 1).
     */
    public static final int UIT_GET_TEXT_INPUT = 1;
    
    /**
     * CONFIRM_TO_PROCEED user input value for confirmation to proceed (= 5).
     */
    public static final int CONFIRM_TO_PROCEED = 5;

    /**
     * UNINST_BACKUP_FAILED user input value for unistallation failed in backup (= 8).
     */
    public static final int UNINST_BACKUP_FAILED = 8;
    /**
     * REBOOT_MACHINE user input value for reboot machine afterf installation (= 10).
     */
    public static final int REBOOT_MACHINE = 10;

    /**
     * IKEY_TOKENS_INSERTED user input value for IKEY_TOKENS_INSERTED (= 11).
     */
    public static final int IKEY_TOKENS_INSERTED = 11;
    
    /**
     * UNINST_CHECK_FAILED user input value for uninstalltionfailed (= 12).
     */
    public static final int UNINST_CHECK_FAILED = 12;
    
    /**
     * msgsM array of String user message.
     */
    private ArrayList<String> msgsM = new ArrayList<String>();

    /**
     * typeM type of user input.
     */
    private int typeM;

    /**
     * yesNoResponseM user's response.
     */
    private boolean yesNoResponseM = false;

    /**
     * UserInputEvent Constructor sets user message(msg) and type of user input(type).
     * @param msg is message passed by user.
     * @param type is the type of input defined by user.
     */
    public UserInputEvent(final String msg, final int type) {
        msgsM.add(msg);
        typeM = type;
    }
    
    /**
     * UserInputEvent Constructor sets user messages (msgs) and type of user input(type).
     * @param msgs array of user messages.
     * @param type is the type of input defined by user.
     */

    public UserInputEvent(final String[] msgs, final int type) {
        for (int i = 0; i < msgs.length; i++) {
            msgsM.add(msgs[i]);
        }
        typeM = type;
    }

    /**
     * addMsg adds String type user message (msgM[]) that has been passed.
     * @param msg new messages added.
     */

    public void addMsg(final String msg) {
        msgsM.add(msg);
    }

    /**
     * getMsg returns the first user message, or an empty string if there is none.
     * @return msg user input messages.
     */
    public String getMsg() {
        if (msgsM.size() == 0) {
            return "";
        } else {
            return msgsM.get(0);
        }
    }

    /**
     * getType returns type of user input.
     * @return typeM type of user input.
     */
    public int getType() {
        return typeM;
    }

    /**
     * getMsgs gets user message passed.
     * @return msgs user's message passedz.
     */
    public String[] getMsgs() {
        return msgsM.toArray(new String[] { });
    }

    /**
     * getYesNoResponse returns response of the 'yes/no' criteria .
     * @return  userResponse.
     */
    public boolean getYesNoResponse() {
        return yesNoResponseM;
    }

    /**
     * setYesNoResponse sets the response of yes or no for the user.
     * @param yesNoResponse user's response true as 'yes' or false for 'no'.
     */
    public void setYesNoResponse(final boolean yesNoResponse) {
        yesNoResponseM = yesNoResponse;
    }
}
