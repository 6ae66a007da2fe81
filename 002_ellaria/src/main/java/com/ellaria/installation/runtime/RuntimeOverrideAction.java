package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Allows reading of an auxiliary properties file and use the contents to override the
 * existing installation properties.
 */
public class RuntimeOverrideAction extends BaseCustomAction
{
  protected String overrideFile;
  protected String doNotReplace;
  protected boolean replaceContents = false;
  protected boolean resetErrorState = false;


  /**
   * Constant String for the DELIMITER.
   */
  protected static final String DELIMITER = ",";

  /**
   * Method to replace the current properties with the contents in the override file.
   * The current installation properties are cleared before the
   * variables stored in the override file are read.
   *
   * @param replace This is a boolean switch to indicate if the current properties
   * should be replaced.
   */
  public void setReplaceContents(boolean replace)
  {
    this.replaceContents = replace;
  }

  /**
   * Method to retrieve the replaceContents property
   *
   * @return A value indicating if the current install properties
   * are replaced with the property settings in the override file.
   */
  public boolean isReplaceContents()
  {
    return this.replaceContents;
  }

  /**
   * Method to set the path of the overrideFile.
   *
   * @param file This is the path of the runtime override file.
   */
  public void setOverrideFile(String file)
  {
    this.overrideFile = file;
  }

  /**
   * Method to retrieve the overrideFile property.
   *
   * @return The path of the override file.
   */
  public String getOverrideFile()
  {
    return this.overrideFile;
  }

  /**
   * Method to set the doNotReplace property.  This should be set
   * to a comma-separated list of installation variables that should not be
   * overwritten.
   *
   * @param keys This is a list of keys that should not be updated.
   */
  public void setDoNotReplace(String keys)
  {
    this.doNotReplace = keys;
  }

  /**
   * Method to retrieve a list of keys that are NOT to be updated.
   *
   * @return The list of the properties that should not be updated.
   */
  public String getDoNotReplace()
  {
    return this.doNotReplace;
  }


  /**
   * Main method for this class which will do the work.
   *
   * Values are read from the override file and stored as installation properties.
   */
  public void execute()
  {
    int count = 0;
    InstallationLog.debug("Executing runtime override action");

    File file = new File(resolve(overrideFile));
    if (file.exists())
    {
      InstallationLog.dev("Using runtime override file: " + resolve(overrideFile));
      Properties props = new Properties();
      if (replaceContents)
        clear();

      // create the doNotReplace hashtable
      Hashtable<String, String> doNotReplaceProperties = new Hashtable<String, String>();

      if (doNotReplace != null)
      {
        StringTokenizer st = new StringTokenizer(doNotReplace, DELIMITER);
        while (st.hasMoreElements())
        {
          doNotReplaceProperties.put(st.nextToken().trim(), "");
        }
      }

      FileInputStream in = null;
      try
      {
        in = new FileInputStream(file);

        props.load(in);
        InstallationLog.dev("Read properties: " + props);

        Enumeration keys = props.keys();
        while(keys.hasMoreElements())
        {
          count++;
          String key = (String) keys.nextElement();
          // don't overwrite progress properties
          if (!key.startsWith("system.progress."))
          {
            if (doNotReplaceProperties.get(key) == null)
              storeValue(key, props.getProperty(key).trim());
            else
            {
              storeValue(key, props.getProperty(key).trim(), false);
              InstallationLog.debug("RuntimeOverrideAction : do not overwrite '" + key +
                  "'.  New value = '" + retrieveValue(key) + "'");
            }
          }
        }
      }
      catch (Exception e)
      {
        abortInstallationAndLog("Failed to read override file " + file + ": " + e.getMessage());
        InstallationLog.debug(e);
      }
      finally
      {
        try
        {
          in.close();
        }
        catch (Exception e1)
        {
          //  Blank catch block
        }
      }
    }
    else
    {
      InstallationLog.dev("No " + file + " found to load");
    }

    if (this.resetErrorState)
    {
      this.storeValue("system.errorLevel", "no error");
    }

    InstallationLog.debug("Read " + count + " registry properties");

  }


  /**
   * Method to retrieve the value of resetErrorState.
   *
   * @return This is true if the errorLevel is reset to
   * the value "no error".
   */
  public boolean isResetErrorState()
  {
    return this.resetErrorState;
  }

  /**
   * Method to reset the error state for the system.errorLevel.
   * This will create (or overwrite if present) the system.errorLevel
   * variable.
   *
   * @param reset This will reset the value of system.errorLevel
   * to "no error".
   */
  public void setResetErrorState(boolean reset)
  {
    this.resetErrorState = reset;
  }

}
