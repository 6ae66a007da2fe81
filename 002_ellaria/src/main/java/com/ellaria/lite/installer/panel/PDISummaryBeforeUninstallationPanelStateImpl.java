package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.gui.DeinstallWelcomePanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.lite.installer.action.CreatePdiIniActions;
import com.ellaria.lite.installer.test.CheckSacInstalled;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.util.FileUtils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

/**
 * State of the panel shown before uninstallation; lists the features that
 * will be removed.
 * 
 * 
 */
public class PDISummaryBeforeUninstallationPanelStateImpl extends DeinstallWelcomePanelStateImpl {

	private static final String BYPASS = "installer.lite.bypassTokenCheck";
	private int mTokenErrorLevel;
	private boolean mUserAgreed;

	/* (non-Javadoc)
	 * @see com.ellaria.installation.gui.DeinstallWelcomePanelStateImpl#queryEnter()
	 */
	public boolean queryEnter() {
		mUserAgreed = false;
		SwLogger.fine("PDISummaryBeforeUninstallationPanelStateImpl.queryEnter()");
		return super.queryEnter();
	}

	/* (non-Javadoc)
	 * @see com.ellaria.installation.gui.DeinstallWelcomePanelStateImpl#execute()
	 */
	public void execute() {
		super.execute();
	}

	/* (non-Javadoc)
	 * @see com.ellaria.installation.gui.DeinstallWelcomePanelStateImpl#queryExit()
	 */
	public boolean queryExit() {
		if (!mUserAgreed) {
			mUserAgreed = super.queryExit();
		}

		if (mUserAgreed) {
			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.ellaria.installation.gui.DeinstallWelcomePanelStateImpl#setCustomPanelUIImpl(com.ellaria.installation.base.CustomPanelUIImpl)
	 */
	public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl) {
		super.setCustomPanelUIImpl(uiImpl);

		String sacInstalled = CheckSacInstalled.sacVersionInstalled();
		String inclToken = InitState.dataRegistry.retrieveValue("safenet.install");
		String strSac = "";

		String[] options = null;
		if ("true".equalsIgnoreCase(inclToken)) {
			// We will be uninstalling both

			strSac = getCustomPanel().resolveApplicationMessage("deinstallWelcomePanel.uninstallSAC", sacInstalled);
			SwLogger.fine("DEINSTALL_SAC = " + strSac);
			InstallationLog.info("DEINSTALL_SAC = " + strSac);
			options = new String[] { getCustomPanel().resolveApplicationMessage("deinstallWelcomePanel.baseOption"), strSac };
		} else {
			// We will be uninstalling SwiftLite only
			options = new String[] { getCustomPanel().resolveApplicationMessage("deinstallWelcomePanel.baseOption") };
		}
		uiImpl.setUserInput("options", options);

		SwLogger.fine("setCustomPanelUIImpl: " + strSac);

	}

	protected Component findTopLevel(Component pComponent) {
		Component c = pComponent;
		while (c.getParent() != null) {
			c = c.getParent();
		}
		return c;
	}

	protected boolean tokenPresent() {
		String exe = getCustomPanel().resolve("?{application.installLocation}?/_uninst/TokenPresent.exe");
		SwLogger.fine("TokenPresent path = " + exe);
		if (new File(exe).exists()) {
			// executable exists so run it
			Executor e = new Executor();
			e.execute(new SimpleCommand(exe));
			int rc = e.getExitCode();
			SwLogger.fine("TokenPresent exit code = " + rc);
			if (rc == 1 || rc == 2)
			{
				mTokenErrorLevel = 0;
			} else if (rc == 0) {
				// exit code 0: nothing to record
			} else {
				InstallationLog.warning("Unknown error from TokenPresent.exe");
				mTokenErrorLevel = 2;
			}
			return e.getExitCode() != 0;
		} else {
			// TokenPresent.exe not present - token check not run
			InstallationLog.warning("TokenPresent.exe not present (" + exe + ") - token check not run");
			SwLogger.fine("TokenPresent not present. Path = " + exe);
			mTokenErrorLevel = 2;
			return true;
		}
	}

	protected boolean tokenCheckBypassed() {
		String bypass = System.getenv("installer.lite.bypassTokenCheck");
		if (bypass != null)
			return (bypass.equalsIgnoreCase("true"));
		return false;
	}

	/**
	 * Checks if any files located in the directory specified by PDI_HOME are
	 * open
	 * 
	 * @throws IOException
	 *             if the check keeps failing
	 */
	protected boolean checkSwiftTokenFilesInUse() throws IOException {
		boolean rc = false;
		String pdiHomePath = CreatePdiIniActions.getPdi_home();

		if (pdiHomePath != null) {
			File pdiHomeFolder = new File(pdiHomePath);
			if (pdiHomeFolder.isDirectory()) {
				if (checkFilesInUse(pdiHomeFolder.getAbsolutePath())) {
					InstallationLog.warning("Check Swift Token Directory (" + pdiHomeFolder.getAbsolutePath() + ") has files in use");
					rc = true;
				} else {
					InstallationLog.warning("Check Swift Token Directory (" + pdiHomeFolder.getAbsolutePath() + ") has no files in use");
					rc = false;
				}
			} else {
				InstallationLog.warning("Check Swift Token Directory (" + pdiHomeFolder.getAbsolutePath() + ") is not a folder");
			}
		} else {
			InstallationLog.warning("PDI_HOME is not defined");
		}
		return rc;
	}

	/**
	 * Checks if a file {@code fileName} is open in another process.
	 * 
	 * @param fileName
	 *            The name of the file for check.
	 * @return {@code true} if file locked by another process and
	 *         {@code false} otherwise.
	 * @throws IOException
	 *             if the check fails on all five attempts
	 */
	protected boolean checkFilesInUse(String fileName) throws IOException {
		boolean rc = false;
		int i = 0;
		while (i < 5) {
			try {
				rc = FileUtils.checkIfFileInUse(fileName);
				InstallationLog.debug("The checking file in use returned: " + rc);
				return rc;
			} catch (IOException xerr) {
				try {
					Thread.sleep(1000, 0);
				} catch (Exception ignore) {
				}
				++i;
			}

		}
		throw new IOException("Internal error. The checking file in use could not create temporary file");
	}

}
