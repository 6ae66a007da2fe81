/*
 * Reapplies SELinux file contexts under the installation directory on RHEL, unless an environment
 * variable set to yes switches the step off. It first runs ls -Z on the install location through
 * /bin/sh and greps the output for a configured pattern; only a match, shown by grep's zero exit
 * code, leads on. Each configured file line then becomes a recursive, verbose restorecon command
 * run through ScriptUtilities. The ignore-errors flag decides whether failures warn or abort.
 */
package com.ellaria.installation.runtime;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.ScriptUtilities;

/**
 * Restore SELinux Context
 */
public class RestoreContextAction extends ConfigFileDrivenAction
{

    public static final String SKIP_PROPERTY = "SWIFT_RESTORE_SELINUX_CONTEXT_SKIP";
         
    private boolean mIgnoreErrors = true;
    private String mInstallLocationSEConGrepPattern = "";

    public void execute()
    {
        String skipPropertyValue = System.getenv("SWIFT_RESTORE_SELINUX_CONTEXT_SKIP");
        // Only yes, in any letter case, skips; an unset variable or any other value keeps the step
        // active.
        boolean skip = "yes".equalsIgnoreCase(System.getenv("SWIFT_RESTORE_SELINUX_CONTEXT_SKIP"));

        InstallationLog.debug("The value of environment variable '" + SKIP_PROPERTY + "' is set to '" + skipPropertyValue + "' (" + skip + ").");
        if (skip == true)
        {
            InstallationLog.warning("The installer will not restore the SELinux context as per override set by environment variable '" + SKIP_PROPERTY + "'.");
        }
        else
        {            
            SwLogger.fine("Check the platform");
    
            if ("RHEL".equals(getPlatformName()) == false)
            {
                SwLogger.info("Restoring SELinux Context is only meaningful on RHEL platform. Do nothing.");
                return;
            }

            SwLogger.fine("Checking if policy has been applied on the installation directory");
            // The install location is single-quoted so spaces or quotes in the path stay one
            // argument, while the grep pattern goes in verbatim and is parsed by the shell.
            String commandLine = "/bin/sh -c "
                + "\"ls -Z -d " + shellQuote(retrieveValue("application.installLocation"))
                + " | grep " + mInstallLocationSEConGrepPattern + "\"";
    
            SimpleCommand ls = new SimpleCommand(commandLine);
            Executor executor = new Executor(ls);
            executor.setLoggingMode(true, true, true, true);
            // False means the command could not be run, as distinct from grep finding no match,
            // which the exit-code test below handles.
            if (!executor.execute())
            {
                // this is a failure
                if (mIgnoreErrors)
                {
                    InstallationLog.warning("Failed to check SELinux context");
                }
                else
                {
                    abortInstallationAndLog("Failed to check SELinux context");
                }
                return;
            }
    
            // if exit code is not zero then do nothing.
            if (executor.getExitCode() != 0)
            {
                SwLogger.info("Policy has not been applied, nothing to do");
                return;
            }    
    
            InstallationLog.debug("Restoring SELinux Context");
    
            // Base-class processing is reached only once the context check matched.
            super.execute();
    
            String[] commands = retrieveFileLines();
    
            InstallationLog.debug("Found " + commands.length + " line(s) to be executed.");
            
            for (int i = 0; i < commands.length; i++)
            {
                String line = commands[i].trim();
                // A leading ! stays in front of the built command and the rest becomes the path:
                // !/opt/app becomes !restorecon -R -v /opt/app.
                if (line.startsWith("!"))
                {
                    commands[i] = "!restorecon -R -v " + line.substring(1);
                }
                else
                {
                    commands[i] = "restorecon -R -v " + line;
                }
            }
    
            // The same mIgnoreErrors flag governs these runs; a false result is only logged as an
            // error.
            if (ScriptUtilities.runCommands(commands, null, this, false, mIgnoreErrors) == false)
            {
                InstallationLog.error("Failed executing restorecon command");
            }

            InstallationLog.debug("The SELinux Context has been restored.");
        }
    }

    /**
     * Wraps a value in single quotes so that the shell treats it as one literal word.
     */
    private static String shellQuote(String pValue)
    {
        if (pValue == null)
        {
            return "''";
        }
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'.
        return "'" + pValue.replace("'", "'\\''") + "'";
    }

    /**
     * @return indicate to ignore errors on scripts execution
     */
    public boolean getIgnoreErrors()
    {
        return mIgnoreErrors;
    }

    /**
     * @param pIgnoreErrors
     *            Determines whether to ignore errors or not.
     */
    public void setIgnoreErrors(String pIgnoreErrors)
    {
        // Only true, in any letter case, yields true; null or any other text turns error ignoring
        // off, though the field starts as true.
        mIgnoreErrors = Boolean.parseBoolean(pIgnoreErrors);
    }

    /**
     * @return Returns the pattern to extract policy installation status.
     */
    public String getInstallLocationSEConGrepPattern()
    {
        return mInstallLocationSEConGrepPattern;
    }

    /**
     * @param pInstallLocationSEConGrepPattern
     *            the pattern to set to extract policy installation status.
     */
    public void setInstallLocationSEConGrepPattern(String pInstallLocationSEConGrepPattern)
    {
        mInstallLocationSEConGrepPattern = pInstallLocationSEConGrepPattern;
    }
}
