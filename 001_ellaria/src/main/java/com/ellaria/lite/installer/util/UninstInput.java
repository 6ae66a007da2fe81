/*
 * Collects, validates and records uninstall options as a lazily created singleton. The first
 * inst(map) call seeds verifiedUninstInputs with the defaults in IS_STORABLE_PROP. Then initialize
 * drops DEFAULT or empty inputs, rejects unknown keys, normalizes the boolean options through
 * UsrInput.checkBooleanAndCorrectCase, merges the result and writes the storable keys as sorted
 * key=value lines to the file InitState names. The no-argument inst() only returns that instance,
 * and it fails if the first call has not succeeded. main exposes the same path on the command
 * line, either creating a property file with both options TRUE or validating an existing one.
 */
package com.ellaria.lite.installer.util;

import com.ellaria.lite.installer.exp.PDIInstException;
import com.ellaria.util.FileUtils;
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
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Purpose : To handle uninstallation inputs.
 *
 */
public class UninstInput implements PDIProperties {
    /**
     * Key to represent input data not specified.
     */
    public static final String INPUT_DATA_NOT_SET = "INPUT_DATA_NOT_SET";
    /**
     * Option specification handed to SwGetopt.processCommandLineArg; main reads only the A
     * (action) and f (property file) entries from the parsed result.
     */
    public static final String ALL_OPTS = "A:c:s:a:d:u:g:l:S:p:f;";
    public static final String ACT_VALIDATE_PROP_FILE = "validate";
    public static final String ACT_CREATE_PROP_FILE = "create";
    /**
     * Keys that are accepted from input and written to the output file, each mapped to its
     * default; INPUT_DATA_NOT_SET marks a key with no value yet and is written as an empty value.
     */
    private static final HashMap<String, String> IS_STORABLE_PROP = new HashMap<String,String>();
    private static UninstInput instance = null;
    /**
     * Working copy of the options: seeded from IS_STORABLE_PROP by the constructor, then
     * overwritten by the validated input in initialize.
     */
    private HashMap<String, String> verifiedUninstInputs = new HashMap<String,String>();
    public static String action = "";

    static
    {
        IS_STORABLE_PROP.put("pdi.uninstall.force", INPUT_DATA_NOT_SET);
        IS_STORABLE_PROP.put("reboot.ifrequired", INPUT_DATA_NOT_SET);
    }

    private UninstInput()
    {
        setDefaultValues();
    }

    private void setDefaultValues()
    {
        for ( Entry<String, String> entry : IS_STORABLE_PROP.entrySet())
            verifiedUninstInputs.put(entry.getKey() , entry.getValue());
    }

    /** Checks the user input pdiInstallInputs for unknown property and
     * default input. Updates the input. */
    private void checkDefAndUnknownProperties(HashMap<String, String> pdiInstallInputs
                                              ) throws PDIInstException
    {
        // Null input is tolerated here, although initialize already replaces null with an empty
        // map before calling.
        if ( pdiInstallInputs == null)
            return;
        ArrayList<String> defaultList = new ArrayList<String>();
        for ( Entry<String, String> entry : pdiInstallInputs.entrySet())
        {
            String propKey = entry.getKey();
            // Keys beginning with system. pass this check even though they are not storable; they
            // are kept in verifiedUninstInputs, but writeUninstProperties skips them.
            if ( !IS_STORABLE_PROP.containsKey(propKey) && !propKey.startsWith("system."))
                throw new PDIInstException(1,
                                            "Unknown property in the input="+propKey );
            String val = entry.getValue();
            // DEFAULT in any case, or an empty string, means use the default. Such keys are
            // collected and removed after the loop, so the map is not changed while its entry set
            // is being iterated. checkUserInputValidity then sees them as absent.
            if ("DEFAULT".equalsIgnoreCase(val) ||
                    "".equals(val) )
            {
                defaultList.add(propKey);
                LogUtil.log(3, "Default specified for property="+propKey);
            }
        }
        for ( String key :defaultList)
            pdiInstallInputs.remove(key);
    }

