package com.ellaria.installation.gui;

import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.SecurityService;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.File;
import java.io.IOException;

/**
 * This class has been derived according to the Destination panel behaviour.
 */
public class MergedPanelStateImpl extends DestinationPanelStateImpl {

    /**
     * Empty constructor.
     */
    public MergedPanelStateImpl() {
    }

    /**
     * Implements the <code>queryEnter()</code> function from BasePanelStateImpl, to suggest the
     * current user as name when the panel must be shown, and to disable the field if the
     * user is not an administrator.
     *
     * @return The result of the parent's <code>queryEnter()</code>.
     *
     * @see com.ellaria.installation.gui.DestinationPanelStateImpl#queryEnter()
     */
    public boolean queryEnter() {
        // The current user is suggested only when nothing is stored yet, so a value preset for the
        // user key is kept.
        if (!getCustomPanel().isValueStored(((MergedPanel)getCustomPanel()).getUserKey())) {
            SecurityService secServ = SecurityServiceFactory.newInstance().getSecurityService();
            if ((((MergedPanel)getCustomPanel()).getUserKey() != null) &&
                        (((MergedPanel)getCustomPanel()).getUserKey().length() > 0)) {
                getCustomPanel().storeValue(((MergedPanel)getCustomPanel()).getUserKey(), secServ.getCurrentUserName());
            }
            // Platform 1 is Windows
            if (getCustomPanel().getPlatform() != 1) {
                if (secServ.isCurrentUserAdmin()) {
                    // On non-Windows an administrator gets the user key cleared to an empty
                    // string, overriding the current user name stored just above, so a name must
                    // be entered.
                    getCustomPanel().storeValue(((MergedPanel) getCustomPanel()).getUserKey(), "");
                }
                else {
                    // If the current user is not a root, don't let him change the default path
                    ((MergedPanel)getCustomPanel()).setTextFieldEnabled(false);
                }
            }
        }
        return super.queryEnter();
    }

    /**
     * Implements the <code>executed()</code> function from BaseCustomPanelStateImpl,
     * to check the supplied user, its password and the specified directory.
     */
    public void execute() {
        // Without a stored name, as in a silent run without a preset, the current user is used.
        SecurityService secServ = SecurityServiceFactory.newInstance().getSecurityService();
        if (!getCustomPanel().isValueStored(((MergedPanel)getCustomPanel()).getUserKey())) {
            getCustomPanel().storeValue(((MergedPanel)getCustomPanel()).getUserKey(), secServ.getCurrentUserName());
        }
        String value = getCustomPanel().retrieveValue(((MergedPanel)getCustomPanel()).getUserKey());

        // Check that "runAs" user exists and is able to write into the temp directory
        if (!testUser(value)) {
            getCustomPanel().abortInstallation("No user has been provided in the property file");
            return;
        }

        MergedPanel parent = ((MergedPanel) getCustomPanel());

        if (parent.isPasswordRequired()) {
            // Check password
            String passKey = parent.resolve(parent.getPasswordKey());
            if ((passKey == null) || (passKey.length() == 0)) {
                parent.abortInstallation("No target key has been defined for the user password");
            }
            // A backslash separates domain and user: "CORP\bob" gives "CORP" and "bob". A plain
            // "bob" gives "bob" for both parts.
            String[] splitted = value.split("\\\\");
            if (!secServ.checkPassword(splitted[0].trim(), splitted[splitted.length-1].trim(), parent.retrieveValue(passKey))) {
                parent.abortInstallation("The user doesn't exist or the provided password is incorrect");
                return;
            } else {
                // password good, store it in a secured way
                if (!parent.isValueStored(passKey+".encrypted")) {
                    if (!parent.isValueStored(passKey)) {
                        parent.abortInstallation("No value has been found for the user password target key");
                        return;
                    } else {
                        String val = parent.retrieveValue(passKey);
                        parent.removeValue(passKey);
                        parent.storePrivateValue(passKey, val);
                    }
                }
            }
        }

        String vvc = parent.getValueValidatorClass();
        if ((vvc != null) && (vvc.length() > 0)) {
            try {
                // The validator class needs a public no-argument constructor and must implement
                // InputValidator. Any exception while loading or running it aborts the
                // installation.
                Class<?> c = Class.forName(vvc);
                InputValidator v = (InputValidator) c.newInstance();
                if (!v.validate(value, parent)) {
                    parent.abortInstallationAndLog(v.getErrorMessage());
                    return;
                }
            } catch (Exception e) {
                SwLogger.severe("Exception in execute()", e);
                parent.abortInstallation("");
                return;
            }
        }

        super.execute();

        // Stops when the stored error level is "error", so the domain split below runs only after
        // the parent check has passed.
        if (parent.retrieveValue("system.errorLevel").equals("error")) {
            // Validation failed
            return;
        }

        // Prepare the user/domain for the further usage
        if (getCustomPanel().getPlatform() == 1) {
            String targetKey = ((MergedPanel) getCustomPanel()).getUserKey();
            String cred = getCustomPanel().retrieveValue(targetKey);
            // A backslash must come after at least one character. A leading backslash, as in
            // "\bob", takes the no-domain branch.
            int i = cred.indexOf('\\');
            if (i > 0) {
                String domain = cred.substring(0, i);
                // A domain equal to the host name (case-insensitive) is a local account, so the
                // stored domain is empty. Example: "HOST1\bob" on host "host1" stores credentials
                // "HOST1\bob", domain "" and user "bob".
                if (domain.equalsIgnoreCase(getCustomPanel().retrieveValue("system.network.hostname"))) {
                    domain = "";
                }
                // Store the full credentials
                getCustomPanel().storeValue(targetKey + ".credentials", cred);
                getCustomPanel().storeValue(targetKey + ".domain", domain);
                getCustomPanel().storeValue(targetKey, cred.substring(i + 1));
            }
            else {
                String hostname = getCustomPanel().retrieveValue("system.network.hostname");
                // Without a domain the credentials are qualified with the host name: "bob" on
                // "host1" becomes "host1\bob".
                getCustomPanel().storeValue(targetKey + ".credentials", hostname + "\\" + cred);
                getCustomPanel().storeValue(targetKey, cred);
                getCustomPanel().storeValue(targetKey + ".domain", "");
            }
        }
    }

