package com.ellaria.lite.installer.util;

import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.services.EnvVariableService;
import com.ellaria.installation.services.EnvVariableServiceFactory;
import com.ellaria.installation.services.RegistryService;
import com.ellaria.installation.services.RegistryServiceFactory;
import com.ellaria.util.GenUtil;
import com.ellaria.util.LogUtil;
import com.ellaria.util.SwGetopt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides utility methods for modifying the windows
 * environment.
 */

public class WinUtil {
	public static enum ENVACTION {
		APPEND, PREPEND, REMOVE
	}

	;

	public static enum SERVICESTATE {
		RUNNING, STOPPED, UNKNOWN
	}

	;

	public static enum STARTTYPE {
		AUTO, BOOT, SYSTEM, DEMAND, DISABLED
	}

	;

	public static enum ERRORCONTROL {
		NORMAL, SEVERE, CRITICAL, IGNORE
	}

	;

	public static enum ENVLEVEL {
		SYSTEM, USER;
		/**
		 * This text is passed as the last setx argument. SYSTEM adds "-m" and USER adds an empty
		 * argument, so changing it changes the command line.
		 */
		public String toString() {
			if (this.name().equals("SYSTEM"))
				return "-m";
			else
				return "";
		}
	};

	private static RegistryService win32RegService = null;
	private static EnvVariableService envService = null;

	public final static String DELETEENV = "deleteEnvVariable";
	public static final String RemoveRegistryKey = "RemoveRegistryKey";
	public static final String RemoveRegistryValue = "RemoveRegistryValue";
	public static final String SetRegistryValue = "SetRegistryValue";
	public static final String GetRegistryValue = "GetRegistryValue";
	public static final String RegistryKeyExists = "RegistryKeyExists";
	public static final String setEnvVariable = "setEnvVariable";
	public static final String serviceExists = "serviceExists";
	public static final String modifyPathEnvVariable = "modifyPathEnvVariable";
	public static final String findFullServiceName = "findFullServiceName";
	public static final String createService = "createService";
	public static final String getServiceState = "getServiceState";

	/**
	 * Gets an existing WindowsRegistryService or creates a new instance if we
	 * do not have one yet. These services support registry access on WIN
	 * systems. Not Available on NIX
	 * 
	 * @return pointer to global instance of RegistryService, null when not
	 *         running on Windows
	 */
	public static synchronized RegistryService win32RegSvc() {
		// Callers check os() themselves before using the service, because a null return here would
		// fail on the first method call.
		if (GenUtil.os() != 1)
			return null;
		// The service is created once and shared by every registry method, including their
		// 32/64-bit mode switches.
		if (win32RegService == null) {
			win32RegService = RegistryServiceFactory.getInstance()
					.getRegistryService();
		}
		return win32RegService;
	}

	/**
	 * Gets an existing environment service or creates one and returns it
	 * 
	 * @return pointer to the global instance of EnvVariableService
	 */
	public static EnvVariableService envSvc() {
		// The environment service is created lazily on first use and then reused.
		if (envService == null) {
			envService = EnvVariableServiceFactory.getInstance()
					.getEnvVariableService();
		}
		return envService;
	}