    /**
     * Verifies and sets all the uninstallation inputs which can be stored.<br>
     * The verified inputs can be retrieved from klass level verifiedUninstInputs member.
     * @param pdiInstallInputs
     * @throws java.io.IOException IOException thrown in case of file manipulations.
     * @throws com.ellaria.lite.installer.exp.PDIInstException Any problem during verification process.
     */
    private void initialize(HashMap<String, String> pdiInstallInputs) throws IOException, PDIInstException
    {
        // Order matters: defaults are stripped before validation so that checkUserInputValidity
        // can substitute FALSE for them, and only validated values are merged over the seeded
        // defaults before the file is written.
        if ( pdiInstallInputs == null) pdiInstallInputs = new HashMap<String, String>();
        checkDefAndUnknownProperties(pdiInstallInputs);
        checkUserInputValidity(pdiInstallInputs);
        for ( Entry<String, String> entry : pdiInstallInputs.entrySet())
            verifiedUninstInputs.put(entry.getKey() , entry.getValue());
        // Ensures InitState's logs directory exists before the uninstall property file is written.
        FileUtils.createDirectory(InitState.getLogsDir());
        writeUninstProperties(InitState.getOutputUninstPropFile());
    }

    /** Creates and initializes the instance from the given inputs on first call.
     * Inputs not given take default values.
     */
    public static synchronized UninstInput inst(HashMap<String, String> pdiInstallInputs) throws PDIInstException, IOException
    {
        // Initialization runs on a temporary object, and instance is assigned only after it
        // succeeds, so a failed call leaves instance null and a later call retries. Once instance
        // is set, later calls ignore their argument and return it.
        if ( instance == null) {
            UninstInput tempInstance = new UninstInput();
            tempInstance.initialize(pdiInstallInputs);
            instance = tempInstance;
        }
        return instance;
    }

    public static synchronized UninstInput inst() throws PDIInstException
    {
        // Requires an earlier successful inst(map) call; otherwise the stack is logged to debug
        // and error code 27 is thrown.
        if ( instance == null) {
            PDIInstException ex = new PDIInstException(27, "Improper initialization. Class UninstInput should be instantiated.");
            LogUtil.logToDebug("Exception="+ex+", Stack="+LogUtil.stackTraceToString(ex));
            throw ex;
        }
        return instance;
    }

    public void checkUserInputValidity(HashMap<String, String> pdiInstallInputs) throws PDIInstException
    {
        LogUtil.log(6, "Validating user input.");
        // The value is corrected in place in pdiInstallInputs: an absent value, including one
        // removed as DEFAULT, becomes FALSE, " true" is stored as TRUE, and "no" throws.
        String uninstForce = pdiInstallInputs.get("pdi.uninstall.force");
        UsrInput.checkBooleanAndCorrectCase("pdi.uninstall.force", uninstForce,
                           UsrInput.FALSE, pdiInstallInputs);

        // reboot.ifrequired is checked only when GenUtil.os() returns 1; otherwise its input
        // passes through unchecked, or it keeps INPUT_DATA_NOT_SET if none was given.
        if ( GenUtil.os() ==  1) {
            String rebootIfRequired = pdiInstallInputs.get("reboot.ifrequired");
            UsrInput.checkBooleanAndCorrectCase("reboot.ifrequired", rebootIfRequired,
                            UsrInput.FALSE, pdiInstallInputs);
        }
        LogUtil.log(6, "Validating user input succeeded.");
    }

