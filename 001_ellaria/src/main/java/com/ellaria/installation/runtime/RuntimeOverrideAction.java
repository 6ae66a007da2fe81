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
 *   Used to inject custom properties into the registry. This is used for
 *  content that is not finalized until installation is running.
 */
public class RuntimeOverrideAction extends BaseCustomAction {

    protected static final String DELIMITER = ",";

    protected String  overrideFile;
    protected String  doNotReplace;
    protected boolean replaceContents = false;
    protected boolean resetErrorState = false;

    /**
     *  This is used to indicate that the entire contents of the
     *  installation registry should be replaced.
     * @param b If true, will replace the entire contents of the datastore.
     */
    public void setReplaceContents(boolean b)
    {
        replaceContents = b;
    }

    /**
     * Answer true if the complete registry is going to be replaced.
     * @return
     */
    public boolean isReplaceContents()
    {
        return replaceContents;
    }

    /**
     *  Sets the file to be loaded into the registry.
     * @param s Name of the file to override datastore content.
     */
    public void setOverrideFile(String s)
    {
        overrideFile = s;
    }

    /**
     * Answer the name of the file that is used to override the datastore content.
     * @return
     */
    public String getOverrideFile()
    {
        return overrideFile;
    }

    /**
     *  Sets a list of properties that must not be overwritten if new
     *  values are specified.
     * @param s List of properties.
     */
    public void setDoNotReplace(String s)
    {
        doNotReplace = s;
    }

    /**
     * Answers the list of properties that must not be overwritten from the
     * values that have been set outside of this file.
     * @return Answers the list of properties that are protected from using
     * values from this file.
     */
    public String getDoNotReplace()
    {
        return doNotReplace;
    }

    public void execute()
    {
        int count = 0;

        InstallationLog.debug("Executing runtime override action");
        File f = new File(resolve(overrideFile));
        if (f.exists())
        {
        	InstallationLog.dev("Using runtime override file: " + resolve(overrideFile));
        	Properties props = new Properties();
        	if (replaceContents)
        	{
                clear();
        	}

        	//  Load up the list of properties that must not be updated.
        	Hashtable<String,String> doNotReplaceProperties = new Hashtable<String, String>();
        	if (doNotReplace != null)
        	{
        		StringTokenizer st = new StringTokenizer(doNotReplace,DELIMITER);
        		while (st.hasMoreElements())
        		{
        			doNotReplaceProperties.put(st.nextToken().trim(),"");
        		}
        	}
        	FileInputStream in = null;
        	try
        	{
        		in = new FileInputStream(f);
        		props.load(in);
        		InstallationLog.dev("Read properties: " + props);
        		Enumeration keys = props.keys();
        		while (keys.hasMoreElements())
        		{
        			count++;
        			String key = (String)keys.nextElement();
        			//  Don't override any progress bar elements.
        			if (!key.startsWith("system.progress."))
        			{
        				if (doNotReplaceProperties.get(key) == null)
        				{
        					storeValue(key,((String)props.getProperty(key)).trim());
        				}
        				else
        				{
        					//  Store without overwriting an existing value.
        					storeValue(key,((String)props.getProperty(key)).trim(),false);
        					InstallationLog.debug("RuntimeOverrideAction : do not overwrite '" + key + "'.  New value = '" + retrieveValue(key) + "'");
        				}
        			}
        		}
        	}
        	catch (Exception e)
        	{
        		abortInstallationAndLog("Failed to read override file " + f + ": " + e.getMessage());
        		InstallationLog.debug(e);
        	}
        	finally {
        		try
        		{
        			in.close();
        		}
        		catch (Exception e)
        		{}
        	}
        }
        else
        {
        	InstallationLog.dev("No " + f + " found to load");
        }
        if (resetErrorState)
        {
            storeValue("system.errorLevel", "no error");
        }

		InstallationLog.debug("Read " + count + " registry properties");
    }

    /**
     * @return Returns the resetErrorState.
     */
    public boolean isResetErrorState()
    {
        return resetErrorState;
    }

    /**
     * @param pResetErrorState The resetErrorState to set.
     */
    public void setResetErrorState(boolean pResetErrorState)
    {
        resetErrorState = pResetErrorState;
    }

}
