/*
 * A single-check Test reporting whether the authentication client examined by CheckSacInstalled is
 * installed at an acceptable version. runTests gathers the installed version, a legacy-install
 * flag and a derived state; the getters answer only from those fields and fixed text. Every setter
 * is empty and the index argument is ignored, since numberOfTests reports one check.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.CustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.lite.installer.util.InitState;

import java.util.Properties;

public class SafenetTest implements Test {

	private String mActual;
    private boolean isAlladinInstalled;
    private CheckSacInstalled.sacState sacInstalledState;
	
	public int numberOfTests() {
		InstallationLog.info("Swift_install_Product_Version 4.2.1");
		return 1;
	}

	public void runTests() {
		InstallationLog.info( "Safenet version check started." );
		mActual = CheckSacInstalled.sacVersionInstalled();
        isAlladinInstalled = CheckSacInstalled.isAladdinInstalled();
        sacInstalledState = CheckSacInstalled.getSacInstalledState(mActual);
		InstallationLog.info( "Safenet version check completed." );
	}
	
	/**
	 * Returns the detected version if there is one, otherwise "Old version Alladin" when only the
	 * legacy install was found, otherwise "Not installed"; before runTests the fields are unset,
	 * so the last applies.
	 */
	@Override
	public String getActual(int pI) {

		if ( mActual != null ) {
			return mActual;
		}
		
		if (isAlladinInstalled) {
			return "Old version Alladin";
		} else {	
			return "Not installed";
		} 
	}

	@Override
	public String getDetails(int pI) {
		// Looks up the description message and then expands its placeholders through the shared
		// data registry.
		return InitState.dataRegistry.resolve( InitState.dataRegistry.resolveApplicationMessage("testSac.description") );
	}

	@Override
	public String getDisplayName(int pI) {
		return "Safenet Authentication Client";
	}

	@Override
	public String getRecommended(int pI) {
		return "10.9.4482.0 or higher";
	} 

	@Override
	public boolean isBlocking(int pI) {
		return false;
	}

	/**
	 * Succeeds only for the current-version or newer-version state; any other state, including
	 * null before runTests, fails.
	 */
	@Override
	public boolean isSuccessful(int pI) {
	
		if (sacInstalledState == CheckSacInstalled.sacState.sacCurrentVersionInstalled || sacInstalledState == CheckSacInstalled.sacState.sacNewerVersionInstalled) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setActual(int pI, String pActual) {
	}

	@Override
	public void setBlocking(int pI, boolean pValue) {
	}

	@Override
	public void setCustomAction(CustomAction pAction) {
	}

	@Override
	public void setDetails(int pI, String pDetails) {
	}

	@Override
	public void setDisplayName(int pI, String pDisplayName) {
	}

	@Override
	public void setProperties(Properties pP) {
	}

	@Override
	public void setRecommended(int pI, String pRecommended) {
	}

	@Override
	public void setSuccessful(int pI, boolean pValue) {
	}

}
