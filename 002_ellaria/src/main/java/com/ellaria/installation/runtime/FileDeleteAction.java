package com.ellaria.installation.runtime;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.DeleteUtilities;

/**
 * Deletes the files listed in the config file sections, using the
 * retrieveFileLines() mechanism of ConfigFileDrivenAction.
 */
public class FileDeleteAction extends ConfigFileDrivenAction {
    
    public void execute()
    {
        super.execute();        
        if (InstallationLog.logLevel() != -1) {
        	String[] lines = retrieveFileLines();
        	for (int i = 0 ; i < lines.length ; i ++)
        		SwLogger.info("%%%% File delete line: " + lines[i]);
        }
        DeleteUtilities.processFiles(retrieveFileLines(), this);
    }
}
