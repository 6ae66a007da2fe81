/*
 * Finds and instantiates the implementation named for a service interface in a META-INF/services
 * resource, which is read through the shared resource service.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.ResourceServiceFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ServiceLoader {

    public static Object loadService(Class serviceClass){
        ResourceService resourceService = ResourceServiceFactory.getResourceService();

        try{
            InputStream in = resourceService.getResourceAsStream("META-INF/services/" +
                                                                 serviceClass.getCanonicalName());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // Only the first line is read. It must hold a class name that has a no-argument
            // constructor, and the class is loaded through the thread's context class loader.
            return Thread.currentThread().getContextClassLoader().loadClass(reader.readLine()).newInstance();
        } catch (Exception e) {
            // Any failure is logged and falls through to return null, so callers must check the
            // result.
            SwLogger.severe("Exception caught in loadService" + serviceClass.getCanonicalName(), e);
        }
        return null;
    }
}