	/**
	 * Modifies a windows path environment variable by prepending/appending or
	 * removing the specified directory from the value. Note that the value
	 * stored in the registry will be used for modification rather than the
	 * value seen by the currently running process (seen using echo %PATH%) or
	 * any subprocess launched by the current process. Existing entries that
	 * resolve to the specified directory are removed before it is
	 * prepended/appended, so it appears only once in the resulting path.
	 * 
	 * @param envVarName
	 *            name of the path environment variable to modify
	 * @param valToChange
	 *            directory to prepend/append/remove from the current path
	 *            variable
	 * @param action
	 *            either append,prepend, or remove
	 * @param envLevel
	 *            determines the level of the path variable to modify
	 *            (system/user)
	 * @throws IOException
	 *             if unable to successfully modify the environment variable
	 */
	public static void modifyPathEnvVariable(String envVarName,
			String valToChange, ENVACTION action, ENVLEVEL envLevel)
			throws IOException {

		// The stored registry value is edited, not this process's PATH. SYSTEM reads the Session
		// Manager Environment key and USER reads the Environment key.
		String existingVal = "";
		if (envLevel == ENVLEVEL.SYSTEM)
			existingVal = WinUtil
					.GetRegistryValue(
							1,
							"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
							"Path");
		else
			existingVal = WinUtil.GetRegistryValue(
					3, "Environment", "Path");

		// A missing registry value, or any platform other than os() == 1, leaves the variable
		// untouched and raises no error.
		if (null != existingVal) {
			String splitValues[] = existingVal.split(File.pathSeparator);
			ArrayList<String> modifiedValue = new ArrayList<String>();

			File f1;
			File f2;
			f1 = new File(valToChange);

			for (int i = 0; i < splitValues.length; i++) {
				f2 = new File(splitValues[i]);
				try {
					// When both paths exist their canonical forms are compared case-sensitively;
					// otherwise the comparison ignores case, so an entry for a missing directory
					// is still dropped when it differs only in letter case. Entries that survive
					// keep their original spelling.
					if ((f2.exists()) && (f1.exists())) {
						if (!((f1.getCanonicalPath())).equals((f2
								.getCanonicalPath()))) {
							modifiedValue.add(splitValues[i]);
						}
					} else if (!f1.getCanonicalPath().equalsIgnoreCase(
							f2.getCanonicalPath())) {
						modifiedValue.add(splitValues[i]);
					}
				} catch (IOException e) {
					LogUtil.log(3,
							"Directory 2 is : " + valToChange);
					LogUtil.log(3, "Directory 2 is : "
							+ splitValues[i]);
					throw new IOException(
							"Unable to modify environment variable="
									+ envVarName + ", Exception=" + e);

				}
			}

			// Nothing is written when every entry matched and the action adds the directory, so
			// the stored value stays as it was. REMOVE always writes, even an empty result.
			if (modifiedValue.size() > 0 || action == ENVACTION.REMOVE) {
				// Example: stored "C:\a;C:\b;C:\a", valToChange "C:\a", PREPEND gives
				// "C:\a;C:\b;". Every entry, including the last, ends with a separator.
				String modifiedEnv = "";
				if (action == ENVACTION.PREPEND)
					modifiedEnv += (valToChange + File.pathSeparator);
				for (int i = 0; i < modifiedValue.size(); i++) {
					modifiedEnv += modifiedValue.get(i) + File.pathSeparator;
				}
				if (action == ENVACTION.APPEND)
					modifiedEnv += (valToChange + File.pathSeparator);
				setEnvVariable(envVarName, modifiedEnv, envLevel);
				LogUtil.log(3, "Added : " + envVarName + " Val : "
						+ modifiedEnv);
			}
		}
	}

	/**
	 * Given a partial service name, this method gets the full service name that
	 * can be used to open a service or create a new one. The full service name
	 * is a unique non-human readable string that represents a particular
	 * Windows Service.
	 * 
	 * @param partialServiceName
	 *            partial name of the service
	 * @return full name of the service (null if it could not be determined)
	 */
	public static String findFullServiceName(String partialServiceName) {
		String fullServiceName = null;

		ArrayList<String> cmdList = new ArrayList<String>();
		cmdList.add("sc");
		cmdList.add("getkeyname");
		// The partial name is quoted so that a name containing spaces reaches sc as one argument.
		cmdList.add("\"" + partialServiceName + "\"");

		ExecCommand snlCmd = new ExecCommand(cmdList);
		Executor snlExecutor = new Executor(snlCmd);
		snlExecutor.execute();

		int rc = snlExecutor.getExitCode();
		String tmpOut = snlExecutor.getOutput();

		LogUtil.log(6, "Output of command" + cmdList + "=\n"
				+ tmpOut);

		// A non-zero exit from sc returns null, and so does output that does not match.
		if (rc == 0) {
			// $ is used without MULTILINE, so the "Name =" line must be the last line of the sc
			// output. The greedy group takes the rest of that line, and trim removes surrounding
			// whitespace.
			Pattern FULL_SERVICENAME_REGEX = Pattern
					.compile("\\S+\\s+GetServiceKeyName\\s+SUCCESS\\s+Name\\s+=\\s+(.+)$");
			Matcher m = FULL_SERVICENAME_REGEX.matcher(tmpOut);
			// If we matched the regex and it has the right number of captured
			// strings
			// then set fullServiceName
			if (m.find() && m.groupCount() == 1) {
				fullServiceName = m.group(1);
				fullServiceName = fullServiceName.trim();
			}
		} else {
			LogUtil.log(3, "Could not get full service name for "
					+ partialServiceName);
		}

		return fullServiceName;
	}

