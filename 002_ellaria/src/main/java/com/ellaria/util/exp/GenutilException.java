/*
 * Checked exception that carries an integer error code next to its message. A static table maps
 * each code constant to its own name so that toString can print a readable code label above the
 * text.
 */
package com.ellaria.util.exp;

import java.util.HashMap;

public class GenutilException extends Exception {
  private static final long serialVersionUID = 1L;
  protected int errCode_;
  
  public static final int DATA_VALIDATION_ERROR = 1;
  public static final int SYSTEM_ENVIRONMENT_ERROR = 2;
  public static final int CONFIGURATION_ERROR = 3;
  public static final int UNEXPECTED_IO_ERROR = 4;
  public static final int INTERNAL_ERROR = 27;
  public static final int USER_ABORT = 31;
  public static final int CMD_EXIT_CODE = 32;
  
  /**
   * Filled once at class load and only read afterwards. Any code that is not one of the seven
   * constants has no entry here.
   */
  private static HashMap<Integer, String> m_codeMap = new HashMap<Integer, String>();
  static {
    m_codeMap.put(DATA_VALIDATION_ERROR, "DATA_VALIDATION_ERROR");
    m_codeMap.put(SYSTEM_ENVIRONMENT_ERROR, "SYSTEM_ENVIRONMENT_ERROR");
    m_codeMap.put(CONFIGURATION_ERROR, "CONFIGURATION_ERROR");
    m_codeMap.put(UNEXPECTED_IO_ERROR, "UNEXPECTED_IO_ERROR");
    m_codeMap.put(INTERNAL_ERROR, "INTERNAL_ERROR");
    m_codeMap.put(USER_ABORT, "USER_ABORT");
    m_codeMap.put(CMD_EXIT_CODE, "CMD_EXIT_CODE");
  }
  
  /**
   * The code is stored without checking it against the constants. A code like 5 is accepted and
   * later prints as "null" in toString.
   */
  public GenutilException(int errCode, String details) {
    super(details);
    errCode_ = errCode;
  }
  
  @Override
  public String toString() {
        // HashMap.get returns null for an unmapped key, so an unknown code shows as "Code: null"
        // instead of throwing.
        return "\nCode: " + m_codeMap.get( Integer.valueOf(errCode_) ) +
               "\nText: " + getMessage();
  }

  public int getErrCode_() {
    return errCode_;
  }

  public void setErrCode_(int errCode_) {
    this.errCode_ = errCode_;
  }
}
