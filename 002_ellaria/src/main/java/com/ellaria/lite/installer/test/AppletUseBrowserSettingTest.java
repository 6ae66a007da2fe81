/*
 * Reports, as a single non-blocking system test, whether Java's deployment.properties leaves the
 * network proxy to the browser. runTests looks first under USERPROFILE's AppData\LocalLow path and
 * then under APPDATA, and hands the first file that exists to checkFile. The outcome is kept in
 * useBrowserSetting, which getActual and isSuccessful read afterwards, so runTests must be called
 * before them. The recommended, actual and detail texts come from InitState.dataRegistry message
 * keys, and every setter ignores its arguments.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class AppletUseBrowserSettingTest implements Test {
    /**
     * Both environment values are read once, when the class is initialised; either may be null,
     * and then that location is skipped.
     */
    private static final String APPDATA = System.getenv("APPDATA"); // NOi18n
    private static final String USERPROFILE = System.getenv("USERPROFILE"); // NOi18n
    /**
     * Ends up true unless the first settings file found could be read and contains
     * deployment.proxy.type.
     */
    private boolean useBrowserSetting = false;

    public void setProperties(final Properties pProperties) {
    }

    public int numberOfTests() {
        return 1;
    }

    public void setCustomAction(final CustomAction pAction) {
    }

    public String getDisplayName(final int pI) {
        return "Java Network Proxy Settings";
    }

    public void setDisplayName(final int pI, final String pDisplayName) {
    }

    public String getRecommended(final int pI) {
        return InitState.dataRegistry.resolveApplicationMessage("testAppletBrowserSetting.recommended");
    }

    public void setRecommended(final int pI, final String pRecommended) {
    }

    public String getActual(final int pI) {
        if (useBrowserSetting) {
            return InitState.dataRegistry.resolveApplicationMessage("testAppletBrowserSetting.configured");
        } else {
            return InitState.dataRegistry.resolveApplicationMessage("testAppletBrowserSetting.notConfigured");
        }
    }

    public void setActual(final int pI, final String pActual) {
    }

    public void runTests() {
        // Look for the deployment settings under the user profile first
        if (USERPROFILE != null) {
            final File f = new File(USERPROFILE + "\\AppData\\LocalLow\\Sun\\Java\\Deployment\\deployment.properties");
            if (f.exists()) {
                checkFile(f);
                return;
            } else {
                SwLogger.info("File does not exist=" + f.getAbsolutePath());
            }
        }
        // Then under the application data folder
        if (APPDATA != null) {
            final File f = new File(APPDATA + "\\Sun\\Java\\Deployment\\deployment.properties");
            if (f.exists()) {
                checkFile(f);
                return;
            } else {
                SwLogger.info("File does not exist=" + f.getAbsolutePath());
            }
        }
        // With no settings file in either place, the browser setting is assumed and the test
        // passes.
        SwLogger.info("Applet is configured to use Browser settings(deployment.properties file does not exist)");
        useBrowserSetting = true;
    }

    /**
     * Any line containing deployment.proxy.type, wherever it sits in the line and whatever its
     * value, marks the proxy as set in Java. For example, a line deployment.proxy.type=0 still
     * makes the result false.
     */
    private void checkFile(final File pFile) {
        try {
            SwLogger.info("Checking file=" + pFile);
            String[] lines = FileUtils.readAsciiFile(pFile.getAbsolutePath());
            for (String sLine : lines) {
                final int i = sLine.indexOf("deployment.proxy.type");
                if (i >= 0) {
                    useBrowserSetting = false;
                    SwLogger.info("Java is not configured to use browser setting.");
                    return;
                }
            }
        } catch (IOException e) {
            // A read failure falls through to the assignment below, so an unreadable file is
            // treated like one without the entry.
            SwLogger.info("checkFile exception: " + e + ", path = " + pFile.getAbsolutePath() + ", e");
        }
        useBrowserSetting = true;
    }

    public boolean isSuccessful(final int pI) {
        return useBrowserSetting;
    }

    public void setSuccessful(final int pI, final boolean pYes) {
    }

    /**
     * Returns false, so a failed result is reported without being marked as blocking.
     */
    public boolean isBlocking(final int pI) {
        return false;
    }

    public void setBlocking(final int pI, final boolean pYes) {
    }

    public String getDetails(final int pI) {
        return InitState.dataRegistry.resolveApplicationMessage("testAppletBrowserSetting.description");
    }

    public void setDetails(final int pI, final String pDetails) {
    }
}
