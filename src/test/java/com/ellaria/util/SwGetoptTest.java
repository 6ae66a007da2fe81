/*
 * Tests SwGetopt.processCommandLineArg, which turns an argument array and an option spec into a
 * map from option letter to value and reports problems under the key ERROR.
 */
package com.ellaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class SwGetoptTest {

  @Test
  public void parsesOptionsWithSeparateAndJoinedArguments() {
    // The value of -f is joined to its letter, while -A and -p take theirs from the next argument.
    HashMap<String, String> h = SwGetopt.processCommandLineArg(
        new String[] {"-A", "create", "-fin.properties", "-p", "x"}, "A:c:s:a:d:u:g:l:S:p:f;");
    assertEquals("create", h.get("A"));
    assertEquals("in.properties", h.get("f"));
    assertEquals("x", h.get("p"));
    assertFalse(h.containsKey("c"));
    assertNull(h.get("ERROR"));
  }

  @Test
  public void reportsUnknownOptionAndMissingArgument() {
    assertTrue(SwGetopt.processCommandLineArg(new String[] {"-x", "1"}, "m:f:").get("ERROR").contains("-x"));
    assertTrue(SwGetopt.processCommandLineArg(new String[] {"-m"}, "m:f:").get("ERROR").contains("-m"));
  }
}
