/*
 * Gives lazy single-instance access to a name/value file located by InitState.getRegistryFile().
 * If the file is missing on first access, an empty one is created so the constructor has a file to
 * load.
 */
package com.ellaria.lite.installer.util;

import com.ellaria.util.FileUtils;
import com.ellaria.util.NameValueFile;

import java.io.IOException;

public final class RegistryFile extends NameValueFile {

    /* Singleton */
    private static RegistryFile instance = null;
    
    
    private RegistryFile(String file) throws IOException {
        super();
        init(file, EQUALS_DELIM, false, true);
    }

    public static RegistryFile instance() throws IOException {        
        if (instance == null) {
            String file = InitState.getRegistryFile();    
            
            if (!FileUtils.fileExists(file)) {
                String[] contents = new String[0]; // empty registry file
                FileUtils.createAsciiFile(file, contents);
            }
            
            // Later calls return this same object without checking the path or the file again.
            instance = new RegistryFile(file);
        }
        return instance;
    }
}
