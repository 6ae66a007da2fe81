package com.ellaria.installation.savepoint;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
  This class is for creating a savepoint of the current application.<br>
  It will create a zip with all essential files needed to revert the application.

 @exclude
 */

public class CreateSavePointAction extends ConfigFileDrivenAction
{
  /**
    Sections listing the files to be excluded when creating the savepoint.
    */
  private String[] excludesSections;

  /**
    Sections listing the files to be included into the backup.
    */
  private String[] includesSections;

  /**
    Sections listing the commands to be run BEFORE the savepoint is created.
    */
  private String[] commandsSections;

  /**
    The name of the backup file.
    */
  private String backupFile;

  public void execute()
  {
    super.execute();
    boolean errorStatus = false;
    CreateSavePointImpl impl = new CreateSavePointImpl();

    storeValue("savePoint.file", resolve(getBackupFile()).replaceAll("\\\\", "/"));
    errorStatus = runCommands();
    if (errorStatus)
    {
      LinkedList<String> excludes = new LinkedList<String>();
      LinkedList<String> includes = new LinkedList<String>();

      String tmp[] = retrieveFileLines(excludesSections);
      for (int i = 0; i < tmp.length; i++)
      {
        excludes.add(tmp[i].replaceAll("\\\\", "/"));
      }
      excludes.add (retrieveValue("savePoint.file"));

      tmp = retrieveFileLines(includesSections);
      for (int i = 0; i < tmp.length; i++)
      {
        includes.add(tmp[i].replaceAll("\\\\", "/"));
      }
      try
      {
        impl.createSavePoint(retrieveValue("savePoint.file"), excludes, includes);

        // If we're not leaving this savepoint behind for recovery
        // then we'll delete it on exit.
        if (!isValueTrue("savePoint.leaveFile"))
          new File(retrieveValue("savePoint.file")).deleteOnExit();
      }
      catch (IOException e)
      {
        InstallationLog.error(e.getMessage());
        SwLogger.severe(e.getMessage(), e);
        storeValue("system.errorLevel", "error");
        storeValue("system.errorAction", "abort");
        storeValue("system.errorMessage", "A fatal error occurred when saving the application state.");
      }
    }
    else // Just assume the error was logged.
    {
      storeValue("system.errorLevel", "error");
      storeValue("system.errorAction", "abort");
      storeValue("system.errorMessage", "A fatal error occurred when saving the application state.");
    }
  }

  /**
   * Returns the sections whose contents are expected from the config file.
   *
   * @return The list of sections to be retrieved
   */
  protected List<String> getSections()
  {
    List<String> sections = new ArrayList<String>();

    if (excludesSections != null && excludesSections.length > 0)
    {
      for (String p : excludesSections)
      {
        sections.add(p.trim());
      }
    }

    if (includesSections != null && includesSections.length > 0)
    {
      for (String p : includesSections)
      {
        sections.add(p.trim());
      }
    }

    if (commandsSections != null && commandsSections.length > 0)
    {
      for (String p : commandsSections)
      {
        sections.add(p.trim());
      }
    }
    return sections;
  }

  public boolean isCancelable()
  {
    return false;
  }

  public void setBackupFile(String file)
  {
    backupFile = file;
  }

  public String getBackupFile()
  {
    return backupFile;
  }

  /**
    Set the list of 'sections' which contain file paths to be included in the
    installation back-up.

    @param sections A comma-separated list of section names whose contents list
           the paths of files to be included in the installation back-up.
    */
  public void setIncludesSections(String sections)
  {
    String[] tmp = sections.split(",");
    includesSections = new String[tmp.length * 2];

    for (int k = 0; k < tmp.length; k++)
    {
      includesSections[k * 2] = resolve(tmp[k]).trim() + "-common";
      includesSections[(k * 2) + 1] = resolve(tmp[k]).trim() + "-" + getPlatformName();
    }

    for (String p : includesSections)
    {
      SwLogger.finest("INCLUDES_SECTIONS : " + p);
    }
  }

  /**
    Return the list of 'sections' which contain file paths to be included in the
    installation back-up.

    @return The section names whose contents list the paths of files to be
            included in the installation back-up.
    */
  public String[] getIncludesSections()
  {
    return includesSections.clone();
  }

  public void setExcludesSections(String sections)
  {
    String[] tmp = sections.split(",");
    excludesSections = new String[tmp.length * 2];

    for (int k = 0; k < tmp.length; k++)
    {
      excludesSections[k * 2] = resolve(tmp[k]).trim() + "-common";
      excludesSections[(k * 2) + 1] = resolve(tmp[k]).trim() + "-" + getPlatformName();
    }

    for (String p : excludesSections)
    {
      SwLogger.finest("EXCLUDES_SECTIONS : " + p);
    }
  }
  /**
    Return the list of 'sections' which contain file paths to be excluded from
    the installation back-up.

    @return The section names whose contents list the paths of files to be
            excluded from the installation back-up.
    */
  public String[] getExcludesSections()
  {
    return excludesSections.clone();
  }

  /**
  *
  * @param sections A comma-separated list of section names containing the commands to be run.
  */
  public void setCommandsSections(String sections)
  {
    String[] tmp = sections.split(",");
    commandsSections = new String[tmp.length * 2];

    for (int k = 0; k < tmp.length; k++)
    {
      commandsSections[k * 2] = resolve(tmp[k]).trim() + "-common";
      commandsSections[(k * 2) + 1] = resolve(tmp[k]).trim() + "-" + getPlatformName();
    }

    for (String p : commandsSections)
    {
      SwLogger.finest("COMMANDS_SECTIONS : " + p);
    }
  }

  /**
    Return the list of 'sections' which contain commands to be run.

    @return The section names containing commands to be run.
  */
  public String[] getCommandsSections()
  {
    return commandsSections.clone();
  }


  /**
    Runs the commands listed in the commands sections.

    @return false if a command whose errors are not ignored failed, true otherwise.
  */

  private boolean runCommands()
  {
    String[] commands = retrieveFileLines(commandsSections);

    if ((commands != null) &&
        (commands.length != 0))
    {
      for (int i = 0; i < commands.length; i ++)
      {
        boolean ignoreError = false;
        SwLogger.info("CURRENT COMMAND IS : " + commands[i]);

        String commandLine = commands[i];

        try
        {
          if (commandLine.startsWith("!"))
          {
            commandLine = commandLine.substring(1);
            ignoreError = true;
          }

          if (commandLine.startsWith("*"))
          {
            commandLine = commandLine.substring(1);
          }
          else if (!FileUtilities.isAbsolute(resolve(commandLine)))
          {
            // Relative paths are resolved against the install location.
            commandLine = retrieveValue("application.installLocation") + File.separator + commandLine;
          }

          InstallationLog.info("Running: " + commandLine);

          SimpleCommand c = new SimpleCommand(commandLine);
          Executor e = new Executor(c);
          if (e.execute())
          {
            if ((ignoreError) ||
                (e.getExitCode() == 0))
            {
              InstallationLog.debug(e.getOutput());
            }
            else
            {
              InstallationLog.error(e.getErrorMessage());
              return false;
            }
          }
          else if (!ignoreError)
          {
            InstallationLog.error(e.getErrorMessage());
            return false;
          }
        }
        catch (Exception e)
        {
          InstallationLog.error("Error running: " + commandLine);
          InstallationLog.error(e);
        }
      }

      return true;
    }
    else
      return true;
  }
}
