/*
 * Wraps Windows setup chores behind static calls. It reads, creates and deletes registry keys and
 * values through a lazily created RegistryService, sets environment variables and edits Path by
 * running setx, grants directory ACLs with icacls, and resolves a service key name with sc. Every
 * registry helper returns early, or returns null or false, when GenUtil.os() is not 1. The shared
 * RegistryService is the only registry state: the 64 variants switch it to 64-bit mode and restore
 * 32-bit mode in a finally block. External commands go through ExecCommand and Executor, where a
 * non-zero exit code becomes an IOException or a null result, and main maps -A command-line
 * actions onto some of these helpers.
 */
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

public class WinUtil {
	
	public enum ENVACTION{APPEND, PREPEND, REMOVE};
	public enum SERVICESTATE{RUNNING,STOPPED,UNKNOWN};
	public enum STARTTYPE{AUTO,BOOT,SYSTEM,DEMAND,DISABLED};
	public enum ERRORCONTROL{NORMAL,SEVERE,CRITICAL,IGNORE};
	
	/**
	 * Lazily created singletons shared by every helper; the registry service also carries the
	 * 32/64-bit mode that the 64 helpers switch and restore.
	 */
	private static RegistryService win32RegService = null;
	private static EnvVariableService envService = null;
	
	/**
	 * Synchronized so only one registry service is fetched; returns null when GenUtil.os() is not
	 * 1, which is why every registry helper checks os() before calling it.
	 */
	public static synchronized RegistryService win32RegSvc()
	{   if(GenUtil.os() != 1) return null;
		if(win32RegService == null)
		{
			win32RegService = RegistryServiceFactory.getInstance().getRegistryService();
		}
		return win32RegService;
	}
	/**
	 * Lazily fetched like win32RegSvc, but without synchronization or an os() check.
	 */
	public static EnvVariableService envSvc()
	{
		if(envService == null)
		{
			envService = EnvVariableServiceFactory.getInstance().getEnvVariableService();
		}
		return envService;
	}
	
	
	/**
	 * Clears the variable through setx first; if setx fails, the IOException propagates and the
	 * environment service removal is skipped.
	 */
	public static void deleteEnvVariable(String varName, ENVLEVEL level) throws IOException
	{
	
		setEnvVariable(varName,"",level);
		envSvc().removeEnvVariable(varName); 
		}
	public static enum ENVLEVEL{SYSTEM,
		USER ;
		
		// setx flag: "-m" sets the variable at machine level
		public String toString()
		{   
			if(name().equals("SYSTEM"))
				return "-m";
			else
				return "";
		}
		};
		
		/**
		 * Runs icacls on a_dir with /T so the grant also reaches existing files and subfolders; it
		 * is a no-op when GenUtil.os() is not 1.
		 */
		public static void setAclForAdminUser(String a_dir, String a_user) throws IOException 
		{
			if(GenUtil.os() != 1) return;
		 ArrayList<String> cmdList = new ArrayList<String>();
		 
		 cmdList.add("Icacls.exe");
		 cmdList.add(a_dir);
		 cmdList.add("/T");
		 cmdList.add("/grant");
		 
		 // (OI)(CI) makes the grant inherited by files and subfolders, and F is full access, e.g.
		 // user "admin" gives "admin:(OI)(CI)F".
		 cmdList.add(a_user + ":(OI)(CI)F");
		 
		 
		 LogUtil.log(3, "Setting acl. Command=" + cmdList);
	  
	     ExecCommand snlCmd = new ExecCommand(cmdList);
	 	Executor  snlExecutor = new Executor(snlCmd);
	 	snlExecutor.execute();
	 		int rc = snlExecutor.getExitCode();
	 	// A non-zero exit is turned into an IOException carrying the command output, so the caller
	 	// sees why icacls failed.
	 	if(rc != 0)
	 	{
	 		throw new IOException("Unable to set acl for directory=" + snlExecutor.getOutput());
	 	}
		}
	
