/*
 * Runs a single non-blocking test that reports the installed authentication client version.
 * runTests queries CheckSacInstalled once and caches the version string, the older-product flag
 * and the derived state, and every getter reads only those cached values. Success means the
 * current or a newer version is installed, all setters are no-ops, and the test index argument is
 * ignored throughout.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.util.InitState;

import java.util.Properties;

/**
 * Checks the installed Safenet Authentication Client version.
 */
public class SafenetTest implements Test
{
	/**
	 * Version string found by the check; getActual treats null as no version found.
	 */
	private String				mActual;

	private boolean				isAlladinInstalled;

	private CheckSacInstalled.sacState	sacInstalledState;

	public SafenetTest()
	{
	}

	public int numberOfTests()
	{
		// Logs the product version line on every call, as a side effect of counting.
		InstallationLog.info("Swift_install_Product_Version 4.1.0");

		return 1;
	}

	public void runTests()
	{
		InstallationLog.info("Safenet version check started.");
		mActual = CheckSacInstalled.sacVersionInstalled();
		isAlladinInstalled = CheckSacInstalled.isAladdinInstalled();
		// The install state is derived from the version string just read, so these calls must stay
		// in this order.
		sacInstalledState = CheckSacInstalled.getSacInstalledState(mActual);
		InstallationLog.info("Safenet version check completed.");
	}

	public boolean isSuccessful(int pTest)
	{
		// Any other state fails, including null when runTests has not run yet.
		if (sacInstalledState == CheckSacInstalled.sacState.sacCurrentVersionInstalled
				|| sacInstalledState == CheckSacInstalled.sacState.sacNewerVersionInstalled)
		{
			return true;
		}

		return false;
	}

	public void setSuccessful(int pTest, boolean pValid)
	{
		// not applicable
	}

	public boolean isBlocking(int pTest)
	{
		// Warning only - no blocking
		return false;
	}

	public void setBlocking(int pTest, boolean pValue)
	{
		// not applicable
	}

	public String getActual(int pTest)
	{
		// Fallback order: a found version, then the older-product text, then "Not installed".
		String retVal = null;
		if (mActual != null)
		{
			retVal = mActual;
		}
		else if (isAlladinInstalled)
		{
			retVal = "Old version" + " Alladin";
		}
		else
		{
			retVal = "Not installed";
		}

		return retVal;
	}

	public String getDetails(int pTest)
	{
		// The looked-up message is resolved again so that placeholders inside it are expanded.
		return InitState.dataRegistry.resolve(InitState.dataRegistry
				.resolveApplicationMessage("testSac.description"));
	}

	public void setActual(int pTest, String pActual)
	{
		// not applicable
	}

	public void setDetails(int pTest, String pDetails)
	{
		// not applicable
	}

	public String getDisplayName(int pTest)
	{
		return "Safenet Authentication Client";
	}

	public void setDisplayName(int pTest, String pDisplayName)
	{
		// not applicable
	}

	public String getRecommended(int pTest)
	{
		return "10.7.167.0 or higher";
	}

	public void setRecommended(int pTest, String pRecommended)
	{
		// not applicable
	}

	public void setCustomAction(CustomAction pAction)
	{
		// not applicable
	}

	public void setProperties(Properties pP)
	{
		// not applicable
	}

}
