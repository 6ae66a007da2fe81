/*
 * Stand-in for the trace facility of the remote code-signing client library (package cli),
 * which can't be had here: prints MessageFormat patterns to the console.
 */
package cli;

import java.text.MessageFormat;

public class Trace {

  public static void info(String pattern, Object... args) {
    System.out.println("INFO: " + MessageFormat.format(pattern, args));
  }
}
