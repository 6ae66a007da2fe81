package com.ellaria.util;

import java.util.HashMap;

/**
 * Command line option parser in the style of getopt.
 * <p>
 * The option string lists the option letters; a letter followed by ':' (or ';')
 * takes an argument, given either joined ("-fFILE") or as the next word.
 * Options are read up to "--" or the first word that is not an option.
 * </p>
 */
public class SwGetopt {

  /**
   * Parses the command line.
   * @param args command line words
   * @param optString option letters, each followed by ':' when it takes an argument
   * @return the options found, keyed by their letter (an option without argument maps to "");
   *         on a parsing error, its message under the key "ERROR"
   */
  public static HashMap<String, String> processCommandLineArg(String[] args, String optString) {
    HashMap<String, String> result = new HashMap<String, String>();
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if ("--".equals(arg) || !arg.startsWith("-") || arg.length() < 2) {
        break;
      }
      String opt = arg.substring(1, 2);
      int pos = optString.indexOf(opt);
      if (pos < 0 || ":;".contains(opt)) {
        result.put("ERROR", "Unknown option " + arg);
        return result;
      }
      boolean takesArg = pos + 1 < optString.length() && ":;".indexOf(optString.charAt(pos + 1)) >= 0;
      if (!takesArg) {
        result.put(opt, "");
      } else if (arg.length() > 2) {
        result.put(opt, arg.substring(2));
      } else if (i + 1 < args.length) {
        result.put(opt, args[++i]);
      } else {
        result.put("ERROR", "Option -" + opt + " requires an argument");
        return result;
      }
    }
    return result;
  }
}
