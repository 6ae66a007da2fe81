package com.ellaria.installation.base;

/**
 * Conditions are used to allow custom actions to be executed conditionally.
 */
public interface CustomCondition extends InstallationComponent {

    /**
     * The criteria that must be met to indicate that this condition has
     * passed.
     * 
     * @return <code>true</code> if this condition has been met, otherwise <code>false</code>
     */
    boolean evaluateCondition();
}
