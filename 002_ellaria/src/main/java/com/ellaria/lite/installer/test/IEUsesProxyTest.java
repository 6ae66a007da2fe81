/*
 * Reports whether a proxy is configured in Internet Settings, and passes only when none is.
 * runTests reads ProxyEnable and AutoConfigURL at registry root 3 and stores the outcome in
 * configured. getActual and isSuccessful turn that flag into a message and a result, so runTests
 * must run first.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.util.InitState;

import java.util.Properties;

public class IEUsesProxyTest implements Test
{
	private static final String PROXY_REGISTRY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
	private boolean configured = false;
	
	public int numberOfTests()
	{
		return 1;
	}
	
	public void setCustomAction(CustomAction pAction)
	{
	}
	
	public String getDisplayName(int pI)
	{
		return "Uses Proxy";
	}

	public void setDisplayName(int pI, String pDisplayName)
	{
	}

	public String getRecommended(int pI)
	{
		return InitState.dataRegistry.resolveApplicationMessage("testIEUsesProxy.recommended");
	}

	public void setRecommended(int pI, String pRecommended)
	{
	}

	public String getActual(int pI)
	{
		if (configured)
			return InitState.dataRegistry.resolveApplicationMessage("testIEUsesProxy.configured");
		return InitState.dataRegistry.resolveApplicationMessage("testIEUsesProxy.notConfigured");
	}

	public void setActual(int pI, String pActual)
	{
	}

	public void runTests()
	{
		try
		{
			RegistryService registry = RegistryServiceFactory.getInstance().getRegistryService();
			
			// A proxy counts as configured when ProxyEnable is non-zero or an AutoConfigURL value
			// exists. For example, ProxyEnable 0 with an AutoConfigURL present still sets
			// configured, and with neither value present it stays false.
			if (registry.valueExists(3, PROXY_REGISTRY_PATH, "ProxyEnable") != 0)
			{
				int enabled = registry.getDWORDValue(3, PROXY_REGISTRY_PATH, "ProxyEnable");
				if (enabled == 0)
				{
					if (registry.valueExists(3, PROXY_REGISTRY_PATH, "AutoConfigURL") != 0)
						configured = true;
					else
						configured = false;
				}
				else
					configured = true;
			}
			else if (registry.valueExists(3, PROXY_REGISTRY_PATH, "AutoConfigURL") != 0)
				configured = true;
			else
				configured = false;
		}
		catch (Exception x)
		{
			// Any registry error is treated as no proxy, which makes isSuccessful report a pass.
			configured = false;
		}
	}

	public boolean isSuccessful(int pI)
	{
		return !configured;
	}

	public void setSuccessful(int pI, boolean pValue)
	{
	}

	public boolean isBlocking(int pI)
	{
		return false;
	}

	public void setBlocking(int pI, boolean pValue)
	{
	}

	public String getDetails(int pI)
	{
		return InitState.dataRegistry.resolveApplicationMessage("testIEUsesProxy.description");
	}

	public void setDetails(int pI, String pDetails)
	{
	}

	public void setProperties(Properties pP)
	{
	}	
}
