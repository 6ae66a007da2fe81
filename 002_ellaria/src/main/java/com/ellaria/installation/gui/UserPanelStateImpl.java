/*
 * Checks and stores the account name entered in a user panel. On entry it pre-fills the current
 * account name. On execute and on exit it checks that name with testUser. On platform 1 it then
 * rewrites the stored value into a bare user name, a domain and a combined credential string. All
 * state sits in the custom panel's key/value store, under the panel's target key and the derived
 * keys "<key>.credentials" and "<key>.domain". In silent mode testUser reports failure by aborting
 * the installation; otherwise it sets an execution error and returns false.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.SecurityService;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Every method casts getCustomPanel() to UserPanel to reach the target key, so the panel must be a
 * UserPanel or a ClassCastException is thrown.
 */
public class UserPanelStateImpl extends TextFieldPanelStateImpl {
    public boolean queryEnter() {
        /*
         * if we're on windows, set the current user by default.  If we're on
         * *nix, set the current user if the person launching the installer is
         * not root
        */
        SecurityService secServ = SecurityServiceFactory.newInstance().getSecurityService();

        // The current user name is stored only when the target key is non-null and non-empty.
        if (((UserPanel) getCustomPanel()).getTargetKey() != null && ((UserPanel) getCustomPanel()).getTargetKey().length() > 0) {
            getCustomPanel().storeValue(((UserPanel) getCustomPanel()).getTargetKey(), secServ.getCurrentUserName());
        }
        // On platforms other than 1, an admin gets the field reset to empty so a name has to be
        // typed. A non-admin keeps the pre-filled own name, and the field is disabled.
        if (getCustomPanel().getPlatform() != 1) {
            if (secServ.isCurrentUserAdmin()) {
                getCustomPanel().storeValue(((UserPanel) getCustomPanel()).getTargetKey(), "");
            } else {
                ((UserPanel) getCustomPanel()).setTextFieldEnabled(false);
            }
        }

        return super.queryEnter();
    }

    public void execute() {
        SecurityService secServ = SecurityServiceFactory.newInstance().getSecurityService();

        // A default is stored only when nothing is stored yet, so a value already supplied, for
        // example from a property file, wins over the current account.
        if (!getCustomPanel().isValueStored(((UserPanel) getCustomPanel()).getTargetKey())) {
            getCustomPanel().storeValue(((UserPanel) getCustomPanel()).getTargetKey(), secServ.getCurrentUserName());
        }

        String value = getCustomPanel().retrieveValue(((UserPanel) getCustomPanel()).getTargetKey());

        if (!testUser(value)) {
            getCustomPanel().abortInstallation("No user has been provided in the property file");
        }

        super.execute();

        // The split runs after super.execute(), so it works on whatever value the superclass step
        // leaves under the target key.
        if (getCustomPanel().getPlatform() == 1) {
            /*
             if we're on windows, split the user name up into 2 attributes, the
             user name and the domain name.
            */
            String targetKey = ((UserPanel) getCustomPanel()).getTargetKey();
            String cred = getCustomPanel().retrieveValue(targetKey);
            int i = cred.indexOf('\\');
            // The value is split only when a backslash appears after at least one character.
            // "CORP\alice" stores credentials "CORP\alice", domain "CORP" and user "alice". A
            // leading backslash (index 0) or no backslash at all falls through to the else branch.
            if (i > 0) {
                String domain = cred.substring(0, i);
                // A prefix naming this machine is treated as a local account: "HOST1\bob" on host
                // "host1" stores an empty domain.
                if (domain.equalsIgnoreCase(getCustomPanel().retrieveValue("system.network.hostname"))) {
                    domain = "";
                }
                getCustomPanel().storeValue(targetKey + ".credentials", cred);
                getCustomPanel().storeValue(targetKey + ".domain", domain);
                getCustomPanel().storeValue(targetKey, cred.substring(i + 1));
            } else {
                String hostname = getCustomPanel().retrieveValue("system.network.hostname");

                // A bare "bob" on host "HOST1" becomes credentials "HOST1\bob", user "bob" and an
                // empty domain.
                getCustomPanel().storeValue(targetKey + ".credentials", hostname + "\\" + cred);
                getCustomPanel().storeValue(targetKey, cred);
                getCustomPanel().storeValue(targetKey + ".domain", "");
            }
        }

    }

