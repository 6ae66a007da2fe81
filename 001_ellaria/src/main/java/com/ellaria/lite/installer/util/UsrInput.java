/*
 * Validates installation inputs and records them, as a lazily created singleton, in a registry
 * file and an output property file. Construction runs in a fixed order. Unknown keys are rejected
 * and DEFAULT or empty values dropped. Defaults from IS_STORABLE_PROP are seeded. The base and
 * application install locations are resolved against any existing installation, and the
 * application location is checked for files in use. The merged values are then written out and the
 * UninstInput singleton is created with no inputs. The static checkBooleanAndCorrectCase is the
 * boolean normalizer UninstInput relies on, and main offers create and validate commands over a
 * property file.
 */
package com.ellaria.lite.installer.util;

import com.ellaria.lite.installer.event.InstallListenerIfc;
import com.ellaria.lite.installer.event.PDIConsoleListener;
import com.ellaria.lite.installer.exp.PDIInstException;
import com.ellaria.util.FileUtils;
import com.ellaria.util.GenUtil;
import com.ellaria.util.LogUtil;
import com.ellaria.util.SwGetopt;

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

/**
 * Purpose : To handle user inputs.
 *
 * IS_STORABLE_PROP are properties which are stored in the property file.<br>
*/
public final class UsrInput implements PDIProperties {
    /**
     * Key to represent input data not specified.
     */
    public static final String INPUT_DATA_NOT_SET = "INPUT_DATA_NOT_SET";
    public static final String ALL_OPTS = "A:c:s:a:d:u:g:l:S:p:f;";
    public static final String ACT_VALIDATE_PROP_FILE = "validate";
    public static final String ACT_CREATE_PROP_FILE = "create";
    public static final String INST_LOC = INSTALL_LOC;
    public static final String APP_INST_LOC = APPL_INSTALL_LOC;

    /**
     * TRUE and FALSE strings are used for the checkboolean  method.
     */
    public static final String TRUE = "TRUE";
    public static final String FALSE = "FALSE";

    /**
     * Keys accepted in user input and written to the output property file, mapped to their
     * defaults; the install location default is read from InitState when the class loads.
     */
    private static final HashMap<String, String> IS_STORABLE_PROP = new HashMap<>();
    private static UsrInput instance = null;
    private HashMap<String, String> verifiedUsrInputs = new HashMap<>();
    /**
     * May be null; it is used only to report the in-use check.
     */
    private InstallListenerIfc listener = null;

    static
    {
        IS_STORABLE_PROP.put("welcomePanel.description.uniqueChoice", INPUT_DATA_NOT_SET);
        IS_STORABLE_PROP.put("pdi.installLocation", InitState.getDefaultInstallLoc());
    }

    /**
     * Check if an input is either "TRUE" or "FALSE" (ignoring case) and
     * store the value in correct case in aInputHash.
     * If the value is neither TRUE nor FALSE an exception is thrown.
     *
     * If a null/empty input is passed then the default value is considered
     * as the value; without a default value an exception is thrown.
     *
     * @param aTrueFalse Input to be checked.
     * @param aDefaultVal Default value.
     * @param aInputHash Input properties hash.
     * @return True if the property value is true.
     */
    public static boolean checkBooleanAndCorrectCase(String propertyKey, String aTrueFalse,
                                String aDefaultVal, HashMap<String, String> aInputHash)
                throws PDIInstException
    {
        boolean ret = false;
        // Input is trimmed first, so " false " is accepted and stored as FALSE, and
        // whitespace-only input counts as absent.
        if ( aTrueFalse != null)
            aTrueFalse = aTrueFalse.trim();
        if ( aTrueFalse == null || "".equals(aTrueFalse) )
        {
            // With no input and no default the call fails; any default other than TRUE, in any
            // case, is stored as FALSE.
            if ( aDefaultVal == null)
                throw new PDIInstException(1,
                               "Value of "+propertyKey
                               +" should be set to either  "+UsrInput.TRUE
                               +" or " +UsrInput.FALSE+", Input value="+aTrueFalse);
            if ( TRUE.equalsIgnoreCase(aDefaultVal)) {
                aInputHash.put(propertyKey , TRUE);
                ret = true;
            }
            else {
                aInputHash.put(propertyKey , FALSE);
                ret = false;
            }

        }
        else {
            // The returned boolean always matches the value just stored under propertyKey in
            // aInputHash.
            if ( TRUE.equalsIgnoreCase(aTrueFalse)) {
                aInputHash.put(propertyKey , TRUE);
                ret = true;
            }
            else if ( FALSE.equalsIgnoreCase(aTrueFalse)) {
                aInputHash.put(propertyKey , FALSE);
                ret = false;
            }
            else {
                throw new PDIInstException(1,
                               "Value of "+propertyKey
                               +" should be set to either  "+UsrInput.TRUE
                               +" or " +UsrInput.FALSE+", Input value="+aTrueFalse);
            }
        }
        return ret ;
    }

