/*
 * Collects, validates and stores the uninstall options as name=value lines. A single instance is
 * built from an input map: unknown keys are rejected, entries given as DEFAULT or empty are
 * dropped, every storable key starts at the INPUT_DATA_NOT_SET marker, and the remaining inputs
 * are checked and copied over before the result is written to the file InitState names. Later code
 * fetches that instance through the no-argument inst(), which throws unless the map-taking inst()
 * ran first. main offers two actions: create writes a file with both options set to TRUE, and
 * validate loads a properties file and runs it through the same checks.
 */
package com.ellaria.lite.installer.util;

import com.ellaria.lite.installer.exp.PDIInstException;
import com.ellaria.util.GenUtil;
import com.ellaria.util.LogUtil;
import com.ellaria.util.SwGetopt;
import com.ellaria.util.listener.ConsoleListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class UninstInput implements PDIProperties
{
  public static final String ACT_CREATE_PROP_FILE = "create";
  public static final String ACT_VALIDATE_PROP_FILE = "validate";

  public static final String ALL_OPTS = "A:c:s:a:d:u:g:l:S:p:f;";
  public static final String INPUT_DATA_NOT_SET = "INPUT_DATA_NOT_SET";
  
  /**
   * Serves both as the whitelist of accepted input keys and as the set of keys written out; each
   * key maps to the default placed in verifiedUninstInputs before inputs are applied.
   */
  private static final HashMap<String, String> IS_STORABLE_PROP =
                                            new HashMap<String, String>();

  private static UninstInput instance = null;
  /**
   * Holds the defaults overlaid by the validated inputs; writeUninstProperties reads only from
   * this map.
   */
  private HashMap<String, String> verifiedUninstInputs = 
                                  new HashMap<String, String>();

  public static String action = "";

  static
  {
    IS_STORABLE_PROP.put(PDI_UNINSTALL_FORCE, INPUT_DATA_NOT_SET);
    IS_STORABLE_PROP.put(REBOOT_IF_REQUIRED, INPUT_DATA_NOT_SET);
  }

  /**
   * Puts every storable key in with the INPUT_DATA_NOT_SET marker, so a key that was omitted or
   * given as DEFAULT still appears in the output, with an empty value.
   */
  private void setDefaultValues()
  {
    Set<String> snlKeySet = IS_STORABLE_PROP.keySet();

    Iterator<String> snlItr = (Iterator<String>) snlKeySet.iterator();

    while (snlItr.hasNext())
    {
      String propKey = (String) snlItr.next();

      String val = (String) IS_STORABLE_PROP.get(propKey);

      verifiedUninstInputs.put(propKey, val);
    }
  }

  private void checkDefAndUnknownProperties(
                                         HashMap<String, String> pdiInstallInputs)
                                         throws PDIInstException

  {
    if (pdiInstallInputs == null)
    {
      return;
    }

    Set<String> snlKeySet = pdiInstallInputs.keySet();

    Iterator<String> snlItr = (Iterator<String>) snlKeySet.iterator();

    ArrayList<String> defaultList = new ArrayList<String>();

    while (snlItr.hasNext())
    {
      String propKey = (String) snlItr.next();

//      Allow system property to be set
      if (!IS_STORABLE_PROP.containsKey(propKey) &&
          !propKey.startsWith("system."))
      {
        // Keys starting with "system." get past this check but are never written, because
        // writeUninstProperties skips keys absent from IS_STORABLE_PROP.
        throw new PDIInstException(
                       1, 
                      "Unknown property in the input=" + propKey);
      }
      String val = pdiInstallInputs.get(propKey);

      if (
          "DEFAULT".equalsIgnoreCase(val) ||
          "".equals(val)
         )
      {
        // DEFAULT is matched case-insensitively; keys are gathered here and removed after the
        // loop, since removing them from the map mid-iteration would make the live key iterator
        // fail.
        defaultList.add(propKey);

        LogUtil.log(3, "Default specified for property=" + propKey);
      }
    }

    for (int i = 0;i < defaultList.size();i++)
    {
      pdiInstallInputs.remove(defaultList.get(i));
    }
  }

  private UninstInput(HashMap<String, String> pdiInstallInputs)
                                           throws IOException, PDIInstException
  {
    if (pdiInstallInputs == null)
    {
      pdiInstallInputs = new HashMap<String, String>();
    }

    // Unknown keys throw before defaults or the file are touched, and DEFAULT entries are removed
    // before validation so they are not checked and keep their marker; e.g.
    // PDI_UNINSTALL_FORCE=default plus system.x=1 leaves only system.x in the map.
    checkDefAndUnknownProperties(pdiInstallInputs);

    //Set the default values
    setDefaultValues();

    //Now check the input values; it will return with exception if the values
    //are not valid.
    checkUserInputValidity(pdiInstallInputs);

    Set<String> snlKeySet = pdiInstallInputs.keySet();

    Iterator<String> snlItr = (Iterator<String>) snlKeySet.iterator();

    //Update the defaults with the values from the input
    while (snlItr.hasNext())
    {
      String propKey = (String) snlItr.next();

      String val = (String) pdiInstallInputs.get(propKey);

      verifiedUninstInputs.put(propKey, val);
    }

    // Each successful construction writes the output file, so the first inst(map) call has this
    // side effect; later calls ignore their map.
    writeUninstProperties(InitState.getOutputUninstPropFile());
  }

  public static boolean isInstPresent()
  {
    return (instance != null);
  }

  public static UninstInput inst(HashMap<String, String> pdiInstallInputs) throws
                                                    PDIInstException,
                                                    IOException
  {
    if (instance == null)
    {
      instance = new UninstInput(pdiInstallInputs);
    }

    return instance;
  }

  public static UninstInput inst() throws PDIInstException
  {
    if (instance == null)
    {
      PDIInstException ex = 
                  new PDIInstException(27,
                      "Improper initialization. Class UninstInput should be instantiated.");

      LogUtil.logToDebug("Exception=" + ex + ", Stack=" +
                              LogUtil.stackTraceToString(ex));

      throw ex;
    }

    return instance;
  }

  public void checkUserInputValidity(HashMap<String, String> pdiInstallInputs)
      throws PDIInstException
  {
    LogUtil.log(6, "Validating user input.");

    String uninstForce = pdiInstallInputs.get(PDI_UNINSTALL_FORCE);
    UsrInput.checkBooleanAndCorrectCase(PDI_UNINSTALL_FORCE, uninstForce, "FALSE",
                               pdiInstallInputs);

      // The reboot option is checked only when GenUtil.os() returns 1; otherwise its input value
      // is copied unchecked.
      if (GenUtil.os() == 1)
      {
        String rebootIfRequired = pdiInstallInputs.get(REBOOT_IF_REQUIRED);
        UsrInput.checkBooleanAndCorrectCase(REBOOT_IF_REQUIRED, rebootIfRequired, "FALSE",
                                   pdiInstallInputs);

      }

    LogUtil.log(6, "Validating user input succeeded.");
  }

  public void writeUninstProperties(String aFile) throws IOException
  {
    BufferedWriter snlInstWriter = null;

    try
    {
      snlInstWriter =
          new BufferedWriter(new OutputStreamWriter(new FileOutputStream(aFile),
                                                    "utf-8"));

      Map<String, String> sorted = new TreeMap<String, String>(verifiedUninstInputs);

      Set snlKeySet = sorted.keySet();

      Iterator snlItr = snlKeySet.iterator();

      while (snlItr.hasNext())
      {
        String propKey = (String) snlItr.next();

        String val = (String) verifiedUninstInputs.get(propKey);

        if (IS_STORABLE_PROP.get(propKey) == null)
        {
          continue;
        }

        // An unset marker becomes an empty value, so the line reads "key=" instead of being
        // dropped; only a null value is skipped.
        if (INPUT_DATA_NOT_SET.equals(val))
        {
          val = "";
        }

        if (val == null)
        {
          //Don't write the property values that are not set.

          continue;
        }

        if (GenUtil.os() == 1)
        {
          val.replace(File.separator, File.separator + File.separator);
        }

        String line = "";

        // Keys ending in ".encrypted" are written behind "#", which Properties readers treat as a
        // comment line.
        if (propKey.endsWith(".encrypted"))
        {
          line = "#" + propKey + "=" + val + "\n";
        }
        else
        {
          line = propKey + "=" + val + "\n";
        }

        snlInstWriter.write(line);
      }
    }
    finally
    {
      // Closes the writer even when a write fails, and the IOException still propagates.
      if (snlInstWriter != null)
      {
        snlInstWriter.close();
      }
    }
  }

  public static void usage(String err)
  {
    if (err != null && !"".equals(err))
    {
      System.out.println(err);
    }

    System.out.println("Usage:\n");
    System.out.println("    -A " + ACT_CREATE_PROP_FILE + " -f propertyFile\n");
    System.out.println("    -A " + ACT_VALIDATE_PROP_FILE + " -f propertyFile\n");

    // Always ends the process with status 1, so the callers in main rely on it never returning.
    System.exit(1);
  }

  public static void main(String[] args)
  {
    HashMap<String, String> argHash =
                             SwGetopt.processCommandLineArg(args, ALL_OPTS);

    if (argHash.get("ERROR") != null)
    {
      usage((String)argHash.get("ERROR"));
    }

    String action = (String) argHash.get("A");
    String propertyFile = (String) argHash.get("f");

    try
    {
      if (action == null ||
          "".equals(action) ||
          propertyFile == null ||
          "".equals(propertyFile)
         )
      {
        usage("Missing command line options");
      }

      new ConsoleListener();

      if (ACT_CREATE_PROP_FILE.equalsIgnoreCase(action))
      {
        HashMap<String, String> pdiInstallInputs = 
                                new HashMap<String, String>();

        pdiInstallInputs.put(PDI_UNINSTALL_FORCE, "TRUE");
        pdiInstallInputs.put(REBOOT_IF_REQUIRED, "TRUE");
        
        // Building the instance already writes InitState's output file; the next line writes the
        // same values again to the -f path.
        inst(pdiInstallInputs);

        inst().writeUninstProperties(propertyFile);
      }
      else if (ACT_VALIDATE_PROP_FILE.equalsIgnoreCase(action))
      {
        Properties p = new Properties();

        p.load(new FileInputStream(propertyFile));

        HashMap<String, String> pdiInstallInputs = 
                               new HashMap<String, String>();

        Enumeration<Object> elements = p.keys();

        while (elements.hasMoreElements())
        {
          String key = (String) elements.nextElement();

          pdiInstallInputs.put(key, p.getProperty(key));
        }

        // Validation goes through the constructor: an unknown key or an invalid value throws
        // PDIInstException, which is printed below before exiting with status 1.
        inst(pdiInstallInputs);
      }
      else
      {
        System.out.println("Unknown command.");

        System.exit( -1);
      }

      System.out.println("Command executed successfully.");
    }
    catch (IOException ex)
    {
      ex.printStackTrace();

      System.exit(1);
    }
    catch (PDIInstException e)
    {
      e.printStackTrace();

      System.exit(1);
    }
  }
}
