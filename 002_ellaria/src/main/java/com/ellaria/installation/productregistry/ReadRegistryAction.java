package com.ellaria.installation.productregistry;

import com.ellaria.installation.runtime.RuntimeOverrideAction;

import java.util.Map;

/**
 * This class overrides the doNotReplace property in order to use values from the registry.
 */
public class ReadRegistryAction extends RuntimeOverrideAction
{

	public void execute()
	{
		// Read in values from the registry but use the defaults set in the file if the value doesn't exist.

		String oldDoNotReplace = doNotReplace;

		if (!replaceContents)
		{
			Map<String, String> props = getAllValues();
			for (String key : props.keySet())
			{
				if (key.startsWith("system.registry.alwaysRead.") || !isValueTrue("system.registry.alwaysRead." + key))
				{
					doNotReplace = doNotReplace + "," + key;
				}
			}
		}
		
		super.execute();
		
		doNotReplace = oldDoNotReplace;
	}

}