	/**
	 * Sets an environment variable by invoking the setx command
	 * 
	 * @param varName
	 *            name of the environment variable to set
	 * @param Value
	 *            new value for the variable
	 * @param level
	 *            Level to set the environment variable at (system/user)
	 * @throws IOException
	 *             when unable to set the environment
	 */
	public static void setEnvVariable(String varName, String Value,
			ENVLEVEL level) throws IOException {

		ArrayList<String> cmdList = new ArrayList<String>();
		cmdList.add("setx");
		cmdList.add(varName);
		// A value containing a space is wrapped in quotes so that it reaches setx as one argument.
		if (Value.contains(" ")) {
			Value = "\"" + Value + "\"";
			cmdList.add(Value);
		} else
			cmdList.add(Value);
		// The level flag always comes after the name and value.
		cmdList.add(level.toString());
		LogUtil.log(3, "Command is " + cmdList);
		Executor snlExecutor = new Executor();
		ExecCommand snlCmd = new ExecCommand(cmdList);
		snlExecutor = new Executor(snlCmd);
		snlExecutor.execute();

		int rc = snlExecutor.getExitCode();
		// Only a non-zero exit code from setx counts as failure, and the command output is not
		// examined.
		if (rc != 0)
			throw new IOException("Unable to set environment variable "
					+ varName);
	}

	/**
	 * Checks if a given registry key exists
	 * 
	 * @param hive
	 *            the hive to look at for the key (HKEY_LOCAL_MACHINE,etc.)
	 * @param key
	 *            the key to look for
	 * @return true if the key exists at the hive specified and false if it does
	 *         not
	 */
	public static boolean RegistryKeyExists64bit(int hive, String key) {
		if (GenUtil.os() != 1)
			return false;

		try {
			// The mode is state on the shared service, so the finally block always puts it back to
			// 32-bit even when keyExists throws.
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			int returnCode = win32RegSvc().keyExists(hive, key);
			// Only a return code of 1 means the key exists. Any other code is reported as absent.
			if (returnCode == 1) {
				LogUtil.log(3, "Registry key " + key + " exists.");
				return true;
			}
		} finally {
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}

		LogUtil.log(3, "Registry key " + key + " does not exist");
		return false;
	}

	public static boolean RegistryKeyExists(int hive, String key) {
		if (GenUtil.os() != 1)
			return false;

		int returnCode = win32RegSvc().keyExists(hive, key);
		if (returnCode == 1) {
			return true;
		}

		LogUtil.log(3, "Registry key " + key + " does not exist");
		return false;
	}

	/**
	 * Gets the value named Value under the key specified by key. The hive argument
	 * allows the registry search to be constrained to a specific hive ie.
	 * (HKEY_LOCAL_MACHINE, etc.)
	 * 
	 * @param hive
	 *            The hive to search (HKEY_LOCAL_MACHINE, etc.)
	 * @param key
	 *            The key to read
	 * @param Value
	 *            The name or specific value to read
	 * @return The registry value if successful, null otherwise
	 */
	public static String GetRegistryValue(int hive, String key, String Value) {
		String regValue = null;
		if (GenUtil.os() != 1)
			return regValue;
		// The result is null on other platforms, when the key is missing, or when the value is
		// missing. Only the missing-key case is logged.
		if (win32RegSvc().keyExists(hive, key) == 1) {
			if (win32RegSvc().valueExists(hive, key, Value) == 1) {
				regValue = win32RegSvc()
						.getStringValue(hive, key, Value);
				LogUtil.log(3, "Registry value for " + key + " = "
						+ regValue + ".");
				return regValue;
			} else {
				return regValue;
			}
		}
		LogUtil.log(
				3,
				"Registry value for " + key + " = " + " does not exist");
		return regValue;
	}

