package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.File;
import java.io.IOException;

/**
 * State class for the DestinationPanel.  This class validates the installation
 * directory chosen by the user and stores it as application.installLocation in
 * the data registry.
 */
public class DestinationPanelStateImpl extends BaseCustomPanelStateImpl {

	private static final String INSTALL_LOCATION = "application.installLocation";
	private static final String DEFAULT_INSTALL_LOCATION = "application.default.installLocation";

	private static final String INVALID_LOCATION_TITLE = "destinationPanel.invalidLocation.title";
	private static final String OS_DIR_MESSAGE = "destinationPanel.osDir.message";
	private static final String PERMISSION_DENIED_TITLE = "destinationPanel.permissionDenied.title";
	private static final String PERMISSION_DENIED_MESSAGE = "destinationPanel.permissionDenied.message";
	private static final String DIR_EXISTS_TITLE = "destinationPanel.dirExists.title";
	private static final String DIR_EXISTS_MESSAGE = "destinationPanel.dirExists.message";

	/**
	 * The panel is always shown; the proposed directory is set in the UI by
	 * setCustomPanelUIImpl, so nothing is changed in the registry here.
	 *
	 * @see CustomPanelState#queryEnter()
	 */
	public boolean queryEnter() {
		return true;
	}

	/**
	 * Called when the user clicks next: validates the chosen directory and, if it
	 * is valid, stores it as application.installLocation.
	 *
	 * @see CustomPanelState#queryExit()
	 */
	public boolean queryExit() {
		DestinationPanel parent = (DestinationPanel)getCustomPanel();
		// The text is trimmed before validation, so blanks at either end never reach the space
		// check or the registry; a space inside the name is still caught.
		String location = getCustomPanelUIImpl().getUserInput("directoryName").toString().trim();

		// A refused directory keeps the wizard on this panel; validateDestination has already
		// reported why.
		if (!validateDestination(location)) {
			return false;
		}
		// Stored only after validation passes, so this path never writes a refused directory to
		// application.installLocation.
		parent.storeValue(INSTALL_LOCATION, location);
		InstallationLog.info("Installation directory set to " + location);
		return true;
	}

	/**
	 * Silent mode: validates the directory found in the registry
	 * (application.installLocation, else application.default.installLocation)
	 * and stores it as application.installLocation.  If it is invalid, the
	 * installation is aborted.
	 *
	 * @see CustomPanelState#execute()
	 */
	public void execute() {
		DestinationPanel parent = (DestinationPanel)getCustomPanel();
		String location = parent.retrieveValue(INSTALL_LOCATION);
		// A blank stored location counts as unset and gives way to the default key.
		if (location == null || location.trim().length() == 0) {
			location = parent.retrieveValue(DEFAULT_INSTALL_LOCATION, "");
		}
		// The value is resolved before it is trimmed and validated, so the resolved form is what
		// gets checked and stored.
		location = parent.resolve(location).trim();

		if (validateDestination(location)) {
			parent.storeValue(INSTALL_LOCATION, location);
			InstallationLog.info("Installation directory set to " + location);
		} else if (parent.isExecutionError()) {
			// not in silent mode: the error was only set on the panel
			parent.abortInstallationAndLog(parent.getExecutionErrorMessage());
		}
	}

