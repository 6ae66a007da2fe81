/*
 * Finds the highest-sorting Java Plug-in version in the Windows registry and reports whether its
 * UseNewJavaPlugin DWORD is nonzero. runTests scans the 32-bit registry view and, on 64-bit
 * Windows, the 64-bit view too; both scans write into the same two flags, which are only ever set
 * to true, so a hit in either view counts. getActual and isSuccessful just read those flags, so
 * they reflect a scan only after runTests has run. It reports one test that is never blocking, and
 * its setters and setProperties do nothing.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.lite.installer.util.WindowsUtil;

import java.util.Properties;

public class NextGenerationJavaPluginTest implements Test{

    private static final String JAVA_REGISTRY_PATH = "SOFTWARE\\JavaSoft\\Java Plug-in";

    private boolean enabled = false;
    private boolean javaInstalled = false;

    /**
     * Keeps the subkey that sorts last by String.compareTo, which compares character by character:
     * for {"1.6.0", "1.8.0_91", "1.8.0_202"} it picks "1.8.0_91", since '9' beats '2'. Returns
     * null when there are no subkeys and "" when every subkey name is empty; in both cases neither
     * flag changes.
     */
    private String getLatestJavaPlugin(RegistryService service,String pluginEntry,RegistryService.Mode pMode) {
        service.setMode(pMode);
        String[] keys = service.getSubkeys(1, pluginEntry);
        if (keys == null || keys.length == 0) {
            InstallationLog.info("Java is not installed.");
            return null;
        }

        String current = "";
        for (String key : keys) {
            if (current.compareTo(key) < 0) {
                current = key;
        }
    }

        // Reached only when every subkey name is empty, since any non-empty key compares above the
        // starting "".
        if (current.length() <= 0) {
            InstallationLog.info("No java is installed.");
            return current;
        }

        InstallationLog.info("Checking under installed Java version=" + current);
        javaInstalled = true;
        int ret = 0;

        // If reading the DWORD throws, the failure is only logged; javaInstalled is already true
        // and enabled stays as it was, so with no earlier hit the result is "Disabled".
        try {
            String regKey = pluginEntry + "\\" + current;
            ret = service.getDWORDValue(1, regKey, "UseNewJavaPlugin");

            InstallationLog.info("RegKey=" + regKey + ", contains"+ ret);
            if (ret != 0 )
                enabled = true;
        }catch (Exception e) {
            try {
                InstallationLog.info("Exception=" + e);
            }catch (Exception ex) {};
        }

        return current;
    }

    public NextGenerationJavaPluginTest(){

    }

    public int numberOfTests(){
        return 1;
    }

    public void setCustomAction(CustomAction action){

    }

    public String getDisplayName(int index){
        return "Next Generation Java Plug-In";
    }

    public void setDisplayName(int index, String displayName){

    }

    public String getRecommended(int index){
        return InitState.dataRegistry.resolveApplicationMessage("testNextGenJavaPlugin.recommended");
    }

    public void setRecommended(int index, String recommended){

    }

    /**
     * The not-installed check runs last so that it overrides both Enabled and Disabled.
     */
    public String getActual(int index){
        String ret = "Disabled";
        if (enabled) {
            ret = "Enabled";
        }

        if (javaInstalled == false) {
            ret = "Java not installed";
        }

        return ret;
    }

    public void setActual(int index, String actual){

    }

    /**
     * On 64-bit Windows the second scan can only add to the flags left by the first; the returned
     * version strings are used only for logging.
     */
    public void runTests(){
        RegistryService service = RegistryServiceFactory.getInstance().getRegistryService();
        String vers = getLatestJavaPlugin(service,JAVA_REGISTRY_PATH,RegistryService.Mode.b32_bit);
        SwLogger.fine("NextGenerationJavaPluginTest: 32 bit version " + vers + ", enabled = " + enabled + ", javaInstalled = " + javaInstalled);
        String vers64 = null;
        if (WindowsUtil.runningOnWindows64()) {
            vers64 = getLatestJavaPlugin(service,JAVA_REGISTRY_PATH,RegistryService.Mode.b64_bit);
            SwLogger.fine("NextGenerationJavaPluginTest: 64 bit version " + vers64 + ", enabled = " + enabled + ", javaInstalled = " + javaInstalled);
        }
    }

    /**
     * Passes only when a version key was found and a nonzero UseNewJavaPlugin was read in at least
     * one scanned view.
     */
    public boolean isSuccessful(int index){
        return javaInstalled && enabled;
    }

    public void setSuccessful(int index, boolean successful){

    }

    public boolean isBlocking(int index){
        return false;
    }

    public void setBlocking(int index, boolean blocking){

    }

    public java.lang.String getDetails(int index)
    {
        return InitState.dataRegistry.resolveApplicationMessage("testNextGenJavaPlugin.description");
    }

    public void setDetails(int index, String details)
    {

    }

    public void setProperties(Properties props){

    }
}