	public static String GetRegistryValue64(int hive, String key, String Value) {
		String regValue = null;
		if (GenUtil.os() != 1)
			return regValue;
		try {
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			if (win32RegSvc().keyExists(hive, key) == 1) {
				if (win32RegSvc().valueExists(hive, key, Value) == 1) {
					regValue = win32RegSvc().getStringValue(hive, key,
							Value);
					LogUtil.log(3, "Registry value for " + key
							+ " = " + regValue + ".");
					return regValue;
				} else {
					return regValue;
				}
			}
		} finally {
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
		LogUtil.log(
				3,
				"Registry value for " + key + " = " + " does not exist");
		return regValue;
	}

	/**
	 * Sets the registry value
	 * 
	 * @param hive
	 * @param parent
	 * @param subkey
	 * @param ValueName
	 * @param Value
	 */
	public static void SetRegistryStrValue(int hive, String parent,
			String subkey, String ValueName, String Value) {
		if (GenUtil.os() != 1)
			return;
		// The key is created first so that the value has a parent. The value path is parent + "\"
		// + subkey.
		win32RegSvc().createKey(hive, parent, subkey);
		win32RegSvc().createStringValue(hive, parent + "\\" + subkey,
				ValueName, Value);
		LogUtil.log(3, "Registry value for " + parent + "\\"
				+ subkey + " = " + Value + ".");
		LogUtil.log(3, "Registry value for " + parent + "\\"
				+ subkey + " = " + " does not exist");
		return;
	}

	public static void SetRegistryStrValue64(int hive, String parent,
			String subkey, String ValueName, String Value) {
		if (GenUtil.os() != 1)
			return;
		try {
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			win32RegSvc().createKey(hive, parent, subkey);
			win32RegSvc().createStringValue(hive, parent + "\\" + subkey,
					ValueName, Value);
		} finally {
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
		LogUtil.log(3, "Registry value for " + parent + "\\"
				+ subkey + " = " + Value + ".");
		LogUtil.log(3, "Registry value for " + parent + "\\"
				+ subkey + " = " + " does not exist");
		return;
	}

	public static void SetRegistryValue(int hive, String parent, String subkey,
			String ValueName, String Value) {
		if (GenUtil.os() != 1)
			return;
		win32RegSvc().createKey(hive, parent, subkey);
		// Value must parse as an int, for example "42" becomes DWORD 42. A non-numeric string
		// throws NumberFormatException after the key has already been created.
		win32RegSvc().createDWORDValue(hive, parent + "\\" + subkey, ValueName,
				new Integer(Value));
		LogUtil.log(3, "Registry value for " + parent + "\\"
				+ subkey + " = " + Value + ".");
		LogUtil.log(3, "Registry value for " + parent + "\\"
				+ subkey + " = " + " does not exist");
		return;
	}

	public static void SetRegistryValue64(int hive, String parent,
			String subkey, String ValueName, String Value) {
		if (GenUtil.os() != 1)
			return;
		try {
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			win32RegSvc().createKey(hive, parent, subkey);
			win32RegSvc().createDWORDValue(hive, parent + "\\" + subkey,
					ValueName, new Integer(Value));
		} finally {
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
		LogUtil.log(3, "Registry value for " + parent + "\\"
				+ subkey + " = " + Value + ".");
		LogUtil.log(3, "Registry value for " + parent + "\\"
				+ subkey + " = " + " does not exist");
		return;
	}

	public static void SetRegistryKey(int hive, String parent, String subkey) {
		if (GenUtil.os() != 1)
			return;
		win32RegSvc().createKey(hive, parent, subkey);
		LogUtil.log(3, "Registry key for " + parent + "\\" + subkey
				+ " = ");
		return;
	}

	public static void SetRegistryKey64(int hive, String parent, String subkey) {
		if (GenUtil.os() != 1)
			return;
		try {
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			win32RegSvc().createKey(hive, parent, subkey);
		} finally {
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
		LogUtil.log(3, "Registry key for " + parent + "\\" + subkey
				+ " = ");
		return;
	}

	/**
	 * Removes (deletes) a value under a given key for the respective hive
	 * 
	 * @param hive
	 *            hive to be searched
	 * @param key
	 *            key to be searched in
	 * @param Value
	 *            value under that key to be deleted
	 */
	public static void RemoveRegistryValue(int hive, String key, String Value) {
		if (GenUtil.os() != 1)
			return;
		LogUtil.log(3, "Before querying Value exists for " + key);
		if (win32RegSvc().valueExists(hive, key, Value) == 1) {
			LogUtil.log(6, "Value exists for " + key);
			LogUtil.log(3, "Value exists for " + key);
			win32RegSvc().deleteValue(hive, key, Value);
			LogUtil.log(3, key + Value + " has been deleted");
		} else {
			return;
		}
		return;
	}

	/**
	 * Removes (deletes) a key under a given parent key for the respective hive
	 * 
	 * @param hive
	 *            hive to be searched
	 * @param parentKey
	 *            key to be searched in
	 * @param subKey
	 *            subkey under that parent key to be deleted
	 */
	public static void RemoveRegistryKey(int hive, String parentKey,
			String subKey) {

		if (GenUtil.os() != 1)
			return;

		// The existence check joins parentKey and subKey with no separator, but deleteKey takes
		// them apart. parentKey must therefore end in a backslash for both calls to refer to the
		// same key.
		if (win32RegSvc().keyExists(hive, parentKey + subKey) == 1) {
			if (win32RegSvc().deleteKey(hive, parentKey, subKey) == 1)
				LogUtil.log(3, parentKey + subKey
						+ " has been deleted");
			else
				LogUtil.log(1, "Error deleting key=" + parentKey
						+ subKey);
		} else {
			return;
		}

		return;
	}

	public static void RemoveRegistryKey64(int hive, String parentKey,
			String subKey) {
		if (GenUtil.os() != 1)
			return;

		try {
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			if (win32RegSvc().keyExists(hive, parentKey + subKey) == 1) {
				if (win32RegSvc().deleteKey(hive, parentKey, subKey) == 1)
					LogUtil.log(3, parentKey + subKey
							+ " has been deleted");
				else
					LogUtil.log(1, "Error deleting key=" + parentKey
							+ subKey);
				// Returning here still runs the finally block. The log line below is reached only
				// when the key was absent.
				return;
			}
		} finally {
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
		LogUtil.log(3, "Removed Registry key for "
				+ parentKey + "\\" + subKey + " = ");
		return;
	}

	/**
	 * Deletes an environment variable
	 * 
	 * @param varName
	 *            name of the variable to delete
	 * @param level
	 *            level to delete (SYSTEM/USER)
	 * @throws IOException
	 *             if unable to delete the variable
	 */
	public static void deleteEnvVariable(String varName, ENVLEVEL level)
			throws IOException {

		// setx stores an empty value first. If it fails, the exception skips the removal through
		// the environment service.
		setEnvVariable(varName, "", level);
		envSvc().removeEnvVariable(varName);

	}

	/**
	 * Sets the specified users ACL for the specified directory
	 * 
	 * @param a_dir
	 *            the directory to set ACL for
	 * @param a_user
	 *            the user to set the ACL for
	 * 
	 * @throws IOException
	 *             if the icacls command fails
	 */
	public static void setAclForAdminUser(String a_dir, String a_user)
			throws IOException {

		if (GenUtil.os() != 1)
			return;

		ArrayList<String> cmdList = new ArrayList<String>();
		cmdList.add("Icacls.exe");
		cmdList.add(a_dir);
		cmdList.add("/T");
		cmdList.add("/grant");
		cmdList.add(a_user);
		// /T applies the grant to the whole tree below a_dir. (OI)(CI) makes it inherit to files
		// and subfolders, and F gives full access.
		cmdList.add(":(OI)(CI)F");
		LogUtil.log(3, "Setting acl. Command=" + cmdList);
		ExecCommand snlCmd = new ExecCommand(cmdList);
		Executor snlExecutor = new Executor(snlCmd);
		snlExecutor.execute();
		int rc = snlExecutor.getExitCode();
		// The command output goes into the exception message so the icacls error text is kept.
		if (rc != 0)
			throw new IOException("Unable to set acl for directory="
					+ snlExecutor.getOutput());

	}

	public static String deleteEnvVariable = "deleteEnvVariable";
	public static String reg64exists = "reg64exists";
	public static String reg64value = "reg64value";
	public static String SetRegistryValue64 = "SetRegistryValue64";
	public static final String ALL_OPTS = "A:v:l:c:u:i:p:k:V:";

	public static void Usage(String err) {
		if (err != null && !"".equals(err))
			System.out.println(err);

		System.out.println("Usage:" + "\n");

		System.out
				.println("    -A <deleteEnvVariable> -v <variableName> -l <SYSTEM~USER>"
						+ "\n");
		System.out.println("    -A <reg64exists> -k key " + "\n");
		System.out.println("    -A <reg64value> -k key " + " -v value" + "\n");
		System.out.println("    -A <SetRegistryValue64> -p path" + " -k key "
				+ " -V valuename" + " -v value" + "\n");
		System.out.println("    -A <SetRegistryValue> -p path" + " -k key "
				+ " -V valuename" + " -v value" + "\n");
		// Usage always ends the process with status 1, so main never continues after a parse error
		// or an invalid action.
		System.exit(1);

	}

	/**
	 * main
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String args[]) {
		String key = null;

		HashMap<String, String> arg_hash = SwGetopt.processCommandLineArg(
				args, ALL_OPTS);
		// Processing the command line args
		if (arg_hash.get("ERROR") != null) {
			Usage(arg_hash.get("ERROR"));
		}

		String action = arg_hash.get("A");

		key = arg_hash.get("k");
		String valuename = arg_hash.get("V");

		String value = arg_hash.get("v");
		String path = arg_hash.get("p");

		try {

			if (reg64exists.equalsIgnoreCase(action)) {
				
				// Every registry action in main works on hive 1. Only the key, value name, value
				// and path come from the command line.
				boolean exists = RegistryKeyExists64bit(
						1, key);

				if (exists == true) {
					System.out.println("exists");
				} else {
					System.out.println("not exists");
				}
			}

			else if (reg64value.equalsIgnoreCase(action)) {
				
				// For this action -v is the value name to read, not a value to write.
				String regvalue1 = GetRegistryValue64(
						1, key, value);
				System.out.println("regvalue" + regvalue1);
			}
			
			else if (SetRegistryValue64.equalsIgnoreCase(action)) {
				SetRegistryValue64(1, path, key,
						valuename, value);
				
			}

			else if (SetRegistryValue.equalsIgnoreCase(action)) {
				SetRegistryValue(1, path, key,
						valuename, value);
				
			}

			else if (deleteEnvVariable.equals(action)) {
				
				// -v holds the variable name here. Any -l other than "SYSTEM" in any case,
				// including no -l at all, selects USER. The action name is matched
				// case-sensitively, unlike the other actions.
				deleteEnvVariable(value, "SYSTEM".equalsIgnoreCase(arg_hash
						.get("l")) ? ENVLEVEL.SYSTEM : ENVLEVEL.USER);
				
			} else {
				Usage("invalid action");
			}

			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		
		  System.out.println("Command Executed successfully.");
	}

}