    /**
     * Dump uninstallation properties to an output file.
     * @throws java.io.IOException
     */
    public void writeUninstProperties(String aFile) throws IOException
    {
        try(BufferedWriter snlInstWriter = new BufferedWriter(
           new OutputStreamWriter(new FileOutputStream(aFile), "utf-8"))) {
          {
              // The TreeMap copy orders the lines by key, so pdi.uninstall.force is always written
              // before reboot.ifrequired.
              Map<String, String> sorted = new TreeMap<String, String>(verifiedUninstInputs);
              for ( Entry<String, String> entry : sorted.entrySet()) {
                  String propKey = entry.getKey();
                  String val = entry.getValue();
                  // Only storable keys are written, which drops any system. keys accepted from the
                  // input.
                  if ( IS_STORABLE_PROP.get(propKey) == null)
                      continue;
                  // Unset placeholders are written as empty values, e.g. reboot.ifrequired= when
                  // it was neither given nor checked.
                  if ( INPUT_DATA_NOT_SET.equals(val) )
                      val = "";
                  if ( val == null)
                      continue;
                  // Each File.separator is written twice. Where the separator is a backslash, this
                  // keeps it intact when the file is read back with java.util.Properties, which
                  // treats a single backslash as an escape.
                  if ( GenUtil.os() == 1)
                      val = val.replace(File.separator, (File.separator+File.separator));
                  String line = "";
                  // Keys ending in .encrypted are written as commented-out lines with a leading #.
                  if ( propKey.endsWith(".encrypted"))
                      line = "#"+propKey+"="+val+"\n";
                  else
                      line = propKey+"="+val+"\n";
                  snlInstWriter.write(line);
              }
          }
        }
    }

    public static void usage(String err)
    {
        // Prints the error if one is given, then the two supported forms, and exits with status 1
        // in every case.
        if ( err != null && !"".equals(err))
            System.out.println(err);
        System.out.println("Usage:\n");
        System.out.println("    -A create -f propertyFile\n");
        System.out.println("    -A validate -f propertyFile\n");
        System.exit(1);
    }

    public static void main(String args[])
    {
        HashMap<String,String> argHash = SwGetopt.processCommandLineArg(args, UninstInput.ALL_OPTS);
        if (argHash.get("ERROR") != null)
          usage( argHash.get("ERROR"));


        String action = argHash.get("A");
        String propertyFile = argHash.get("f");
        try {
            if (action == null || "".equals(action) ||
                propertyFile == null || "".equals(propertyFile ))
              usage("Missing command line options");

            ConsoleListener cc = new ConsoleListener();

            // create fixes both options to TRUE; the singleton writes InitState's output uninstall
            // file during initialization, and the same lines then go to propertyFile.
            if ( ACT_CREATE_PROP_FILE.equalsIgnoreCase(action)){
                HashMap<String, String> pdiInstallInputs = new HashMap<String,String>();
                pdiInstallInputs.put("pdi.uninstall.force", "TRUE");
                pdiInstallInputs.put("reboot.ifrequired", "TRUE");
                UninstInput.inst(pdiInstallInputs);
                UninstInput.inst().writeUninstProperties(propertyFile);
            }
            else if ( ACT_VALIDATE_PROP_FILE.equalsIgnoreCase(action)){
                // validate runs the file's properties through the same checks as inst(map);
                // success only means no exception was thrown, though initialize still writes
                // InitState's output file.
                Properties p = new Properties();
                p.load(new FileInputStream(propertyFile));
                HashMap<String,String> pdiInstallInputs = new HashMap<String,String>();
                for ( Enumeration elements = p.keys();elements.hasMoreElements();){
                    String key = (String)elements.nextElement();
                    pdiInstallInputs.put(key, p.getProperty(key));
                }
                UninstInput.inst(pdiInstallInputs);
            }
            else {
                // An unknown action exits with -1, unlike the status 1 used by usage and the
                // exception handlers.
                System.out.println("Unknown command.");
                System.exit(-1);
            }
            System.out.println("Command executed successfully.");
        }
        catch(IOException ex)
        {
           ex.printStackTrace();
           System.exit(1);
        } catch(PDIInstException e) {
           e.printStackTrace();
           System.exit(1);
        }
    }
}