    /**
     * Implements the <code>queryExit()</code> function from BaseCustomPanelStateImpl. Checks and
     * stores the supplied user and password, then delegates to the parent implementation.
     *
     * @return <code>true</code> if the supplied values were accepted,
     *         <code>false</code> otherwise.
     */
    public boolean queryExit() {
        MergedPanel parent = (MergedPanel) getCustomPanel();
        // Checks the name typed in the "userName" field rather than the stored value.
        String value = (String) getCustomPanelUIImpl().getUserInput("userName");

        // Check that "runAs" user exists and is able to write into the temp directory
        if (!testUser(value)) {
            return false;
        }

        if ((parent.getUserKey() != null) && (parent.getUserKey().length() > 0)) {
            parent.storeValue(parent.resolve(parent.getUserKey()), value);
        }
        else {
            InstallationLog.warning("Missing target key for the user name, value " + value + " cannot be stored in the registry");
        }

        if (parent.isPasswordRequired()) {
            // Check password
            String passKey = parent.resolve(parent.getPasswordKey());
            // This cast requires the panel UI to be a MergedPanelSwingImpl.
            String passwd = (String) ((MergedPanelSwingImpl)getCustomPanelUIImpl()).getUserInput("password");
            if ((passKey == null) || (passKey.length() == 0)) {
                parent.setExecutionError("Missing target key", "No target key has been defined for the user password");
                return false;
            }
            String[] splitted = value.split("\\\\");
            if (!SecurityServiceFactory.newInstance().getSecurityService().checkPassword(splitted[0].trim(), splitted[splitted.length-1].trim(), passwd)) {
                parent.setExecutionError("Incorrect user name or password", "The user doesn't exist or the provided password is incorrect");
                return false;
            } else {
                // password good, store it in a secured way
                parent.storePrivateValue(passKey, passwd);
            }
        }
        
        String vvc = parent.getValueValidatorClass();
        if ((vvc != null) && (vvc.length() > 0)) {
            try {
                Class<?> c = Class.forName(vvc);
                InputValidator v = (InputValidator) c.newInstance();
                if (!v.validate(value, parent)) {
                    parent.setExecutionError(v.getErrorTitle(), v.getErrorMessage());
                    return false;
                }
            } catch (Exception e) {
                SwLogger.severe("Exception in execute()", e);
                parent.abortInstallation("");
            }
        }

        // Prepare the user/domain for the further usage
        if (getCustomPanel().getPlatform() == 1) {
            String targetKey = ((MergedPanel) getCustomPanel()).getUserKey();
            String cred = getCustomPanel().retrieveValue(targetKey);
            int i = cred.indexOf('\\');
            if (i > 0) {
                String domain = cred.substring(0, i);
                if (domain.equalsIgnoreCase(getCustomPanel().retrieveValue("system.network.hostname"))) {
                    domain = "";
                }
                // Store the full credentials
                getCustomPanel().storeValue(targetKey + ".credentials", cred);
                getCustomPanel().storeValue(targetKey + ".domain", domain);
                getCustomPanel().storeValue(targetKey, cred.substring(i + 1));
            }
            else {
                String hostname = getCustomPanel().retrieveValue("system.network.hostname");
                getCustomPanel().storeValue(targetKey + ".credentials", hostname + "\\" + cred);
                getCustomPanel().storeValue(targetKey, cred);
                getCustomPanel().storeValue(targetKey + ".domain", "");
            }
        }

        return super.queryExit();
    }

