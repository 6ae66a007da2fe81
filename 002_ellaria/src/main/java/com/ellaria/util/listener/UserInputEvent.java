/*
 * Request sent to a listener when the installer needs the user. A type code says what kind of
 * input is wanted, and a list of string parameters supplies the details. The handler writes its
 * answer back with setYesNoResponse, and the caller reads it through getYesNoResponse.
 */
package com.ellaria.util.listener;

import java.util.ArrayList;

public class UserInputEvent
{
   public static final boolean YES = true;
   public static final boolean NO = false;
   public static final int UIT_GET_TEXT_INPUT = 1;
   public static final int CONFIRM_TO_PROCEED = 5;
   public static final int REINIT_CONFLICT_MERGE = 6;
   public static final int STORE_USER_MERGED_FILE = 7;
   public static final int USR_RESP_RECEIVED_MSG = 8;
   private ArrayList<String> paramsAry = new ArrayList<String>();
   private int typeM;
   /**
    * Starts as NO, so a request that no handler answers reads as a refusal.
    */
   private boolean yesNoResponseM = false;

   public UserInputEvent(int type, String param)
   {
      paramsAry.add(param);
      typeM = type;
   }

   public UserInputEvent(int type)
   {
      typeM = type;
   }

   public UserInputEvent(int type, String[] tpl)
   {
      // Copies the elements one by one, so later writes to the array do not reach the event. A
      // null array throws NullPointerException on length.
      for (int i = 0; i < tpl.length; i++)
         paramsAry.add(tpl[i]);
      typeM = type;
   }

   public UserInputEvent(int type, ArrayList<String> aTplParams)
   {
      for (int i = 0; i < aTplParams.size(); i++)
         paramsAry.add(aTplParams.get(i));
      typeM = type;
   }

   public void addParam(String aParam)
   {
      paramsAry.add(aParam);
   }

   public String getParam()
   {
      // With no parameters this returns an empty string instead of throwing. The one-argument
      // constructor is an example.
      if (paramsAry.size() == 0) return "";

      return paramsAry.get(0);
   }

   public ArrayList<String> getParams()
   {
      // Returns the internal list itself. Changes made by the caller alter this event's
      // parameters.
      return paramsAry;
   }

   public int getType()
   {
      return typeM;
   }

   public boolean getYesNoResponse()
   {
      return yesNoResponseM;
   }

   public void setYesNoResponse(boolean yesNoResponse)
   {
      this.yesNoResponseM = yesNoResponse;
   }

}