    private void setDefaultValues()
    {
        Set<String> snlKeySet = IS_STORABLE_PROP.keySet();
        Iterator<String> snlItr = snlKeySet.iterator();
        for( ; snlItr.hasNext();){
            String propKey = snlItr.next();
            String val = IS_STORABLE_PROP.get(propKey);
            verifiedUsrInputs.put(propKey, val);
        }
        // APP_INST_LOC is seeded as unset. setAppInstLocation always puts it into the inputs, so
        // the constructor's merge overwrites it.
        verifiedUsrInputs.put(APP_INST_LOC, INPUT_DATA_NOT_SET);
    }

    /** Checks the user input aPdiInstallInputs for unknown property and
     * default property. Removes the default properties from aPdiInstallInputs.
     * @param aPdiInstallInputs
     * @throws com.ellaria.lite.installer.exp.PDIInstException
     */
    private void checkDefAndUnknownProperties(HashMap<String, String> aPdiInstallInputs
                                             ) throws PDIInstException
    {
        // Unlike UninstInput, no key prefix is exempt here, and aPdiInstallInputs must be
        // non-null; any key outside IS_STORABLE_PROP aborts with code 1.
        Set<String> snlKeySet = aPdiInstallInputs.keySet();
        Iterator<String> snlItr = snlKeySet.iterator();
        ArrayList<String> defaultList = new ArrayList<String>();
        for( ; snlItr.hasNext();){
            String propKey = snlItr.next();
            if ( !IS_STORABLE_PROP.containsKey(propKey) )
                throw new PDIInstException(1,
                                            "Unknown property in the input="+propKey );
            String val = aPdiInstallInputs.get(propKey);
            // DEFAULT or empty values are collected and removed after the loop, so they fall back
            // to the seeded defaults instead of overriding them.
            if ("DEFAULT".equalsIgnoreCase(val) ||
                "".equals(val) )
            {
                defaultList.add(propKey);
                LogUtil.log(3, "Default specified for property="+propKey);
            }
        }
        for ( int i=0; i<defaultList.size();i++)
            aPdiInstallInputs.remove(defaultList.get(i));
    }

    /**
     * Constructor
     * Sets all the instance variables to default value, then verifies and
     * stores the installation inputs.
     * @param aPdiInstallInputs Inputs to the installation
     * @param aListener Listener.
     * @throws java.io.IOException IOException thrown in case of file manipulations.
     * @throws com.ellaria.lite.installer.exp.PDIInstException Any problem during verification process.
     */
    private UsrInput(HashMap<String, String> aPdiInstallInputs, InstallListenerIfc aListener) throws IOException, PDIInstException
    {
        listener = aListener;
        // Defaults are stripped before setAppInstLocation runs, so an install location given as
        // DEFAULT or left empty is resolved there as unset.
        checkDefAndUnknownProperties(aPdiInstallInputs);
        setDefaultValues();
        // checkUserInputValidity adds the resolved install and application locations to
        // aPdiInstallInputs, so the merge below stores them.
        checkUserInputValidity(aPdiInstallInputs);
        Set<String> snlKeySet = aPdiInstallInputs.keySet();
        Iterator<String> snlItr = snlKeySet.iterator();
        for( ; snlItr.hasNext();){
            String propKey = snlItr.next();
            String val = aPdiInstallInputs.get(propKey);
            verifiedUsrInputs.put(propKey, val);
        }
        // Both outputs come from verifiedUsrInputs: the registry receives the whole map along with
        // the INPUT_DATA_NOT_SET marker, while the property file keeps only storable keys.
        writeRegistryFile(verifiedUsrInputs);
        writeSnlInstallationProperties(InitState.getOutputPropFile());
        // Also initializes UninstInput with no inputs, so the boolean options it validates take
        // FALSE and its output file is written; if UninstInput already exists, the existing
        // instance is returned unchanged.
        UninstInput.inst(new HashMap<String, String>());
    }

