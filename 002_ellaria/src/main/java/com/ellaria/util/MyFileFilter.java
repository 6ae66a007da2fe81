/*
 * Accepts a file name only when it starts with the prefix given at construction, matching case
 * exactly and ignoring the directory.
 */
package com.ellaria.util;

import java.io.File;
import java.io.FilenameFilter;

public class MyFileFilter implements FilenameFilter {
    private String  filter = null;

    public MyFileFilter(String f){
        filter = f;
    }

    @Override
    public boolean accept(File dir, String name){
        if(name.startsWith(filter))
            return true;
        else
            return false;
    }
}
