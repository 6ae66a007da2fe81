/*
 * Controls Windows NT services through JNI methods backed by libwin_services, which the class
 * loads once when it is first initialised.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.services.ServicesService;

/**
 * Implementation of the service used to manage NT services.
 */
public class ServicesServiceImpl implements ServicesService {


    // STATIC ----------------------------------------------------


    static {
        // This must run before any native method is called. The library is loaded through the
        // resource service rather than by System.loadLibrary directly.
        ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");
    }


    // CONSTRUCTORS ----------------------------------------------------


    /**
     * Constructor.
     */
    protected ServicesServiceImpl() {
    }


    // NATIVE METHODS ----------------------------------------------------


    public native int start(String serviceName);


    public native int stop(String serviceName);


    public native int getStatus(String serviceName);


    public native boolean isStarted(String serviceName);


    public native int isExists(String serviceName);


    public native int setACL(String serviceName, String acl);


    public native int removeService(String serviceName);


    /**
     * Takes the service name, the display name, the executable path, and the account and password
     * the service runs under. The int result is the native library's status code.
     */
    public native int createService(String serviceName, String displayName, String binaryPath, String account,
    		String password);


    public native int setStartUpMode(String serviceName, int startUpMode);


}