    /**
     * Returns true only for a non-empty user that passes the write check. On failure it aborts in
     * silent mode and sets an execution error otherwise, always returning false.
     */
    public boolean testUser(String user) {
        if ((user != null) && (!user.equals(""))) {
            SecurityService secServ = SecurityServiceFactory.newInstance().getSecurityService();

            String tmp = BootstrapUtilities.getTempDir();
            // The trailing slash keeps the file name built below inside the temp directory.
            if (!tmp.endsWith("/")) {
                tmp += "/";
            }
            // Check that "runAs" user exists and is able to write into temporary directory
            if ((getCustomPanel().getPlatform() == 1)
                    || (!secServ.isCurrentUserAdmin())) {
                // If installation is on windows(so the currently logged-in user cannot "su") or the installer was NOT lunched by the system administrator
                // There is no way to "su" to test. So just try to write in a temporary file
                try {
                    // The random number in the prefix keeps concurrent or repeated checks from
                    // colliding. An IOException here means the directory is not writable.
                    final File temp = File.createTempFile("testWritePerm_" + BootstrapUtilities.getRandomNumber(), ".txt", new File(tmp));
                    temp.delete();
                }
                catch (IOException ioe) {
                    if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                        getCustomPanel().abortInstallation("The application owner (" + user + ") cannot write to the temp directory (" + tmp + ")");
                        return false;
                    }
                    else {
                        getCustomPanel().setExecutionError("Permission denied", "The application owner (" + user + ") cannot write to the temp directory (" + tmp + ")");
                        return false;
                    }
                }
            }
            else {
                // It is running on UNIX and the installer was launched by the system administrator so "su" to test it
                Executor exec = new Executor();
                String filename = tmp + "testWritePerm_" + BootstrapUtilities.getRandomNumber() + ".deleteOnExit";
                String command = "/bin/su " + user + " -c \"/bin/touch " + filename + "\"";
                // The name pattern is tested before the command runs, and the || short-circuit
                // means su is only ever executed for a name made of letters, digits, dots,
                // underscores and hyphens, optionally ending in $, that does not start with a
                // hyphen. The command string is built beforehand but used only after this check.
                if (!user.matches("[A-Za-z0-9._][A-Za-z0-9._-]*\\$?")
                        || (exec.execute(new SimpleCommand(command)) && (exec.getExitCode() != 0))) {
                    InstallationLog.error("Check that the user " + user + " exists and has write access to the temp directory (" + tmp + ")");
                    if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                        getCustomPanel().abortInstallation("Check that the user " + user + " exists and has write access to the temp directory (" + tmp + ")");
                        return false;
                    }
                    else {
                        getCustomPanel().setExecutionError("Permission denied", "Check that the user " + user + " exists and has write access to the temp directory (" + tmp + ")");
                        return false;
                    }
                }
                else {
                    // The touched file is deleted by the installer process, not by the tested
                    // user.
                    new File(filename).delete();
                }
            }
            return true;
        }
        else {
            // A null or empty user always fails.
            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel().abortInstallation("No user has been supplied in the user panel");
                return false;
            }
            else {
                getCustomPanel().setExecutionError("Missing user name", "No user has been supplied in the user panel");
                return false;
            }
        }
    }

}
