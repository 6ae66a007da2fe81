package com.ellaria.installation.base;

/**
 * Factory for obtaining the DataRegistry.
 */
public class DataRegistryFactory {

    /** The one and only DataRegistry instance. */
    private static DataRegistry instance = new DefaultDataRegistry();

    /**
     * Obtain the instance of the <code>DataRegistry</code> currently in
     * use.
     *
     * @return the <code>DataRegistry</code> instance.
     */
    public static DataRegistry getDataRegistry() {
        return instance;
    }
}
