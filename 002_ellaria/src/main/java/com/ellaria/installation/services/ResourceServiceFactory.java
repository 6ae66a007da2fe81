package com.ellaria.installation.services;

import com.ellaria.installation.services.impl.ResourceServiceImpl;

/**
 * A factory type class for creating instances
 * providing an current instance of an <code>ResourceService</code>
 * as this is not easily accessible from <code>ClassLoader</code>.
 */
public class ResourceServiceFactory {

    private static ResourceService mResourceService = new ResourceServiceImpl();

    /**
     * Retrieve the current <code>ResourceService</code>
     * in the ClassLoader.
     *
     * @return <code>ResourceService</code> current class loader.
     */
    public static ResourceService getResourceService() {
        return mResourceService;
    }
}