    /**
     * Writes registry.dat.
     * @param aVerifiedUsrInputs
     * @throws IOException
     * @throws PDIInstException
     */
    public static void writeRegistryFile(HashMap<String, String> aVerifiedUsrInputs) throws IOException, PDIInstException{
        LogUtil.log(3, "Updating registry.dat");
        RegistryFile regFile = RegistryFile.instance();
        regFile.setValues(aVerifiedUsrInputs, UsrInput.INPUT_DATA_NOT_SET);
        regFile.write();
    }

    /**
     * Check if the instance is setup.
     */
    public static boolean isInstPresent()
    {
        if ( instance != null)
            return true;
        return false;
    }

    public static UsrInput inst(HashMap<String, String> aPdiInstallInputs, InstallListenerIfc aListener) throws PDIInstException, IOException
    {
        // The constructor performs all validation and file writing. instance is assigned only
        // after the constructor returns, so a failure leaves it null, and later calls return the
        // existing instance and ignore both arguments.
        if ( instance == null) {
            instance = new UsrInput(aPdiInstallInputs, aListener);
        }
        return instance;
    }

    public static UsrInput inst() throws PDIInstException
    {
        // Requires an earlier successful inst(map, listener) call; otherwise the stack is logged
        // to debug and code 27 is thrown.
        if ( instance == null) {
            PDIInstException ex = new PDIInstException(27, "Improper initialization. Class UsrInput should be instantiated.");
            LogUtil.logToDebug("Exception="+ex+", Stack="+LogUtil.stackTraceToString(ex));
            throw ex;
        }
        return instance;
    }

    /**
     * Sets the value of the key to the value (propertyKey , propertyValue) pair in
     * verifiedUsrInputs HashMap.
     * Assumes that the propertyKey and propertyValue are properly validated.
     * @param propertyKey
     * @param propertyValue
     */
    public void setVal(String propertyKey, String propertyValue)
    {
        // Stores the value without validation. It reaches the property file only if
        // writeSnlInstallationProperties runs afterwards, and only for storable keys.
        verifiedUsrInputs.put(propertyKey, propertyValue);
    }

    /**
     * If the key is null returns null else returns the value.
     * @param propertyKey
     * @return value
     */
    public String getVal(String propertyKey)
    {
        // A null key returns null without a lookup; an unknown key also yields null.
        if ( propertyKey == null)
            return null;
        return verifiedUsrInputs.get(propertyKey);
    }

    public static String validateLenAndContent(String propKey, String value,
        int maxLen, int minLen, String aTypNm )
            throws PDIInstException
    {
        // The null and empty check runs before trimming, so whitespace-only input passes it and is
        // then measured as length 0 against minLen.
        if ( value == null || value.length() == 0)
            throw new PDIInstException(1,
                                       "Value of "+aTypNm+" not specified");
        else {
            value = value.trim();
            // Equal bounds demand an exact length and use their own message, e.g. minLen=maxLen=4
            // with "ab" reports exactly 4. Otherwise the bounds are inclusive: minLen=2 and
            // maxLen=5 accept " abc ", which is returned trimmed as "abc".
            if ( maxLen  == minLen && value.length()!=minLen)
                throw new PDIInstException(1,
                                           "Length of "+aTypNm+" should be exactly "+minLen+ " characters long.");
            if ( value.length() < minLen)
                throw new PDIInstException(1,
                                           "Length of "+aTypNm+" should be atleast "+minLen+ " characters long.");
            if ( value.length() > maxLen)
                throw new PDIInstException(1,
                                           "Length of "+aTypNm+" cannot exceed "+maxLen+ " characters long.");
        }
        return value;
    }

