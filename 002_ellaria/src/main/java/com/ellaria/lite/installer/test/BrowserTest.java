package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.systemtest.Test;

import java.util.Properties;

/**
 * Non-blocking Internet Explorer check based on two registry values. The setters are empty.
 */
public class BrowserTest implements Test {
    private String mActual;
    private String mActualSvc;
    public static final String UNKNOWN = "Unknown"; // NOI18N

    /**
     * Set a collection of installer properties in the class.
     *
     * @param pP The Java properties.
     */
    public void setProperties(final Properties pP) {
    }

    /**
     * Get the number of tests that this class performs.
     *
     * @return the number of tests.
     */
    public int numberOfTests() {
        return 1;
    }

    /**
     * Set the custom action.
     *
     * @param pAction the custom action.
     */
    public void setCustomAction(final CustomAction pAction) {
    }

    /**
     * Run the test and store the success or failure as well as information about the test.
     */

    public void runTests() {
        final RegistryService rs = RegistryServiceFactory.getInstance().getRegistryService();
        // Both values are read from the same key. A missing value becomes UNKNOWN, so after
        // runTests neither field is null.
        mActual = rs.getStringValue(1, "SOFTWARE\\Microsoft\\Internet Explorer", "Version"); // NOI18n
        if (mActual == null) {
            mActual = UNKNOWN;
        }
        mActualSvc = rs.getStringValue(1, "SOFTWARE\\Microsoft\\Internet Explorer", "svcVersion"); // NOI18n
        if (mActualSvc == null) {
            mActualSvc = UNKNOWN;
        }

        InstallationLog.info("mActual = " + mActual + ", mActualSvc = " + mActualSvc);
    }

    /**
     * Return the actual value that we got for running the test.
     *
     * @param pI The number of the test.
     * @return The actual value.
     */
    public String getActual(final int pI) {
        // svcVersion is displayed only when it starts with "10." or "11."; otherwise the plain
        // Version value is shown.
        if (mActualSvc != null) {
            if ((mActualSvc.startsWith("10.")) || (mActualSvc.startsWith("11."))) {
                return mActualSvc;
            }
        }
        return mActual;
    }

    /**
     * Get information about a test. Mainly the details that the user might want to know in case the test failed.
     *
     * @param pI The number of the test.
     * @return The information about the test.
     */
    public String getDetails(final int pI) {
        // The details text names 11.0, but isSuccessful also accepts a Version starting with
        // "10.".
        return "Only Internet Explorer 11.0 supported."; // no need to localize
    }

    /**
     * Return the name of the test i.e. what the test tests.
     *
     * @param pI The number of the test.
     * @return The name of the test.
     */
    public String getDisplayName(final int pI) {
        return "Internet Explorer";
    }

    /**
     * Return the recommended value associated with a test.
     *
     * @param pI The number of the test.
     * @return The recommended value.
     */
    public String getRecommended(final int pI) {
        return "11.0";
    }

    /**
     * Check to see if a test is a blocking test.
     *
     * @param pI The number of the test.
     * @return True if it is.
     */
    public boolean isBlocking(final int pI) {
        return false;
    }

    /**
     * Check to see if a test passed.
     *
     * @param pI The number of the test.
     * @return True if the test passed.
     */
    public boolean isSuccessful(final int pI) {
        // After runTests this is the only branch taken. Example: Version "9.11" with svcVersion
        // "11.0" passes, and UNKNOWN in both fails.
        if ((mActual != null) && (mActualSvc != null)) {
            return ((mActual.startsWith("10.")) || (mActualSvc.startsWith("11."))); // NOI18N
        } else if (mActual != null) {
            return (mActual.startsWith("7.0") || mActual.startsWith("8.0") || mActual.startsWith("9.")); // NOI18N
        } else {
            return false;
        }
    }

    public void setActual(final int pI, final String pActual) {
    }

    public void setBlocking(final int pI, final boolean pValue) {
    }

    public void setDetails(final int pI, final String pDetails) {
    }

    public void setDisplayName(final int pI, final String pDisplayName) {
    }

    public void setRecommended(final int pI, final String pRecommended) {
    }

    public void setSuccessful(final int pI, final boolean pValue) {
    }
}
