/*
 * Creates Windows shortcut files and reports shell folder locations through JNI methods in
 * libwin_services, the same library that ServicesServiceImpl loads. The Java overloads only fill
 * in defaults and then hand off to the one eight-argument native CreateShortcut, so every shortcut
 * is built by that call.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.services.ShortCutService;

/**
 * Implementation of the service used to manage Shortcuts.
 *
 */
public class ShortCutServiceImpl implements ShortCutService {

    // STATIC ----------------------------------------------------


    static {
        ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");
    }


    // CONSTRUCTORS ----------------------------------------------------


    /**
     * Constructor.
     */
    protected ShortCutServiceImpl() {
    }


    // METHODS ----------------------------------------------------


    // CreateShortcut(link file content, link file name, link description, parameters, icon file, icon index, administrator privileges)
    public int CreateShortcut(String szflSrc, String szLink, String szTooltip, String Arg, String iconFile, int indexIcon) {
        // No working directory is passed (null), and administrator privileges are off.
        return (CreateShortcut(szflSrc, szLink, szTooltip, Arg, null, iconFile, indexIcon, false));
    }


    public int CreateShortcut(String szflSrc, String szLink, String szTooltip, String Arg, String workingDir, String iconFile, int indexIcon) {
        // Keeps the caller's working directory but always turns administrator privileges off.
        return (CreateShortcut(szflSrc, szLink, szTooltip, Arg, workingDir, iconFile, indexIcon, false));
    }


    public int CreateShortcut(String szflSrc, String szLink, String szTooltip, String Arg, String iconFile, int indexIcon,
    		boolean AdminPriv) {
        // Passes the caller's privilege flag while leaving the working directory null.
        return (CreateShortcut(szflSrc, szLink, szTooltip, Arg, null, iconFile, indexIcon, AdminPriv));
    }


    // NATIVE METHODS ---------------------------------------------------


    public native int CreateShortcut(String szflSrc, String szLink, String szTooltip, String Arg, String workingDir, String iconFile, int indexIcon,
    		boolean AdminPriv);


    /**
     * The all-users getters return folders shared by every account on the machine.
     */
    public native String getAllUserStartMenuFolder();


    public native String getAllUserStartupMenuFolder();


    public native String getDesktopFolder();


    public native String getAllUsersDesktopFolder();


    /**
     * These two and getDesktopFolder return the current user's own folders.
     */
    public native String getStartMenuFolder();


    public native String getStartupMenuFolder();


}
