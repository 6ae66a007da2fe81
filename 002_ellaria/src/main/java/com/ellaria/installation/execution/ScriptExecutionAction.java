package com.ellaria.installation.execution;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.util.ScriptUtilities;

public class ScriptExecutionAction extends ConfigFileDrivenAction {

    private String logMessage;
    
    private String user;

    private boolean writeRegistryFile = true;

    /**
     * Runs the action - note that this action is present to allow developers
     * to execute commands or scripts in the context of a BaseCustomAction. This action
     * does not make any presumptions about the immediate step or context - just runs the
     * file lines line by line
     *
     */
    @Override
    public void execute() {
        super.execute();
        String scripts[] = retrieveFileLines();
        InstallationLog.debug(this.getClass().getName() + " has " + scripts.length + " lines to execute ## (automatic registry flush is " + writeRegistryFile + ")");
        if (!ScriptUtilities.runCommands(scripts, getUser(), this, writeRegistryFile, false)) {
            InstallationLog.error("Failed executing one or more scripts");
        }
    }
    
    public String getLogMessage() {
        return logMessage;
    }
    
    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
    
    public String getUser() {
        return retrieveValue(user, user);
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean getWriteRegistryFile() {
        return writeRegistryFile;
    }

    public void setWriteRegistryFile(String writeRegistryFile) {
        //defaults to true; only the value "false" (in any case) turns it off
        if ("false".equals(writeRegistryFile.toLowerCase())){
            this.writeRegistryFile = false;
        }
    }
    
}
