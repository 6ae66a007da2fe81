/*
 * Builds the installer's value registry at start-up. It stores defaults taken from the platform
 * and environment, then lets every key of an optional properties file overwrite them, then applies
 * log settings and an architecture label. The properties path comes from a system property or an
 * environment variable. It is kept as a private value so later steps can reread the file. The
 * order matters: overrides follow defaults so they win, and logging is configured from the merged
 * values.
 */
package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

public class InitializeDataRegistryAction extends BaseCustomAction
{
    public void execute()
    {
        loadDefaults();

        String propertiesFile = System.getProperty("install.properties");
        // Because && binds tighter than ||, the environment variable is read when the system
        // property is absent, or when it is empty and the installer runs silently; an empty
        // property outside silent mode leads to no file.
        if (propertiesFile == null || propertiesFile.length() == 0 && isSilentMode())
        {
            propertiesFile = System.getenv("SWIFT_INSTALL_PROPERTIES");
        }
            
        // The literal text null is rejected like an empty path, and a path to a missing file stops
        // the installation rather than carrying on with defaults.
        if (propertiesFile != null && propertiesFile.length() > 0 && !propertiesFile.equals("null"))
        {
            File f = new File(propertiesFile);
            if (f.exists())
            {
                storePrivateValue("install.properties", f.getAbsolutePath());
            }
            else
            {
                abortInstallation("install.properties file " + f.getAbsolutePath() + " not found");
            }
        }

        // Checks the registry rather than the local variable, so the reload happens only when a
        // path was actually stored.
        if (isValueStored("install.properties"))
        {
            loadOverrides(retrieveValue("install.properties"));
        }

        // Log file and level are set after the overrides so a properties file can change them;
        // both pass through resolve first.
        if (isValueStored("installationLog.logFile"))
        {
            InstallationLog.initializeLogFile(resolve(retrieveValue("installationLog.logFile")));
        }

        if (isValueStored("installationLog.logLevel"))
        {
            InstallationLog.initializeLogLevel(resolve(retrieveValue("installationLog.logLevel")));
        }

        // Each known platform code maps to one label and any other code gives unknown; since this
        // runs after the overrides, a system.architecture key in the file is replaced here.
        if (getPlatform() == 1)
        {
            storeValue("system.architecture", "win64");
        }
        else if (getPlatform() == 2)
        {
            storeValue("system.architecture", "SunOS64");
        }
        else if (getPlatform() == 5)
        {
            storeValue("system.architecture", "RHEL");
        }
        else if (getPlatform() == 6)
        {
            storeValue("system.architecture", "RHEL32");
        }
        else if (getPlatform() == 3)
        {
            storeValue("system.architecture", "AIX64");
        }
        else
        {
            storeValue("system.architecture", "unknown");
        }

        // Runs last, so the logged values show the registry after the architecture step as well as
        // the overrides.
        if (isValueStored("install.properties"))
        {
            debugOverrides(retrieveValue("install.properties"));
        }
    }

    protected void loadDefaults()
    {
        storeValue("/", File.separator, false);

        storeValue("system.errorLevel", "no error", false);

        //store messages class name
        storeValue("system.resources.messages", "com.ellaria.installation.resources.Messages");

        if (getPlatform() == 1)
        {
            storeValue("system.directories.os", System.getenv("SystemRoot"));
            // Prefers the 32-bit common files folder when that variable is set, otherwise the
            // general one.
            String CommonProgram = (System.getenv("CommonProgramFiles(x86)")) != null ? System.getenv("CommonProgramFiles(x86)") : System.getenv("CommonProgramFiles");
            storeValue("system.directories.common", CommonProgram, false);
            
            // detect the system drive instead of assuming 'C:'
            try
            {
                String val = System.getenv("SystemDrive");
                // An unset or empty SystemDrive falls back to C:, as does any exception while
                // reading it.
                if (val != null && val.length() != 0)
                {
                    storeValue("system.drive", val);
                }
                else
                {
                    storeValue("system.drive", "C:");
                }
            }
            catch (Exception e)
            {
                // default to C:
                storeValue("system.drive", "C:");
            }
        }
        else
        {
            storeValue("system.directories.os", "/", false);
            storeValue("system.directories.common", "notexist", false);
        }

        storeValue("system.directories.lib", resolve("$D(lib)"), false);
        storeValue("system.directories.temp", resolve("$D(temp)"), false);
        storeValue("system.directories.log", resolve("$D(log)"), false);

        // User's home directory
        storeValue("system.directories.user", System.getProperty("user.home"), false);
        
   		// Two-digit year, month and day, an underscore, then 24-hour hours, minutes and seconds,
   		// taken once when defaults load.
   		SimpleDateFormat sdf = new SimpleDateFormat( "yyMMdd_HHmmss" );
		Date	now = new Date(); 
		storeValue("system.startDateTime",sdf.format(now));
    }
    
    /**
     * Copies every key of the file into the registry as written, so any default can be replaced; a
     * read failure is only logged, leaving the defaults in force and the installation running.
     */
    private void loadOverrides(String s)
    {
        // Overwrite the defaults that you just assigned with alternate values from the properties file.
        Properties p = new Properties();
        FileInputStream fin = null;
        try
        {
            fin = new FileInputStream(s);
            p.load(fin);
            Iterator i = p.keySet().iterator();
            while (i.hasNext())
            {
                String key = (String)i.next();
                String value = p.getProperty(key);
                storeValue(key, value);
            }
        }
        catch (Exception e1)
        {
            InstallationLog.warning(e1.getClass().getName() + " while trying to read install.properties file");
            InstallationLog.debug(e1);
        }
        finally
        {
            try
            {
                fin.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Reopens the file only for its key list; each logged value comes from the registry and may
     * differ from the file where a later step replaced it.
     */
    private void debugOverrides(String s)
    {
        // Log the current value of every key listed in the properties file.
        Properties p = new Properties();
        FileInputStream fin = null;
        try
        {
            fin = new FileInputStream(s);
            p.load(fin);
            Iterator i = p.keySet().iterator();
            while (i.hasNext())
            {
                String key = (String)i.next();
                InstallationLog.debug("Overriding key: " + key + " with value " + retrieveValue(key));
            }
        }
        catch (Exception e1)
        {
            InstallationLog.warning(e1.getClass().getName() + " while trying to read install.properties file");
            InstallationLog.debug(e1);
        }
        finally
        {
            try
            {
                fin.close();
            }
            catch (Exception e)
            {
            }
        }
    }
}
