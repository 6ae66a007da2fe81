/*
 * Checks and adjusts the SecureProtocols DWORD under the Internet Settings registry key, a bit
 * mask in which each protocol constant below is one flag. runTests reads the mask through
 * getSecureProtocols, which prefers root 3 and falls back to root 1. It stores a readable protocol
 * list in actual and a pass flag in accepted, which getActual and isSuccessful return, so runTests
 * must run first. The static setRecommended rewrites the mask in a given root so that TLS 1.2 is
 * the only one of these five flags left on, and keeps any other bits.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.util.InitState;

import java.util.Properties;

public class IESecureProtocolsTest implements Test
{
	private static final String SECURE_REGISTRY_PATH	= "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
	private static final String SECURE_REGISTRY_VALUE	= "SecureProtocols";

	public static final int		SSL2            = 8;
	public static final int		SSL3            = 32;
	public static final int		TLS10           = 128;
	public static final int		TLS11           = 512;
	public static final int		TLS12           = 2048;
	public static final int		REQUIRED_MASK	= TLS12;
	/**
	 * Keeps every bit except the four older protocol flags, so ANDing with it and then ORing
	 * REQUIRED_MASK leaves TLS 1.2 as the only protocol flag set.
	 */
	public static final int		CLEAR_MASK		= ~(SSL2 | TLS11 | TLS10 | SSL3);

	/**
	 * Filled by runTests; null until it has run, and accepted stays false until then.
	 */
	private String				actual			= null;
	private boolean				accepted		= false;

	public int numberOfTests()
	{
		return 1;
	}

	public void setCustomAction(CustomAction pAction)
	{
	}

	public String getDisplayName(int pI)
	{
		return "Secure Protocols";
	}

	public void setDisplayName(int pI, String pDisplayName)
	{
	}

	public String getRecommended(int pI)
	{
		return InitState.dataRegistry.resolveApplicationMessage("testIESecureProtocol.recommended");
	}

	public void setRecommended(int pI, String pRecommended)
	{
	}

	public String getActual(int pI)
	{
		return actual;
	}

	public void setActual(int pI, String pActual)
	{
	}

	public void runTests()
	{
		try
		{
			int val = IESecureProtocolsTest.getSecureProtocols();
			// The older protocols are checked first, so any one of them rejects the mask even when
			// TLS 1.2 is on, and a mask with none of the five flags leaves accepted unchanged. A
			// value missing in both roots comes back as -1, which has every bit set, so it is
			// rejected here and listed as all five protocols.
			if ((val & SSL2) != 0)
			{
				accepted = false;
			}
			else if ((val & SSL3) != 0)
			{
				accepted = false;
			}
			else if ((val & TLS10) != 0)
			{
				accepted = false;
			}
			else if ((val & TLS11) != 0)
			{
				accepted = false;
			}
			else if ((val & TLS12) != 0)
			{
				accepted = true;
			}

			actual = getProtocolsString(val);
		}
		catch (Exception x)
		{
			// Registry errors replace the protocol list with a localized message and fail the
			// test.
			actual = InitState.dataRegistry.resolveApplicationMessage("testIESecureProtocol.notSetCorrectly");
			accepted = false;
		}
		InstallationLog.info("IESecureProtocolsTest: actual = " + actual + ", accepted = " + accepted);
	}

	/**
	 * For 32|128|2048 this gives "SSL 3.0, TLS 1.0, 1.2". Each comma check looks only at flags
	 * printed earlier in the same group, or at the SSL group before "TLS ". A mask with none of
	 * the five flags gives an empty string.
	 */
	private static String getProtocolsString(int val)
	{
		StringBuilder str = new StringBuilder();
		if ((val & (SSL2 | SSL3)) != 0)
		{
			str.append("SSL ");
			if ((val & SSL2) != 0)
				str.append("2.0");
			if ((val & SSL3) != 0)
			{
				if ((val & SSL2) != 0)
					str.append(", ");
				str.append("3.0");
			}
		}
		if ((val & (TLS10 | TLS11 | TLS12)) != 0)
		{
			if ((val & (SSL2 | SSL3)) != 0)
				str.append(", ");
			str.append("TLS ");
			if ((val & TLS10) != 0)
				str.append("1.0");
			if ((val & TLS11) != 0)
			{
				if ((val & TLS10) != 0)
					str.append(", ");
				str.append("1.1");
			}
			if ((val & TLS12) != 0)
			{
				if ((val & (TLS11 | TLS10)) != 0)
					str.append(", ");
				str.append("1.2");
			}
		}
		return str.toString();
	}

	public boolean isSuccessful(int pI)
	{
		return accepted;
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
		return InitState.dataRegistry.resolveApplicationMessage("testIESecureProtocol.description");
	}

	public void setDetails(int pI, String pDetails)
	{
	}

	public void setProperties(Properties pP)
	{
	}

	/**
	 * Returns -1 when the value is absent in root from, so callers can tell a missing value from a
	 * stored mask; the no-argument overload uses this to fall back to another root.
	 */
	public static int getSecureProtocols(int from) throws Exception
	{
		RegistryService registry = RegistryServiceFactory.getInstance().getRegistryService();
		if (registry.valueExists(from, SECURE_REGISTRY_PATH, SECURE_REGISTRY_VALUE) == 0)
			return -1;
		int val = registry.getDWORDValue(from, SECURE_REGISTRY_PATH, SECURE_REGISTRY_VALUE);
		SwLogger.fine("Secure protocols from " + from + ": " + getProtocolsString(val));
		return val;
	}

	public static int getSecureProtocols() throws Exception
	{
		// read from root 3 first, fall back to root 1 if the value is missing there
		int val = getSecureProtocols(3);
		if (val < 0)
			val = getSecureProtocols(1);
		InstallationLog.info("Secure protocols: " + val);
		return val;
	}

	public static void setRecommended(int from)
	{
		try
		{
			// get setting, only write secure protocols if they differ from the recommended value
			int src = getSecureProtocols(from);
			// Example: a stored 2176 (TLS 1.0 plus TLS 1.2) becomes 2048 and is written. A stored
			// 2048 stays equal, so nothing is written. A missing value (-1) writes plain 2048.
			int res = REQUIRED_MASK;
			if (src >= 0)
				res = (src & CLEAR_MASK) | REQUIRED_MASK;
			if (src != res)
			{
				RegistryService registry = RegistryServiceFactory.getInstance().getRegistryService();
				registry.createDWORDValue(from, SECURE_REGISTRY_PATH, SECURE_REGISTRY_VALUE, res);
				SwLogger.fine("Set secure protocols " + from + ": " + getProtocolsString(res));
			}
		}
		catch (Exception e)
		{
		}
	}

}
