/*
 * Describes a command to run: its argument list, platform, working directory, OS account, input
 * and environment.
 */
package com.ellaria.installation.executor;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ICommand {

    public int getRuntimePlatform();

    public List<String> getCommand();

    public File getWorkingDirectory();

    public String getOSAccount();
    public String[] getInput();
    public Map<String, String> getEnvironment();
}