	/**
	 * Persists the variable by running setx name value plus the level flag, throwing IOException
	 * when setx exits non-zero.
	 */
	public static void setEnvVariable(String varName, String Value, ENVLEVEL level) throws IOException
	{ 
        ArrayList<String> cmdList = new ArrayList<String>();
			
			cmdList.add("setx");
			cmdList.add(varName);
			// Values containing a space are wrapped in quotes, e.g. C:\Program Files becomes
			// "C:\Program Files", so setx receives them as one argument.
			if(Value.contains(" "))
				  cmdList.add("\"" + Value  + "\"") ; 
				  else
					  cmdList.add(Value);
			
			// ENVLEVEL.toString supplies the last argument, so SYSTEM adds the machine-level flag.
			cmdList.add(level.toString() ); 
			
			LogUtil.log(3, "Command is " + cmdList);
			
			Executor  snlExecutor = new Executor();
		
			ExecCommand snlCmd = new ExecCommand(cmdList);
			
			snlExecutor = new Executor(snlCmd);
			snlExecutor.execute();
	 			
			int rc = snlExecutor.getExitCode();
			if(rc != 0)
			{
				throw new IOException("Unable to set environment variable " + varName);
			}
	}
	
	
	
	
	/**
	 * Reads the current Path at the chosen level, drops each entry naming the same directory as
	 * valToChange, then writes the rest back with valToChange put first (PREPEND), last (APPEND)
	 * or left out (REMOVE). The entries always come from the Path value whatever envVarName is,
	 * and the result is written to envVarName.
	 */
	public static void modifyPathEnvVariable(String envVarName, String valToChange, ENVACTION action, ENVLEVEL envLevel) throws IOException
	{
		String existingVal = "";
		// SYSTEM reads hive 1 under the Session Manager Environment key and USER reads hive 3
		// Environment; a null result (off-platform or value missing) means nothing is written.
		if(envLevel == ENVLEVEL.SYSTEM)
			existingVal = GetRegistryValue(1 , "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment" , "Path");
		else
			existingVal = GetRegistryValue(3 , "Environment" , "Path");
			
		if(null != existingVal )
		{
		String[] splitValues = existingVal.split(File.pathSeparator );
		ArrayList <String> modifiedValue = new ArrayList<String>();
			 
		File dir1 = new File(valToChange);
		File dir2 = null;
		for(int i=0; i<splitValues.length; i++) {
			dir2 = new File(splitValues[i]);
			try {
	          // When both paths exist their canonical forms are compared case-sensitively;
	          // otherwise the comparison ignores case, so a missing valToChange still drops an
	          // entry differing only in case.
	          if( dir2.exists() && dir1.exists()){ 
	              if( !dir1.getCanonicalPath().equals(dir2.getCanonicalPath())) {
	            	  modifiedValue.add(splitValues[i]);
	              }
	          }
	          else if( !dir1.getCanonicalPath().equalsIgnoreCase(dir2.getCanonicalPath()))
	          {
	        	  modifiedValue.add(splitValues[i]);
	          }
	          
          } catch(IOException e){
          	// A getCanonicalPath failure aborts the whole edit before anything is written.
          	LogUtil.log(3, "Directory 2 is : " + valToChange);
          	LogUtil.log(3, "Directory 2 is : " + splitValues[i]);
          	throw new IOException("Unable to modify environment variable=" + envVarName + ", Exception=" + e);
	      }
		}
		
		// With APPEND or PREPEND an empty filtered list leaves the variable untouched, e.g. Path
		// "C:\a" with valToChange "C:\a"; REMOVE always writes.
		if(modifiedValue.size() > 0 || action == ENVACTION.REMOVE)
		{
			String modifiedEnv = "";
			// Example with Path "C:\a;C:\b" and valToChange "C:\b": PREPEND gives "C:\b;C:\a;",
			// APPEND gives "C:\a;C:\b;", REMOVE gives "C:\a;"; every entry keeps a trailing
			// separator.
			if(action == ENVACTION.PREPEND)
				modifiedEnv += valToChange + File.pathSeparator;
			
			for(int i =0 ; i< modifiedValue.size(); i++)
			{
				modifiedEnv += modifiedValue.get(i) + File.pathSeparator;
			}
			if(action == ENVACTION.APPEND)
				modifiedEnv += valToChange + File.pathSeparator;
			
			setEnvVariable(envVarName, modifiedEnv, envLevel);
			LogUtil.log(3, "Added : " + envVarName + " Val : " + modifiedEnv);
		}
		}
	}

	
	/**
	 * Runs sc getkeyname with the quoted display name and returns the key name parsed from its
	 * output, or null when sc exits non-zero or the output does not match.
	 */
	public static String findFullServiceName(String partialServiceName)
	{
		String fullServiceName = null;
		
		ArrayList<String> cmdList = new ArrayList<String>();
		cmdList.add("sc");
		cmdList.add("getkeyname");
		cmdList.add("\"" + partialServiceName+ "\"");
		
		ExecCommand snlCmd = new ExecCommand(cmdList);	
	    Executor  snlExecutor = new Executor(snlCmd);
	    snlExecutor.execute();
	 		
		int rc = snlExecutor.getExitCode();
		String tmpOut = snlExecutor.getOutput();
	    LogUtil.log(6, "Output of command" + cmdList + "=\n" + tmpOut);
	 		
	    
		if(rc != 0)
		{
			LogUtil.log(3, "Could not get full service name for " + partialServiceName );
			return fullServiceName;
		}
	   
		// The name must sit on the final line of output, e.g. "[SC] GetServiceKeyName SUCCESS
		// Name = MySvc" yields "MySvc" after trimming.
		final Pattern FULL_SERVICENAME_REGEX = Pattern.compile("\\S+\\s+GetServiceKeyName\\s+SUCCESS\\s+Name\\s+=\\s+(.+)$");
		
		Pattern r = FULL_SERVICENAME_REGEX;
		
		Matcher m = r.matcher(tmpOut);
		if(m.find())
		{
			if(m.groupCount() == 1)
			{
				fullServiceName = m.group(1);
				fullServiceName = fullServiceName.trim();
			}
		
		}
		return fullServiceName;
		
	}
	
	
	
	
	
