package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.systemtest.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Single blocking privilege check. It passes only if a file can be created in the SystemRoot
 * folder. The setters are empty, so every displayed value is computed from the last runTests
 * result.
 */
public class AdministratorTest implements Test {
    private boolean mIsAdministrator;
    private final boolean mIsVista;

    public AdministratorTest() {
        final String sVersion = System.getProperty("os.version");
        // Any os.version starting with "6" counts as Vista, so "6.1" and "6.3" match too. This
        // flag only changes the wording of the details and the recommendation.
        mIsVista = sVersion != null && sVersion.startsWith("6");
    }

    public void setProperties(final Properties pP) {
    }

    public int numberOfTests() {
        return 1;
    }

    public void setCustomAction(final CustomAction pAction) {
    }

    /**
     * Run the test and store the success or failure as well as information about the test.
     */

    public void runTests() {
        // Reset first so that a failing rerun cannot keep a pass from an earlier run.
        mIsAdministrator = false;
        try {
            final String sSystemRoot = System.getenv("SystemRoot"); // NOi18n
            // With SystemRoot unset, no write is attempted and the test fails.
            if (sSystemRoot != null) {
                // Detect administrator rights.
                final File f = new File(new File(sSystemRoot), "AllianceLite.tmp");
                final FileOutputStream fos;
                try {
                    fos = new FileOutputStream(f);
                    fos.close();
                } finally {
                    // The delete runs in finally so no probe file is left behind, even when
                    // creation fails. Its result is only logged.
                    final boolean b = f.delete();
                    if (b) {
                        SwLogger.info("File deleted Successfully");
                    }
                }
                // Reached only when the file could be opened and closed without an IOException.
                // Write access to the system root is what counts as administrator rights here.
                mIsAdministrator = true;
            }
        } catch (IOException e) {
            // Access denied surfaces as FileNotFoundException, an IOException, so the flag stays
            // false.
            e.printStackTrace();
            SwLogger.info("AdministratorTest exception", e);
        }
        // Logged whatever the outcome, using the same text the result table shows.
        InstallationLog.info("Run as " + getActual(0));
    }

    /**
     * Return the actual value that we got for one of the tests.
     *
     * @param pI The number of the test.
     * @return The actual value.
     */
    public String getActual(final int pI) {
        return mIsAdministrator ? "Administrator" : "Not administrator";
    }

    /**
     * Get information about a test. Mainly the details that the user might want to know in case the test failed.
     *
     * @param pI The number of the test.
     * @return The information about the test.
     */
    public String getDetails(final int pI) {
        String sResult = "This program needs administrator privilege.";
        if (mIsVista) {
            sResult += " For Vista the program must be run as an administrator.";
        }
        return sResult;
    }

    /**
     * Return the name of the test i.e. what the test tests.
     *
     * @param pI The number of the test.
     * @return The name of the test.
     */
    public String getDisplayName(final int pI) {
        return "Privilege";
    }

    /**
     * Return the recommended value associated with a test.
     *
     * @param pI The number of the test.
     * @return The recommended value.
     */
    public String getRecommended(final int pI) {
        if (mIsVista) {
            return "Run as administrator";
        } else {
            return "Executed from an administrator user account";
        }
    }

    /**
     * The index is ignored because numberOfTests is 1. The result is always reported as blocking.
     */
    public boolean isBlocking(final int pI) {
        return true;
    }

    /**
     * Check to see if a test passed.
     *
     * @param pI The number of the test.
     * @return True if the test passed.
     */
    public boolean isSuccessful(final int pI) {
        return mIsAdministrator;
    }

    /**
     * Set the value that resulted from a test surrounding the preconditions of the program. This value will be displayed
     * to the user as the actual data in the table.
     *
     * @param pI      The number of the test.
     * @param pActual The actual value.
     */
    public void setActual(final int pI, final String pActual) {
    }

    public void setBlocking(final int pI, final boolean pValue) {
    }

    /**
     * Set a description of the test so that information can be displayed to the user.
     *
     * @param pI       The number of the test.
     * @param pDetails The details about the test.
     */
    public void setDetails(final int pI, final String pDetails) {
    }

    /**
     * Set a name for the test so that information can be displayed to the user.
     *
     * @param pI           The number of the test.
     * @param pDisplayName The name of the test.
     */
    public void setDisplayName(final int pI, final String pDisplayName) {
    }

    /**
     * Set the recommended value so that it can be displayed to the user.
     *
     * @param pI           The number of the test.
     * @param pRecommended The recommended value.
     */
    public void setRecommended(final int pI, final String pRecommended) {
    }

    /**
     * Used to indicate that the test was performed regardless of whether it was successful or not.
     *
     * @param pI   The number of the test.
     * @param pYes True if test was performed.
     */
    public void setSuccessful(final int pI, final boolean pYes) {
    }
}
