/*
 * Defines a one-method callback type that lambdas can implement.
 */
package com.ellaria.lite.installer.event;

public interface GeneralListener {

    /**
     * With no arguments or result, implementations hold any state they need.
     */
    void performAction();

}