	/**
	 * Checks that the given directory can be used to install the application:
	 * no spaces unless the panel allows them, not the operating system directory,
	 * and writable (or its nearest existing parent, if it does not exist yet).
	 * An existing directory is accepted with a warning.
	 * A refusal is reported as an execution error on the panel, or aborts the
	 * installation in silent mode.
	 *
	 * @param pLocation the directory to check
	 * @return true if the directory can be used, false otherwise
	 */
	protected boolean validateDestination(String pLocation) {
		DestinationPanel parent = (DestinationPanel)getCustomPanel();

		if (!parent.isSpacesAllowed() && pLocation.indexOf(' ') >= 0) {
			reportError(parent.resolveApplicationMessage(INVALID_LOCATION_TITLE),
				"The installation directory cannot contain spaces. Please choose a different directory.");
			return false;
		}

		String osDir = parent.retrieveValue("system.directories.os");
		if (osDir != null && osDir.length() > 0) {
			// Both paths are made absolute, so a relative location is compared as seen from the
			// working directory.
			File os = new File(osDir).getAbsoluteFile();
			File f = new File(pLocation).getAbsoluteFile();
			// Whole paths are compared: with an OS directory of /usr, both /usr and /usr/local/app
			// are refused, but /usrlocal is not.
			boolean inOsDir = f.equals(os);
			// below a root (e.g. "/") is everything: only the root itself is refused then
			if (os.getParentFile() != null) {
				for (File p = f; p != null && !inOsDir; p = p.getParentFile()) {
					inOsDir = p.equals(os);
				}
			}
			if (inOsDir) {
				reportError(parent.resolveApplicationMessage(INVALID_LOCATION_TITLE),
					parent.resolveApplicationMessage(OS_DIR_MESSAGE, pLocation));
				return false;
			}
		}

		// the directory, or the parent it will be created in, must be writable
		File existing = new File(pLocation);
		// Climbs to the nearest existing ancestor. A relative name such as "app" with nothing
		// existing above it ends at null, and counts as not writable.
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		boolean writable = false;
		if (existing != null) {
			try {
				// Writability is proved by actually creating a file in the directory. The file is
				// removed at once; only a failure to create it, logged at debug level, counts as
				// not writable.
				File.createTempFile("testWritePerm_" + BootstrapUtilities.getRandomNumber(), ".txt", existing).delete();
				writable = true;
			} catch (IOException ioe) {
				InstallationLog.debug(ioe);
			}
		}
		if (!writable) {
			reportError(parent.resolveApplicationMessage(PERMISSION_DENIED_TITLE),
				parent.resolveApplicationMessage(PERMISSION_DENIED_MESSAGE, pLocation));
			return false;
		}

		// Reached only when every check passed. An existing directory is still accepted, with a
		// warning logged in silent mode or set on the panel otherwise.
		if (new File(pLocation).exists()) {
			String message = parent.resolveApplicationMessage(DIR_EXISTS_MESSAGE, pLocation);
			if (InstallationMode.SILENT.equals(BootstrapUtilities.getInstallationMode())) {
				InstallationLog.warning(message);
			} else {
				parent.setExecutionWarning(parent.resolveApplicationMessage(DIR_EXISTS_TITLE), message);
			}
		}
		return true;
	}

	/**
	 * Overrides the superclass setCustomPanelUIImpl to propose the installation
	 * directory in the UI before it is shown to the user
	 *
	 * @param uiImpl the CustomPanelUIImpl for this panel
	 */
	public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl) {
		super.setCustomPanelUIImpl(uiImpl);
		DestinationPanel parent = (DestinationPanel)getCustomPanel();
		// Same fallback as execute(). If both keys are absent, the field keeps its current text.
		String value = parent.retrieveValue(INSTALL_LOCATION);
		if (value == null || value.trim().length() == 0) {
			value = parent.retrieveValue(DEFAULT_INSTALL_LOCATION);
		}
		if (value != null) {
			uiImpl.setUserInput("directoryName", parent.resolve(value));
		}
	}

	/**
	 * Silent mode aborts the installation at once. Otherwise the error is only set on the panel,
	 * which is why execute() checks isExecutionError() afterwards.
	 */
	private void reportError(String pTitle, String pMessage) {
		if (InstallationMode.SILENT.equals(BootstrapUtilities.getInstallationMode())) {
			getCustomPanel().abortInstallationAndLog(pMessage);
		} else {
			getCustomPanel().setExecutionError(pTitle, pMessage);
		}
	}
}
