/*
 * Accepts file names that begin with a given prefix; on Windows both the prefix and the name are
 * upper-cased, so the match ignores case.
 */
package com.ellaria.util;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilter implements FilenameFilter {
    private String  filter = null;

    public PrefixFilter(String f){
        filter = f;
        if(System.getProperty("os.name").toLowerCase().startsWith("win")) {
            filter = filter.toUpperCase();
        }
    }

    @Override
    public boolean accept(File dir, String name){
        // This must repeat the constructor's check, or an upper-cased prefix would be compared
        // against a mixed-case name.
        if(System.getProperty("os.name").toLowerCase().startsWith("win")){
           name=name.toUpperCase();
        }
        if(name.startsWith(filter))
            return true;
        else
            return false;
    }
}