    /**
     * Perform Directory File In Use Check
     * @param a_appInstLoc Application installation location.
     * @throws java.io.IOException
     */
    public static void performDirInUseCheck(String a_appInstLoc) throws IOException {
        // Throws an IOException when FileUtils reports the location in use; otherwise it returns
        // without effect.
        if ( FileUtils.checkIfFileInUse(a_appInstLoc) ) {
            throw new IOException("Directory="+a_appInstLoc+" is in use by some process."+
                                  " Please ensure there are no running processes.");
        }
    }

    public void performDirInUseCheck(HashMap<String, String> aPdiInstallInputs
                                    ) throws PDIInstException, IOException
    {
        // Reads APP_INST_LOC, so setAppInstLocation must already have run on the same map; the
        // listener, when present, is told about the check before it runs.
        String appInstLoc = aPdiInstallInputs.get(APP_INST_LOC);
        if( listener != null)
            listener.evtSetDescription("Checking if files are in use.");
        performDirInUseCheck(appInstLoc);
    }

    /**
     * Determines the base install location (pdi.installLocation) and the
     * application install location.
     * <br>If an installation already exists, its location is used and a
     * differing pdi.installLocation is rejected; otherwise an unset
     * location falls back to the default install location.
    */
    public String setAppInstLocation(HashMap<String, String> aPdiInstallInputs
                                    ) throws PDIInstException, IOException
    {
        String locationRoot = aPdiInstallInputs.get(INST_LOC);

        // An existing installation fixes the root: its parent directory is the only root accepted.
        String installedApplLocation = InitState.instance().getInstalledApplicationLocation();

        if ( installedApplLocation != null)
        {
            File instLocFile = new File(installedApplLocation);
            String instLocInReg = instLocFile.getParent();
            // A missing or empty root adopts the installed parent. A given root is compared
            // ignoring case when GenUtil.os() returns 1 and exactly otherwise, and a mismatch
            // throws code 2.
            if ( locationRoot == null || "".equals(locationRoot) )
                locationRoot = instLocInReg;
            else if ( GenUtil.os() == 1) {
                if ( !instLocInReg.equalsIgnoreCase(locationRoot) )
                    throw new PDIInstException(2,
                            "PDI is installed in location="+instLocInReg+
                            "\nProperty="+INST_LOC+" is set to="+locationRoot+
                            "\nIt should either not be set or should be set to correct value." );
            }
            else if ( !instLocInReg.equals(locationRoot) )
            {
                throw new PDIInstException(2,
                                           "PDI is installed in location="+instLocInReg+
                                           "\nProperty="+INST_LOC+" is set to="+locationRoot+
                                           "\nIt should either not be set or should be set to correct value." );
            }
        }
        else
        {
            // With no existing installation, an unset root falls back to InitState's default
            // location, while a given root is taken as is.
            if ( locationRoot == null || "".equals(locationRoot))
            {
                locationRoot = InitState.getDefaultInstallLoc();
                LogUtil.log(6,"Setting "+INST_LOC+" to "+locationRoot);
            }
        }
        // The application location is the root, the separator and a fixed folder name, e.g. root
        // /opt/pdi gives /opt/pdi/ followed by that folder. Both values are written back into the
        // inputs for the constructor's merge.
        String appInstLoc = locationRoot+File.separator+"Swift Token Client";
        aPdiInstallInputs.put(INST_LOC , locationRoot);
        LogUtil.log(6,"Setting "+INST_LOC+" to "+locationRoot);
        aPdiInstallInputs.put(APP_INST_LOC , appInstLoc);
        LogUtil.log(6,"Setting "+APP_INST_LOC+" to "+appInstLoc);
        return appInstLoc;
    }

    public void checkUserInputValidity(HashMap<String, String> aPdiInstallInputs) throws PDIInstException, IOException
    {
        LogUtil.log(6, "Validating user input.");
        // The location must be resolved before the in-use check, which reads APP_INST_LOC from the
        // same map.
        setAppInstLocation(aPdiInstallInputs);
        performDirInUseCheck(aPdiInstallInputs);
        LogUtil.log(6, "Validating user input succeeded.");
    }

