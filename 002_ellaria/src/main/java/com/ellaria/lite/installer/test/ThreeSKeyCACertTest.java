/*
 * Runs a single non-blocking test that checks whether the certificates found by
 * PDICACertificate.certExist3Skey are present. runTests caches that result, and both the success
 * flag and the "Installed" or "Not Installed" text follow from it. The display name is fixed,
 * while the recommendation and the details come from application messages. Setters are no-ops and
 * the index argument is ignored.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.lite.installer.util.PDICACertificate;

import java.util.Properties;

public class ThreeSKeyCACertTest implements Test
{
	/**
	 * Stays false until runTests runs, so before then the test reports "Not Installed" and fails.
	 */
	private boolean mCertExist = false;

	public int numberOfTests()
	{
		return 1;
	}

	public void setCustomAction(CustomAction action)
	{
		// not applicable
	}

	public String getDisplayName(int i)
	{
		return "CA Certificates";
	}

	public void setDisplayName(int i, String displayName)
	{
		// not applicable
	}

	public String getRecommended(int i)
	{
		return InitState.dataRegistry.resolveApplicationMessage("test3SKeyCACert.recommended");
	}

	public void setRecommended(int i, String recommended)
	{
		// not applicable
	}

	public String getActual(int i)
	{
		String ret = "Not Installed";

		if (mCertExist)
		{
			ret = "Installed";
		}

		return ret;
	}

	public void setActual(int i, String actual)
	{
		// not applicable
	}

	public void runTests()
	{
		// Each call queries again and overwrites the cached result.
		mCertExist = PDICACertificate.certExist3Skey();
	}

	public boolean isSuccessful(int i)
	{
		return (mCertExist);
	}

	public void setSuccessful(int i, boolean value)
	{
		// not applicable
	}

	public boolean isBlocking(int i)
	{
		/** Warning Only - no Blocking**/
		return false;
	}

	public void setBlocking(int i, boolean value)
	{
		// not applicable
	}

	public String getDetails(int i)
	{
		return InitState.dataRegistry.resolveApplicationMessage("test3SKeyCACert.description");
	}

	public void setDetails(int i, String details)
	{
		// not applicable
	}

	public void setProperties(Properties p)
	{
		// not applicable
	}

}
