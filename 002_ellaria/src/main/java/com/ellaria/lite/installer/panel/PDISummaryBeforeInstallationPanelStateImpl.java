/*
 * Summary state shown before installation. execute runs the inherited summary step and then logs
 * the resolved summary message, and queryExit never blocks leaving the panel. The two helpers
 * serve a token check: tokenCheckBypassed reads the registry flags that decide whether the check
 * applies, and tokenPresent runs TokenPresent.exe and records an error level in mTokenErrorLevel.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.gui.SummaryBeforeInstallationPanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;

import java.awt.Component;
import java.io.File;

/**
 * State of the summary panel shown before installation; logs the summary and
 * offers the token presence check.
 * 
 */
public class PDISummaryBeforeInstallationPanelStateImpl extends SummaryBeforeInstallationPanelStateImpl {
	/**
	 * Set to 0 when TokenPresent.exe exits with 1 or 2, and to 2 when it exits with any other
	 * non-zero code or is absent; exit code 0 leaves it unchanged.
	 */
	private int mTokenErrorLevel;

	@Override
	public void execute() {
		super.execute();
		InstallationLog.info(getCustomPanel().resolveApplicationMessage("logInstallationFolder.summary"));
	}

	@Override
	public boolean queryExit() {
		return true;
	}

	/**
	 * Follows getParent links until none remains and returns that root; pComponent must not be
	 * null.
	 */
	protected Component findTopLevel(Component pComponent) {
		Component c = pComponent;
		while (c.getParent() != null) {
			c = c.getParent();
		}
		return c;
	}

	protected boolean tokenPresent() {
		String exe = getCustomPanel().resolve("?{application.installLocation}?/tmpresources/TokenPresent.exe");
		if (new File(exe).exists()) {
			// executable exists so run it
			Executor e = new Executor();
			e.execute(new SimpleCommand(exe));
			int rc = e.getExitCode();
			if (rc == 1 || rc == 2)
			{
				mTokenErrorLevel = 0;
			} else if (rc == 0) {
				// exit code 0: nothing to record
			} else {
				InstallationLog.warning("Unknown error from TokenPresent.exe " + rc);
				mTokenErrorLevel = 2;
			}
			// True for every non-zero exit code, unknown codes included.
			return e.getExitCode() != 0;
		} else {
			InstallationLog.warning("TokenPresent.exe not present (" + exe + ") - token check not run");
			mTokenErrorLevel = 2;
			return true;
		}
	}

	protected boolean tokenCheckBypassed() {
		// A plain bypass value is moved into private storage before the test. If it is not true,
		// the check is still bypassed whenever safenet.install is not true.
		String bypass = getCustomPanel().retrieveValue("installer.lite.bypassTokenCheck");
		if (bypass != null) {
			getCustomPanel().removeValue("installer.lite.bypassTokenCheck");
			getCustomPanel().storePrivateValue("installer.lite.bypassTokenCheck", bypass);
		}
		boolean ret = getCustomPanel().isValueTrue("installer.lite.bypassTokenCheck");
		if (!ret) {
			// bypass the check unless SafeNet is being installed
			ret = !getCustomPanel().isValueTrue("safenet.install");
		}
		return ret;
	}
}
