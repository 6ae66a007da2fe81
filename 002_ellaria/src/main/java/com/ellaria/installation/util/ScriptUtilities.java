package com.ellaria.installation.util;

import com.ellaria.installation.base.InstallationComponent;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.logging.InstallationLog;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ScriptUtilities {
	private ScriptUtilities() {
		// prevent instantiation of this utility class
	}

	/**
	 * Runs all the commands given by the parameter set in the order in which they appear. The registry is used by default for
	 * communicating values between the GUI and the commands.
	 * @param commands The set of commands to execute
	 * @param caller The installation component which called the execution of the commands
	 * @return Boolean flag which is TRUE if all commands were executed successfully and FALSE otherwise
	 */
	public static boolean runCommands(String[] commands, InstallationComponent caller) {
		return runCommands(commands, null, caller, true, false);
	}

	/**
	 * Runs all the commands given by the parameter set in the order in which they appear. The registry is used by default for
	 * communicating values between the GUI and the commands.
	 * @param commands The set of commands to execute
	 * @param user Operating system account under which the commands will be run
	 * @param caller The installation component which called the execution of the commands
	 * @return Boolean flag which is TRUE if all commands were executed successfully and FALSE otherwise
	 */
	public static boolean runCommands(String[] commands, String user, InstallationComponent caller) {
		return runCommands(commands, user, caller, true, false);
	}

	/**
	 * Runs all the commands given by the parameter set in the order in which they appear
	 * @param commands The set of commands to execute
	 * @param caller The installation component which called the execution of the commands
	 * @param writeRegistryFile Flag indicating whether the registry should be used for communication between GUI and commands
	 * @param ignoreErrors Flag indicating whether the installation should not be aborted if a command fails
	 * @return Boolean flag which is TRUE if all commands were executed successfully and FALSE otherwise
	 */
	public static boolean runCommands(String[] commands, InstallationComponent caller, boolean writeRegistryFile, boolean ignoreErrors) {
		return runCommands(commands, null, caller, writeRegistryFile, ignoreErrors);
	}

	/**
	 * Runs all the commands given by the parameter set in the order in which they appear
	 * @param commands The set of commands to execute
	 * @param user Operating system account under which the commands will be run
	 * @param caller The installation component which called the execution of the commands
	 * @param writeRegistryFile Flag indicating whether the registry should be used for communication between GUI and commands
	 * @param ignoreErrors Flag indicating whether the installation should not be aborted if a command fails
	 * @return Boolean flag which is TRUE if all commands were executed successfully and FALSE otherwise
	 */
	public static boolean runCommands(String[] commands, String user, InstallationComponent caller, boolean writeRegistryFile, boolean ignoreErrors) {
		boolean ok = true;

		if (writeRegistryFile)
			ok = writeRegistry(caller);

		if (ok) {
			String commandLine = "";
			boolean ignoreError = false;

			for (int i = 0;ok && i < commands.length;i++) {
				String line = commands[i].trim();
				if (line.startsWith("!")) {
					line = line.substring(1);
					ignoreError = true;
				}
				else
					ignoreError = false;

				commandLine = caller.resolve(line);
				InstallationLog.debug("Executing [" + commandLine + (user != null ? "] as user [" + user + "]" : "]"));
				ok = runCommand(commandLine, user, ignoreError, caller);
			}

			// reload registry file contents
			if (writeRegistryFile)
				readRegistry(caller);

			if (!ok && !ignoreErrors) {
				InstallationLog.error("Error executing command: " + commandLine);
				String errorMessage = caller.retrieveValue("system.errorMessage");
				if (errorMessage == null || errorMessage.length() == 0)
					caller.abortInstallation("An error occurred running one of the installation scripts. A non-zero value was returned by command:\n\n" + commandLine);
				else
					caller.abortInstallation(errorMessage);
			}
		}
		else
			InstallationLog.debug("Failed to write registry");
		return ok;
	}

	/**
	 * Dumps the contents of the internal map of an installation component to the registry file.
	 * @param caller The installation component to dump the values for 
	 * @return Boolean flag that is TRUE if the dumping was done successfully and FALSE otherwise.
	 */
	protected static boolean writeRegistry(InstallationComponent caller) {
		if (caller.isValueStored("system.registry.file")) {
			String filename = caller.retrieveValue("system.registry.file");

			Properties p = new Properties ();
			try {
				Map<String, String> x = new HashMap <String, String>(caller.getAllValues());
				Set<Map.Entry<String, String>> entries = x.entrySet();
				if (entries != null) {
					Iterator<Map.Entry<String, String>> itr = entries.iterator();
					while(itr.hasNext()) {
						Map.Entry<String, String> entry = itr.next();
						if (entry.getValue() == null) {
							InstallationLog.debug("Removing registry property " + entry.getKey() + " because its value is null");
							itr.remove();
						}
					}
				}
				p.putAll(x);

				// ensure directory exists before trying to write the file
				String file = caller.resolve(filename);
				new File(file).getParentFile().mkdirs();

				String debugLevel = caller.retrieveValue("installationLog.logLevel");
				if ("dev".equals(debugLevel))
					backupRegistry(caller.resolve(filename));

				// write file
				PropertyUtilities.writeOrdered(p, caller.resolve(filename), "SWIFT Installation Registry " + new Date().toString(), false);
			}
			catch (Exception e) {
				InstallationLog.debug(e);
				return false;
			}
		}
		else
			InstallationLog.debug("Skipping writing out installation registry - registry file not defined yet");
		return true;
	}

	/**
	 * Renames a file so that it is backed up.
	 * @param file Name of file to rename
	 */
	protected static void backupRegistry(String file) {

		File f = new File(file);
		if (f.exists() == true) {
			boolean done = false;
			int i=1;
			while (!done) {
				File renamedFile = new File(file + "." + i++);
				if (renamedFile.exists() == false) {
					f.renameTo(renamedFile);
					done = true;
				}
			}
		}
	}

	/**
	 * Loads the data from a registry file on disk into the internal map of an installation component
	 * @param caller The installation component whose internal map we aim to populate with the contents from disk
	 */
	protected static void readRegistry(InstallationComponent caller) {
		// if a registry file is defined, load its values
		if (caller.isValueStored("system.registry.file")) {
			String filename = caller.resolve(caller.retrieveValue("system.registry.file"));
			InstallationLog.debug("Reloading registry file " + filename + " after script execution");
			Properties p = PropertyUtilities.readProperties(filename);
			if (p != null) {
				caller.clearInternalMap();

				Iterator<Object> i = p.keySet().iterator();
				while (i.hasNext()) {
					String key = i.next().toString();
					String value = p.getProperty(key);
					InstallationLog.dev("Loaded key " + key + ", with value " + value);
					caller.storeValue(key, value);
				}
			}
		}
		else
			InstallationLog.debug("No registry file defined to reload after scripts");
	}

	/**
	 * Run a command to the command line
	 * @param commandLine The command to execute
	 * @param user To user to execute that command as
	 * @param ignoreError Should we ignore the error
	 * @param caller The installation component which called the execution of the command
	 * @return true if the command executed sucessfully
	 */
	protected static boolean runCommand(String commandLine, String user, boolean ignoreError, InstallationComponent caller) {
		boolean ok=false;
		SimpleCommand sc = new SimpleCommand(commandLine);
		sc.setOSAccount(user);
		Executor exec = new Executor(sc);

		try {
			if (exec.execute()) {
				if (exec.getExitCode() != 0 && !ignoreError)
					InstallationLog.error(exec.getOutput());
				else
					ok = true;
			}
			else
				InstallationLog.error("Failed to execute " + commandLine);
		}
		catch (Exception e) {
			InstallationLog.error(e.getMessage());
			InstallationLog.debug(e);
			if (!ignoreError)
				caller.storeValue("system.errorMessage", "A command from the installation script could not be started. An IO exception occurred running command:\n\n" + commandLine + "\n\nCheck the relevant file permissions.");
		}
		return ok;
	}
}
