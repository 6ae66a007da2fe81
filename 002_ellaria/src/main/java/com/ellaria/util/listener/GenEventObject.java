/*
 * Value object for one installer progress event, handed to listeners through installEvent. It
 * holds an integer code, a message and a success flag. All three are set only by the constructors
 * and have no setters, so an event cannot change once it is built.
 */
package com.ellaria.util.listener;

/********************************************************************************************************************************************
** This is an event object class to pass events from the TPL Motif installation script. This is to receive any messages from the TPL-MF installer script and pass it up to GUI.
**
********************************************************************************************************************************************
*/
public class GenEventObject
{
  
  /**
   * Each EVT_ code is paired with a MSG_ text of the same suffix, where one exists.
   * EVT_VALIDATION_STARTED and EVT_CLEANUP_STARTED have no message constant, so callers must
   * supply their own text.
   */
  public final static int EVT_ACTION_STARTED = 1;
  public final static String MSG_START_OP = "Start of operation.";
  public final static int EVT_VALIDATION_STARTED = 2;
  public final static int EVT_CLEANUP_STARTED = 3;
  public final static int EVT_UNZIP_STARTED = 4;
  public final static String MSG_UNZIP_STARTED = "Unzipping installation files.";
  public final static int EVT_UNZIP_SUCCESSFUL = 5;
  public final static String MSG_UNZIP_SUCCESSFUL = "Unzipping files successful.";
  public final static int EVT_EDIT_CONFIG_FILES = 6;
  public final static String MSG_EDIT_CONFIG_FILES = "Editing configuration files.";
  public final static int EVT_SNAPSHOT_START = 7;
  public final static String MSG_SNAPSHOT_START = "Taking integrity snapshot.";
  public final static int EVT_OP_SUCCESS = 8;
  public final static String MSG_OP_SUCCESS = "Operation successful.";
  public final static int EVT_REMOVING = 9;
  public final static String MSG_REMOVING = "Removing files.";
  
  private String evtTxtM;
  /**
   * Defaults to true, so an event built with the two-argument constructor reports success.
   */
  private boolean operationSucceededM = true;
  private int codeM;
  
  /**
   * Leaves the success flag at its default of true. Use the three-argument form to report a
   * failure.
   */
  public GenEventObject(int code, String evt)
  {
    codeM = code;
    evtTxtM = evt;
  }
  
  /**
  ** Complete Constructor.
  **/
  public GenEventObject( int code, String evt , boolean opSuccess)
  {
    codeM = code;
    evtTxtM = evt;
    operationSucceededM = opSuccess;
  }
  public String getEvtTxt()
  {
    return evtTxtM;
  }
  
  /**
  ** Return operation status.
  **/
  public boolean isSuccess()
  {
    return operationSucceededM;
  }
  
  
  public int getCode()
  {
    return codeM;
  }
}
