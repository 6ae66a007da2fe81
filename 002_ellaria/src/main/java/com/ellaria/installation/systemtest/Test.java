/*
 * Contract for an object that holds several indexed sub-results. SystemTestAction sets the action
 * and the shared properties first. SystemTest calls runTests once, then reads every index from 0
 * to numberOfTests()-1.
 */
package com.ellaria.installation.systemtest;

import com.ellaria.installation.base.CustomAction;

import java.util.Properties;

public interface Test {
    int numberOfTests();

    void setCustomAction(CustomAction action);

    String getDisplayName(int idx);

    void setDisplayName(int idx, String displayName);

    String getRecommended(int idx);

    void setRecommended(int idx, String recommended);

    String getActual(int idx);

    void setActual(int idx, String actual);

    void runTests();

    boolean isSuccessful(int idx);

    void setSuccessful(int idx, boolean successful);

    boolean isBlocking(int idx);

    void setBlocking(int idx, boolean blocking);

    String getDetails(int idx);

    void setDetails(int idx, String details);

    void setProperties(Properties p);
}