    public boolean queryExit() {
        // The raw UI input is validated before super.queryExit() is called, so an empty or
        // rejected name keeps the panel open.
        String value = (String) getCustomPanelUIImpl().getUserInput("value");

        if (!testUser(value)) {
            return false;
        }

        if (super.queryExit()) {
            if (getCustomPanel().getPlatform() == 1) {
                /*
                 if we're on windows, split the user name up into 2 attributes, the
                 user name and the domain name.
                */
                String targetKey = ((UserPanel) getCustomPanel()).getTargetKey();
                // The split reads the value stored under the target key, not the raw input, after
                // super.queryExit() has succeeded.
                String cred = getCustomPanel().retrieveValue(targetKey);
                int i = cred.indexOf('\\');
                if (i > 0) {
                    String domain = cred.substring(0, i);
                    if (domain.equalsIgnoreCase(getCustomPanel().retrieveValue("system.network.hostname"))) {
                        domain = "";
                    }
                    getCustomPanel().storeValue(targetKey + ".credentials", cred);
                    getCustomPanel().storeValue(targetKey + ".domain", domain);
                    getCustomPanel().storeValue(targetKey, cred.substring(i + 1));
                } else {
                    String hostname = getCustomPanel().retrieveValue("system.network.hostname");

                    getCustomPanel().storeValue(targetKey + ".credentials", hostname + "\\" + cred);
                    getCustomPanel().storeValue(targetKey, cred);
                    getCustomPanel().storeValue(targetKey + ".domain", "");
                }
            }
            return true;
        }
        return false;
    }

    public boolean testUser(String user) {
        // A null or empty name fails at once, with no file-system check.
        if (user == null || user.equals("")) {
            if (BootstrapUtilities.getInstallationMode().equals(InstallationMode.SILENT)) {
                getCustomPanel().abortInstallation("No user has been supplied in the user panel");
                return false;
            } else {
                getCustomPanel().setExecutionError("Missing user name", "No user has been supplied in the user panel");
                return false;
            }
        }

        SecurityService secServ = SecurityServiceFactory.newInstance().getSecurityService();

        String tmp = BootstrapUtilities.getTempDir();

        // A trailing slash is ensured so the random file name can be appended directly to form a
        // path.
        if (!tmp.endsWith("/")) {
            tmp += "/";
        }

        // On platforms other than 1 with an admin installer, write access is tested as the named
        // user through su. Every other case uses the else branch.
        if (getCustomPanel().getPlatform() != 1 && secServ.isCurrentUserAdmin()) {
            Executor exec = new Executor();
            String filename = tmp + "testWritePerm_" + BootstrapUtilities.getRandomNumber() + ".deleteOnExit";

            // The name must start with a letter, digit, dot or underscore, may go on with hyphens
            // as well, and may end with one '$'. "svc_app$" passes; "-x" and "a b" are rejected
            // before the name is placed into the shell command.
            if (!user.matches("[A-Za-z0-9._][A-Za-z0-9._-]*\\$?")) {
                if ((BootstrapUtilities.getInstallationMode()).equals(InstallationMode.SILENT)) {
                    getCustomPanel().abortInstallation("The user name " + user + " contains invalid characters");
                } else {
                    getCustomPanel().setExecutionError("Invalid user name", "The user name " + user +
                            " contains invalid characters");
                }
                return false;
            }

            String command = "/bin/su " + user + " -c \"/bin/touch " + filename + "\"";
            if (exec.execute(new SimpleCommand(command))) {

                // A non-zero exit means su or touch failed, so the user is missing or cannot write
                // to tmp. When execute() itself returns false, no error is reported here.
                if (exec.getExitCode() != 0) {
                    InstallationLog.error("Check that the user " + user +
                            " exists and has write access to the temp directory (" + tmp + ")");

                    if ((BootstrapUtilities.getInstallationMode()).equals(InstallationMode.SILENT)) {
                        getCustomPanel().abortInstallation("Check that the user " + user +
                                " exists and has write access to the temp directory (" + tmp + ")");

                        return false;

                    } else {
                        getCustomPanel().setExecutionError("Permission denied", "Check that the user " + user +
                                " exists and has write access to the temp directory (" + tmp + ")");

                        return false;
                    }
                }
            }

            // Cleanup runs whether or not touch created the file; delete() just returns false when
            // the file is absent.
            new File(filename).delete();
        } else {
            try {
                // This branch creates the file as the installer's own process, so it tests that
                // process's write access to tmp, not the named user's.
                File temp = File.createTempFile("testWritePerm_" + BootstrapUtilities.getRandomNumber(), ".txt",
                        new File(tmp));

                temp.delete();
            } catch (IOException ioe) {
                if ((BootstrapUtilities.getInstallationMode()).equals(InstallationMode.SILENT)) {

                    getCustomPanel().abortInstallation("The application owner (" + user +
                            ") cannot write to the temp directory (" + tmp + ")");

                    return false;
                }
                else {
                    getCustomPanel().setExecutionError("Permission denied", "The application owner (" + user +
                            ") cannot write to the temp directory (" + tmp + ")");

                    return false;
                }
            }
        }
        // Reached only when every check for the current branch has passed.
        return true;
    }
}
