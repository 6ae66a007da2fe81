/*
 * Wraps the CA certificate check as a single non-blocking system test. runTests stores the result
 * of PDICACertificate.certExist in mCertExist, and getActual and isSuccessful report that stored
 * flag, so they give "Not Installed" and false until runTests has run. The recommended and detail
 * texts are looked up through InitState.dataRegistry message keys, and the setters ignore their
 * arguments.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.lite.installer.util.PDICACertificate;

import java.util.Properties;

public class CACertTest implements Test {

    /**
     * Only runTests changes this flag.
     */
    private boolean mCertExist = false;

    public void setProperties(final Properties pProperties) {
    }

    public int numberOfTests() {
        return 1;
    }

    public void setCustomAction(final CustomAction pAction) {
    }

    public String getDisplayName(final int pI) {
        return "SWIFT CA Certificates";
    }

    public void setDisplayName(final int pI, final String pDisplayName) {
    }

    public String getRecommended(final int pI) {
        return InitState.dataRegistry.resolveApplicationMessage("testCACert.recommended");
    }

    public void setRecommended(final int pI, final String pRecommended) {
    }

    public String getActual(final int pI) {
        String ret = "Not Installed";
        if (mCertExist) {
            ret = "Installed";
        }
        return ret;
    }

    public void setActual(final int pI, final String pActual) {
    }

    /**
     * Each call queries PDICACertificate again, so a repeated run reflects the current state
     * rather than an earlier result.
     */
    public void runTests() {
        mCertExist = PDICACertificate.certExist();

    }

    public boolean isSuccessful(final int pI) {
        return mCertExist;
    }

    public void setSuccessful(final int pI, final boolean pYes) {
    }

    public boolean isBlocking(final int pI) {
        return false;
    }

    public void setBlocking(final int pI, final boolean pYes) {
    }

    public String getDetails(final int pI) {
        return InitState.dataRegistry.resolveApplicationMessage("testCACert.description");
    }

    public void setDetails(final int pI, final String pDetails) {
    }

}