    /**
     * Action names; main compares the -A option with SetRegistryValue case-insensitively.
     */
    public static final String DELETEENV = "deleteEnvVariable";	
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
	 * Only a keyExists result of 1 counts as present; the finally restores 32-bit mode even when
	 * the lookup throws.
	 */
	public static boolean RegistryKeyExists64bit(int hive, String key)
	{
		if(GenUtil.os() != 1) return false;
		try
		{
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			int returnCode = win32RegSvc().keyExists(hive,key);
			if(returnCode == 1)
			{
				LogUtil.log(3, "Registry key " + key + " exists.");
				return true;
			}
		}
		finally{
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
		
		LogUtil.log(3, "Registry key " + key + " does not exist");
		return false;
	}
	
	/**
	 * Runs in whatever mode the shared service holds, which the 64 helpers always leave at 32-bit.
	 */
	public static boolean RegistryKeyExists(int hive, String key)
	{
		if(GenUtil.os() != 1) return false;
		if(win32RegSvc().keyExists(hive,key) == 1)
		{
			return true;
		}
		
		LogUtil.log(3, "Registry key " + key + " does not exist");
		return false;
	}
	
	
	/**
	 * Returns null off-platform, when the key is missing, or when the key exists without the
	 * value; only the missing-key case logs "does not exist".
	 */
	public static String GetRegistryValue(int hive, String key, String Value)
	{
		String regValue = null;
		if(GenUtil.os() != 1) return regValue;
		if(win32RegSvc().keyExists(hive,key) == 1)
		{
			
			if(win32RegSvc().valueExists(hive, key, Value)==1)
			{
				regValue = win32RegSvc().getStringValue(hive, key, Value);
			
				LogUtil.log(3, "Registry value for " + key + " = " + regValue + ".");
			}
			return regValue;
		}
	
		LogUtil.log(3, "Registry value for " + key + " =  does not exist");
		return regValue;
	}
	
	/**
	 * Same lookup as GetRegistryValue in 64-bit mode; the return inside try still passes through
	 * the finally that restores 32-bit mode.
	 */
	public static String GetRegistryValue64(int hive, String key, String Value)
	{
		String regValue = null;
		if(GenUtil.os() != 1) return regValue;
		try
		{
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			
			if(win32RegSvc().keyExists(hive,key) == 1)
			{
				
				if(win32RegSvc().valueExists(hive, key, Value)==1)
				{
					regValue = win32RegSvc().getStringValue(hive, key, Value);
				
					LogUtil.log(3, "Registry value for " + key + " = " + regValue + ".");
				}
				return regValue;
			}
		}
		finally{
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
	    
		LogUtil.log(3, "Registry value for " + key + " =  does not exist");
		return regValue;
	}
	
	/**
	 * Creates parent\subkey first so the string value has a key to live in; both log lines are
	 * written on every call.
	 */
	public static void SetRegistryStrValue(int hive, String parent, String subkey,String ValueName,String Value)
	{
		if(GenUtil.os() != 1) return;
			win32RegSvc().createKey(hive,parent, subkey);
			win32RegSvc().createStringValue(hive, parent + "\\" + subkey ,ValueName , Value); 
			LogUtil.log(3, "Registry value for " + parent + "\\" + subkey + " = " + Value + ".");
		
		LogUtil.log(3, "Registry value for " + parent + "\\" + subkey + " =  does not exist");
	}

	public static void SetRegistryStrValue64(int hive, String parent, String subkey,String ValueName,String Value)
	{
		if(GenUtil.os() != 1) return;
		try
		{
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			win32RegSvc().createKey(hive,parent, subkey);
			win32RegSvc().createStringValue(hive, parent + "\\" + subkey ,ValueName , Value); 
		}
		finally{
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
		
		LogUtil.log(3, "Registry value for " + parent + "\\" + subkey + " = " + Value + ".");
	
		LogUtil.log(3, "Registry value for " + parent + "\\" + subkey + " =  does not exist");
	}
	
	/**
	 * Value must parse as an int for the DWORD, e.g. "1"; text such as "yes" throws
	 * NumberFormatException after the key was already created and before any logging.
	 */
	public static void SetRegistryValue(int hive, String parent, String subkey,String ValueName,String Value)
	{
		if(GenUtil.os() != 1) return;
			win32RegSvc().createKey(hive,parent, subkey);
			win32RegSvc().createDWORDValue(hive, parent + "\\" + subkey ,ValueName , new Integer(Value)); 
			LogUtil.log(3, "Registry value for " + parent + "\\" + subkey + " = " + Value + ".");
		
		LogUtil.log(3, "Registry value for " + parent + "\\" + subkey + " =  does not exist");
	}
	
	/**
	 * 64-bit counterpart of SetRegistryValue; a parse failure still runs the finally that restores
	 * 32-bit mode.
	 */
	public static void SetRegistryValue64(int hive, String parent, String subkey,String ValueName,String Value)
	{
		if(GenUtil.os() != 1) return;
		
		try
		{
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			win32RegSvc().createKey(hive,parent, subkey);
			win32RegSvc().createDWORDValue(hive, parent + "\\" + subkey ,ValueName , new Integer(Value)); 
		}
		finally{
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
		LogUtil.log(3, "Registry value for " + parent + "\\" + subkey + " = " + Value + ".");
	
		LogUtil.log(3, "Registry value for " + parent + "\\" + subkey + " =  does not exist");
	}
	
	public static void SetRegistryKey(int hive, String parent, String subkey)
	{
		if(GenUtil.os() != 1) return;
		
			win32RegSvc().createKey(hive,parent, subkey);
	
		LogUtil.log(3, "Registry key for " + parent + "\\" + subkey + " = ");
	}
	
	public static void SetRegistryKey64(int hive, String parent, String subkey)
	{
		if(GenUtil.os() != 1) return;
		
	    try{
	    	win32RegSvc().setMode(RegistryService.Mode.b64_bit);
	    	win32RegSvc().createKey(hive,parent, subkey);
	    }
	    
	    finally{
	    	win32RegSvc().setMode(RegistryService.Mode.b32_bit);
	    }
	
		LogUtil.log(3, "Registry key for " + parent + "\\" + subkey + " = ");
	}
	
	/**
	 * Only the value's existence is checked before deleting; a missing value is a silent no-op.
	 */
	public static void RemoveRegistryValue(int hive, String key, String Value)
	{
		if(GenUtil.os() != 1) return;
	
		LogUtil.log(3, "Before querying Value exists for " + key);
		
		if(win32RegSvc().valueExists(hive, key, Value)==1)
		{
			LogUtil.log(6, "Value exists for " + key);
			LogUtil.log(3, "Value exists for " + key);
			
			win32RegSvc().deleteValue(hive, key, Value);
			
			LogUtil.log(3, key + Value + " has been deleted");
	    }
	}
	
	
	/**
	 * The existence check joins parentKey and subKey with no separator, e.g. "Software\\" + "App"
	 * gives "Software\\App", while deleteKey receives them as separate arguments.
	 */
	public static void RemoveRegistryKey(int hive, String parentKey, String subKey)
	{
		if(GenUtil.os() != 1) return;
		
		if(win32RegSvc().keyExists(hive, parentKey + subKey)==1)
		{
			
			// deleteKey returning 1 means success; any other result is logged with level 1 and not
			// thrown.
			if(win32RegSvc().deleteKey(hive, parentKey, subKey) == 1)
				LogUtil.log(3, parentKey + subKey + " has been deleted");
			else
				LogUtil.log(1, "Error deleting key=" + parentKey + subKey);
	    }
	}
	
	/**
	 * Same as RemoveRegistryKey in 64-bit mode; the return inside try still runs the finally.
	 */
	public static void RemoveRegistryKey64(int hive, String parentKey, String subKey)
	{
		if(GenUtil.os() != 1) return;
		try{
			win32RegSvc().setMode(RegistryService.Mode.b64_bit);
			if(win32RegSvc().keyExists(hive, parentKey + subKey)==1)
			{	
				if(win32RegSvc().deleteKey(hive, parentKey, subKey) == 1)
					LogUtil.log(3, parentKey + subKey + " has been deleted");
				else
					LogUtil.log(1, "Error deleting key=" + parentKey + subKey);
				// the trailing log below is only written when the key was absent
				return;
			}
		}
		finally{
			win32RegSvc().setMode(RegistryService.Mode.b32_bit);
		}
		LogUtil.log(3, "Removed Registry key for " + parentKey + "\\" + subKey + " = ");
	}
	
	
	/**
	 * Never returns: prints err when it is non-empty, then the option summary, then exits with
	 * status 1.
	 */
	public static void Usage(String err)
	{
		if(err != null && ! "".equals(err))
	    	System.out.println(err);
		
	    System.out.println("Usage:\n");
	    System.out.println("    -A <deleteEnvVariable> -v <variableName> -l <SYSTEM~USER>\n");
	    System.out.println("    -A <reg64exists> -k key \n");
	    System.out.println("    -A <reg64value> -k key  -v value\n");
	    System.out.println("    -A <SetRegistryValue64> -p path -k key  -V valuename -v value\n");
	    System.out.println("    -A <SetRegistryValue> -p path -k key  -V valuename -v value\n");
	    System.exit(1);
	}
	
    /**
     * Action names matched by main; unlike the constants above, these four are not final.
     */
    public static String deleteEnvVariable = "deleteEnvVariable";	
    public static String reg64exists = "reg64exists";
    public static String reg64value = "reg64value";
    public static String SetRegistryValue64 = "SetRegistryValue64";
    /**
     * Getopt-style option string in which a trailing colon marks an option that takes a value.
     */
    public static final String ALL_OPTS = "A:v:l:c:u:i:p:k:V:";
    
	public static void main(String[] args) {
		
		// An "ERROR" entry in the parsed map sends control to Usage, which exits.
		HashMap<String, String> arg_hash = SwGetopt.processCommandLineArg(args, ALL_OPTS);
		
		
		if(arg_hash.get("ERROR") != null)
			Usage(arg_hash.get("ERROR"));
		
	    String action = arg_hash.get("A");
	    String key = arg_hash.get("k");
	    String  valuename = arg_hash.get("V");
	    String  value = arg_hash.get("v");
	    String path = arg_hash.get("p");
	    try
	    {
	    // Registry actions always use hive 1; for reg64value the -v option names the value read
	    // under key -k.
	    if(reg64exists.equalsIgnoreCase(action) )
		{
	    	if(RegistryKeyExists64bit(1,key))
			System.out.println("exists");
	    	else
	    	System.out.println("not exists");
		}
		
		else if(reg64value.equalsIgnoreCase(action))
		{
			String regvalue = GetRegistryValue64(1,key,value);
			System.out.println("regvalue" + regvalue );
		}
	    else if(SetRegistryValue64.equalsIgnoreCase(action))
	    {
	    	WinUtil.SetRegistryValue64(1, path,key, valuename, value);
	    }
	    else if(SetRegistryValue.equalsIgnoreCase(action))
	    {
	    	WinUtil.SetRegistryValue(1, path,key, valuename, value);
	    }
	   
	    else if(WinUtil.deleteEnvVariable.equals(action))
	    {
	    	WinUtil.deleteEnvVariable(value, ENVLEVEL.valueOf(arg_hash.get("l")));
	    }
	    
	    else
	    {
	    	Usage("invalid action");
	    }
	    }
	    catch(IOException e)
	    {
	    	e.printStackTrace();
	    }
	
	// Printed even after an IOException, since the catch only prints its stack trace; an unknown
	// action never gets here because Usage exits.
	System.out.println("Command Executed successfully.");
	}

}
