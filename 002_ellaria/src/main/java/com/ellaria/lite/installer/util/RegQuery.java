/*
 * Runs the Windows reg query command through the installer's Executor and pulls a string value out
 * of its text output. runCommand executes a command line and logs a non-zero exit, or a failure to
 * start, at error or debug level. getValue builds the query from a handle plus key, an optional
 * value name and the optional 64-bit view, then scans the output for the first REG_SZ line. main
 * is a command-line harness that queries under HKLM when both -k and -v are given.
 */
package com.ellaria.lite.installer.util;

import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.util.SwGetopt;

import java.util.HashMap;

public class RegQuery  
{
  public final static String HKLM = "HKLM\\";
  public final static String REG64SUFFIX = "/reg:64";
  public final static String REG_SZ = "REG_SZ";

  public static final String ALL_OPTS = "k:v:b:";

  /**
   * Returns the Executor even when the command could not start or threw, so callers read whatever
   * output it holds; exceptions are logged, not rethrown.
   */
  protected static Executor runCommand(String commandLine, boolean logError) 
  {
    SimpleCommand sc = new SimpleCommand(commandLine);
    Executor exec = new Executor(sc);
    
    try 
    {
      if(exec.execute()) 
      {
        if(exec.getExitCode()!=0) 
        {
          if(logError) 
          {
            InstallationLog.error(exec.getOutput());
          }
          else 
          {
            InstallationLog.debug(exec.getOutput());
          }
        }
      }
      else 
      {
        if(logError) 
        {
          InstallationLog.error("Failed to execute " + commandLine);
        }
        else 
        {
          InstallationLog.debug("Failed to execute " + commandLine);
        }
      }          
    }
    catch(Exception e) 
    {
      InstallationLog.error(e.getMessage());
      InstallationLog.debug(e);
    }

    return exec;
  }

  public static String getValue(String handle, String key,
                                 String val,
                                 boolean is64)
  {
    StringBuffer command = new StringBuffer();

    command.append("reg query ");

    // Handle and key are joined inside one pair of quotes, so the handle must end with a
    // backslash, as HKLM does.
    command.append("\""); // can have spaces in it
    command.append(handle);
    command.append(key);
    command.append("\"");

    if(val!=null)
    {
      command.append(" /v ");
      command.append(val);
    }

    // Appending /reg:64 makes reg query read the 64-bit registry view.
    if (is64 == true)
    {
      command.append(" ");
      command.append(REG64SUFFIX);
    }

    Executor exec = runCommand(command.toString(), true);

    if (exec == null)
    {
      return null; 
    }

    String output = exec.getOutput();
    if(output  == null) 
    { 
      return null;
    }
    
    String[] lines = output.split("\n"); 
    
    for (String line : lines)
    { 
      String s = line.trim();

      int iKey = s.indexOf(REG_SZ);
      if (iKey!= -1)
      {
        // At most three fields are kept so a value containing spaces survives: "Path    REG_SZ
        // C:\Program Files\App" splits into Path, REG_SZ and C:\Program Files\App, and the third
        // is returned; null results when no REG_SZ line has a third field.
        String[] fields = s.split("\\s+", 3);
        if (fields.length>2)
        {
          return fields[2];
        }
      }
    }
    return null;
  }

  public static void usage(String err)
  {
    System.out.println(err);
    System.out.println("Usage -k Key [-v value] [-b 64]" + "\n");
  }

  public static void main(String args[])
  {
    if (args.length <= 0)
    {
      usage("");
      System.exit(-1);
    }

    HashMap<String, String> arg_hash =
                            SwGetopt.processCommandLineArg(args, ALL_OPTS);

    if (arg_hash.get("ERROR") != null)
    {
      usage((String)arg_hash.get("ERROR"));
      System.exit(-1);
    }

    String key = (String) arg_hash.get("k");
    String value = (String) arg_hash.get("v");

    if (key == null)
    {
      usage("-k is mandatory");
      System.exit(-1);
    }


    // Without -v nothing is queried, while the certExist() result is printed whenever the checks
    // above pass.
    if (value != null)
    {
      System.out.println(RegQuery.getValue(HKLM, key, value, true));
    }

    System.out.println(PDICACertificate.certExist());
  }
}