    /**
     * Dump installation properties to an output file.
     * @param aFile
     * @throws java.io.IOException
     */
    public void writeSnlInstallationProperties(String aFile) throws IOException
    {
        BufferedWriter snlInstWriter = null;
        try {
            snlInstWriter = new BufferedWriter(
               new OutputStreamWriter(new FileOutputStream(aFile), "utf-8"));
            {
                // Keys are iterated in sorted order from the TreeMap copy and values are read from
                // verifiedUsrInputs, so the lines come out ordered by key.
                Map<String, String> sorted = new TreeMap<>(verifiedUsrInputs);
                Set<String> snlKeySet = sorted.keySet();
                Iterator<String> snlItr = snlKeySet.iterator();
                for( ; snlItr.hasNext();){
                    String propKey = snlItr.next();
                    String val = verifiedUsrInputs.get(propKey);
                    // Keys added through setVal or setDefaultValues are written only if they are
                    // among IS_STORABLE_PROP.
                    if ( IS_STORABLE_PROP.get(propKey) == null)
                        continue;
                    // Unset placeholders become empty values, e.g.
                    // welcomePanel.description.uniqueChoice= when no choice was given.
                    if ( INPUT_DATA_NOT_SET.equals(val) )
                        val = "";
                    if ( val == null)
                        continue;
                    // Separators are doubled as in the uninstall writer; where the separator is a
                    // backslash, Properties.load reads each pair back as one.
                    if ( GenUtil.os() == 1)
                        val = val.replace(File.separator, (File.separator+File.separator));

                    String line = "";
                    // Keys ending in .encrypted are emitted as # comment lines.
                    if ( propKey.endsWith(".encrypted"))
                        line = "#"+propKey+"="+val+"\n";
                    else
                        line = propKey+"="+val+"\n";
                    snlInstWriter.write(line);
                }
            }
        }
        finally {
            // The stream is closed in finally, so it is released even when a write fails; if
            // opening fails, the writer stays null and nothing is closed.
            if ( snlInstWriter != null)
                snlInstWriter.close();
        }
    }

    public static void usage(String err)
    {
        // Prints the error if one is given, then the usage forms, and always exits with status 1.
        if ( err != null && !"".equals(err))
            System.out.println(err);
        System.out.println("Usage:\n");
        System.out.println("    -A create -f propertyFile\n");
        System.out.println("    -A validate -f propertyFile\n");
        System.exit(1);
    }

    public static void main(String args[])
    {
        HashMap<String,String> argHash = SwGetopt.processCommandLineArg(args, UsrInput.ALL_OPTS);
        if (argHash.get("ERROR") != null)
          usage( argHash.get("ERROR"));


        String action = argHash.get("A");
        String propertyFile = argHash.get("f");
        try {
            if (action == null || "".equals(action) ||
                propertyFile == null || "".equals(propertyFile ))
              usage("Missing command line options");

            PDIConsoleListener cc = new PDIConsoleListener();

            // create starts from empty inputs, so every value is a default or derived from
            // InitState. The constructor already writes the registry and InitState's output file,
            // and the same content then goes to propertyFile.
            if ( ACT_CREATE_PROP_FILE.equalsIgnoreCase(action)){
                HashMap<String, String> snlInstallInputs = new HashMap<>();
                UsrInput.inst(snlInstallInputs, cc);
                UsrInput.inst().writeSnlInstallationProperties(propertyFile);
            }
            else if ( ACT_VALIDATE_PROP_FILE.equalsIgnoreCase(action)){
                // validate feeds the file's properties through the full constructor, so it also
                // resolves the locations, runs the in-use check and writes the registry and output
                // files.
                Properties p = new Properties();
                p.load(new FileInputStream(propertyFile));
                HashMap<String,String> snlInstallInputs = new HashMap<>();
                for ( Enumeration elements = p.keys();elements.hasMoreElements();){
                    String key = (String)elements.nextElement();
                    snlInstallInputs.put(key, p.getProperty(key));
                }
                UsrInput.inst(snlInstallInputs, cc);
            }
            else {
                // An unknown action exits with -1; usage and the exception handlers exit with 1.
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
