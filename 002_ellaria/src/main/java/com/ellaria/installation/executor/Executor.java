/*
 * Runs the external command described by an ICommand as a child process and records its exit code
 * and combined output. The no-argument execute() makes two InputStreamHandler readers and passes
 * them to execute(inHandler, errHandler). That method builds the command line through resolve(),
 * prepares a ProcessBuilder whose environment adaptEnvironment() filters and extends, reads stdout
 * and stderr on two threads, optionally feeds input lines, then waits for the process to end. A
 * command must be set through the constructor, setCommand or execute(ICommand) before running, and
 * every run resets the exit code and output that getExitCode and getOutput return.
 */
package com.ellaria.installation.executor;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.base.SystemProperties;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.SecurityService;
import com.ellaria.installation.services.SecurityServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Executor {

    /**
     * Set back to 1 at the start of each run, so a run that fails before the process exits reports
     * 1 rather than 0.
     */
    private int mLastExitCode = 1;
    private String mLastOutput = null;

    private ICommand mCommand = null;

    private boolean mLogCommandLine = true;
    private boolean mLogEnvironment = true;
    private boolean mLogReturnCode = true;
    private boolean mLogOutput = true;

    /**
     * Rebuilt on every run; adaptEnvironment edits this builder's environment map, so the builder
     * must exist before that call.
     */
    private ProcessBuilder mProcBuilder = null;

    public Executor() {
    }

    public Executor(ICommand pCommand) {
        mCommand = pCommand;
    }

    public int getExitCode() {
        return mLastExitCode;
    }

    public String getOutput() {
        return mLastOutput;
    }

    public void setCommand(ICommand pCommand) {
        mCommand = pCommand;
    }

    public void setLoggingMode(boolean pLogCommandLine, boolean pLogEnvironment, boolean pLogReturnCode,
            boolean pLogOutput) {
        mLogCommandLine = pLogCommandLine;
        mLogEnvironment = pLogEnvironment;
        mLogReturnCode = pLogReturnCode;
        mLogOutput = pLogOutput;
    }

    /**
     * Replaces the stored command, so later calls to execute() and getErrorMessage refer to this
     * one.
     */
    public boolean execute(ICommand pCommand) {
        mCommand = pCommand;
        return execute();
    }

    /**
     * Uses the last run's values; before any run, or after a launch failure, these are 1 and null.
     */
    public String getErrorMessage() {
        String s = "Failed to execute command : " + mCommand + 
        "\nReturn Code : " + getExitCode() +
        "\nOutput from Shell : " + mLastOutput;
        return s;
    }

    public boolean execute() {
        IStreamHandler inHandler = new InputStreamHandler();
        IStreamHandler errHandler = new InputStreamHandler();
        return execute(inHandler, errHandler);
    }

    /**
     * Returns true whenever the process was started and waited for, whatever its exit code, so
     * callers must check getExitCode for the command's own result; false means no command, no
     * command line, an IOException or an interruption.
     */
    public boolean execute(IStreamHandler inHandler, IStreamHandler errHandler) {
        mLastExitCode = 1;
        mLastOutput = null;
        if (mCommand == null) {
            InstallationLog.debug("Command to execute not defined");
            return false;
        }
        List<String> commands = resolve(mCommand.getCommand());
        if (commands == null) {
            InstallationLog.debug("Command to execute not defined for " + mCommand.getClass().getName());
            return false;
        }
        if (mLogCommandLine) {
            InstallationLog.debug("Executor:WorkingDir  : "+mCommand.getWorkingDirectory());
            for (int i=0; i<commands.size(); i++) {
            	InstallationLog.debug("Executor:CommandLine : " + commands.get(i));
            }
        }
        
        // Working directory and environment are set before start(), because the builder only
        // applies them to processes started afterwards.
        mProcBuilder = new ProcessBuilder();
        mProcBuilder.directory(mCommand.getWorkingDirectory());
        adaptEnvironment();
        mProcBuilder.command(commands);
        
        try {
            Process p = mProcBuilder.start();
            inHandler.setInputStream(p.getInputStream());
            errHandler.setInputStream(p.getErrorStream());
            // Both streams are read on their own threads so the child does not stall on a full
            // pipe buffer while this thread waits or writes input.
            Thread stdout=new Thread(inHandler);
            stdout.start();
            Thread stderr=new Thread(errHandler);
            stderr.start();
            String endl = System.getProperty("line.separator");
            if(mCommand.getInput()!=null){
            	OutputStream writer=p.getOutputStream();
            	// wait until the process has produced some output before feeding input
            	Thread.sleep(1000);
            	// Keeps sleeping one second at a time while neither reader has captured any text
            	// and the process is still alive.
            	while((inHandler.getMessages().length() + errHandler.getMessages().length()) <= 0 && p.isAlive()) {
            		Thread.sleep(1000);
            	}
            	try{
            		for(int i=0;i<mCommand.getInput().length;i++){
            			// Each input element is resolved through the data registry, written one
            			// second after the previous one with the platform line separator, and
            			// flushed so the child sees it at once; closing the writer afterwards
            			// gives the child end of input.
            			Thread.sleep(1000);
            			writer.write(DataRegistryFactory.getDataRegistry().resolve(mCommand.getInput()[i]).getBytes());
            			writer.write(endl.getBytes());
            			writer.flush();
            		}
            	}catch(IOException e){
            		InstallationLog.debug(e);
            	}finally{
            		try{
            			writer.close();
            		}catch(IOException e){
            			InstallationLog.debug(e);
            		}
            	}
            }
            // After the process exits, each reader thread gets at most five seconds to finish
            // collecting output, and an interrupted join is ignored.
            p.waitFor();
            try {
                stdout.join(5000);
            } catch (InterruptedException ex) {
                // ignored
            }
            try {
                stderr.join(5000);
            } catch (InterruptedException ex) {
                // ignored
            }

            mLastExitCode = p.exitValue();
            // Output is all of stdout followed by all of stderr, not interleaved in order of
            // arrival.
            mLastOutput = inHandler.getMessages()+errHandler.getMessages();
            if (mLogReturnCode) {
                InstallationLog.debug("Executor:Exit code : "+mLastExitCode);
            }
            if (mLogOutput) {
                InstallationLog.debug("Executor:Output :" + endl + mLastOutput + endl);
            }
            return true;
        } catch (IOException e) {
            InstallationLog.debug("Failed to launch process to execute command " + mCommand.getClass().getName());
            InstallationLog.debug(e);
        } catch (InterruptedException e) {
        	InstallationLog.debug("Interrupted when executing command " + mCommand.getClass().getName());
            InstallationLog.debug(e);
        }
        return false;
    }

    /**
     * Resolve all property references in the command
     * @param pCommands The list of command elements with property references
     * @return The list of command elements with property references resolved
     */
    private List<String> resolve(List<String> pCommands) {
    	// Returns null only when pCommands is null; otherwise every element is resolved through
    	// the data registry.
    	List<String> commands = null;
    	if (pCommands != null) {
    		commands = new ArrayList<String>();
    		// 1 is the Windows platform
    		if (mCommand.getRuntimePlatform() != 1) {
    			// With an OS account on a non-Windows platform, the whole command becomes one
    			// shell string: for account "app", directory /opt and command ["ls","-l"], an
    			// admin gets ["/bin/su","app","-c","cd \"/opt\";ls -l "], while anyone else gets
    			// /bin/ksh -c with the same string, run as the current user.
    			if (mCommand.getOSAccount() != null && mCommand.getOSAccount().length() > 0) {
    				// need su account
    				boolean isAdmin = false;
    				try{
    					SecurityService oSS = SecurityServiceFactory.newInstance().getSecurityService();		
    					isAdmin = oSS.isCurrentUserAdmin();
    				} catch (Exception e){
    					InstallationLog.error("Error while accessing the generic security service");
    					InstallationLog.error(e);
    				}

    				// If the security service throws, isAdmin stays false and the ksh branch is
    				// taken.
    				if (isAdmin) {
    					commands.add("/bin/su");
    					commands.add(DataRegistryFactory.getDataRegistry().resolve(mCommand.getOSAccount()));
    					commands.add("-c");
    				} else {
    					commands.add("/bin/ksh");
    					commands.add("-c");
    				}
    				StringBuffer fullCmd = new StringBuffer("cd \"" + mCommand.getWorkingDirectory() + "\";");
    				for (String cmd : pCommands) {
    					fullCmd.append(DataRegistryFactory.getDataRegistry().resolve(cmd) + " ");
    				}
    				commands.add(fullCmd.toString());
    			} else {
    				// default behavior
    				for (String cmd : pCommands) {
    					commands.add(DataRegistryFactory.getDataRegistry().resolve(cmd));
    				}
    			}
    		} else {
    			// for Windows don't change the command
    			for (String cmd : pCommands) {
    				commands.add(DataRegistryFactory.getDataRegistry().resolve(cmd));
    			}
    		}
    	}
    	return commands;

    }

    /**
     * Starts from the inherited environment of the builder, optionally strips it down to a
     * whitelist, then applies the command's own variables, in that order so command overrides are
     * never removed by the whitelist.
     */
    private void adaptEnvironment() {
        Map<String, String> currentEnvironment = mProcBuilder.environment();
        String s = DataRegistryFactory.getDataRegistry().retrieveValue(SystemProperties.CLEAN_ENV);
        // Cleaning happens only when CLEAN_ENV is TRUE, ENV_WHITELIST is set and the resolved file
        // exists; in every other case the inherited environment is kept whole.
        if (SystemProperties.TRUE.equals(s)) {
            s = DataRegistryFactory.getDataRegistry().retrieveValue(SystemProperties.ENV_WHITELIST);
            if (s != null) {
                String listFile = DataRegistryFactory.getDataRegistry().resolve(s);
                List<String> whiteList = readWhiteList(listFile);
                if (whiteList != null) {
                    Iterator<String> i = currentEnvironment.keySet().iterator();
                    // Names are collected first and removed after the loop so the key set is not
                    // changed while it is being iterated.
                    List<String> cleanList = new ArrayList<String>();
                    while (i.hasNext()) {
                        String envVar = i.next();
                        // The comparison uses lowercase names, matching the lowercase entries
                        // readWhiteList stores, so "Path" is kept when the list holds "PATH".
                        if (!whiteList.contains(envVar.toLowerCase())) {
                            cleanList.add(envVar);
                        }
                    }
                    for (String envVar : cleanList) {
                        currentEnvironment.remove(envVar);
                    }
                } else {
                    InstallationLog.debug(listFile + " does not contain whitelist environment variables");
                }
            } else {
                InstallationLog.debug(SystemProperties.ENV_WHITELIST + " not defined");
            }
        } else {
            InstallationLog.debug(SystemProperties.CLEAN_ENV + " not defined");
        }
        Map<String, String> newEnvironment = mCommand.getEnvironment();
        if (newEnvironment != null) {
            Iterator<String> itr = newEnvironment.keySet().iterator();
            while (itr.hasNext()) {
                String envVariable = itr.next();
                String envValue = newEnvironment.get(envVariable);
                String caseSensitiveEnvVar = null;
                // Finds an existing variable case-insensitively so an override for "path" replaces
                // "Path" instead of adding a second entry; a name with no match is added as given.
                Iterator<String> itr2 = currentEnvironment.keySet().iterator();
                while (itr2.hasNext()) {
                    String varName = itr2.next();
                    if (varName.toLowerCase().equals(envVariable.toLowerCase())) {
                        caseSensitiveEnvVar = varName;
                        break;
                    }
                }
                if (caseSensitiveEnvVar == null) {
                    caseSensitiveEnvVar = envVariable;
                }
                // A null value in the command's map deletes the variable, whereas any other value
                // is resolved through the data registry before being set.
                if (envValue == null) {
                    currentEnvironment.remove(new String(caseSensitiveEnvVar));
                } else {
                    currentEnvironment.put(caseSensitiveEnvVar, DataRegistryFactory.getDataRegistry().resolve(envValue));
                }
            }
        }
        // Logs the final environment exactly as the child will receive it, after cleaning and
        // overrides.
        if (mLogEnvironment) {
            Iterator<String> itr = currentEnvironment.keySet().iterator();
            while (itr.hasNext()) {
                String envVariable = itr.next();
                InstallationLog.debug("Executor:Environment : " + envVariable + " = " + currentEnvironment.get(envVariable));
            }
        }

    }

    /**
     * Returns null when the file does not exist, which leaves the environment uncleaned; otherwise
     * returns trimmed, lowercased lines, skipping lines starting with '#', with blank lines kept
     * as empty strings.
     */
    private List<String> readWhiteList(String whitelistFile) {
        File f = new File(whitelistFile);
        List<String> whitelist = null;
        if (f.exists()) {
            whitelist = new ArrayList<String>();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(f));
                String line = reader.readLine();
                while (line != null) {
                    line = line.trim();
                    if (!line.startsWith("#")) {
                        whitelist.add(line.toLowerCase());
                    }
                    line = reader.readLine();
                }
            } catch (Exception e) {
                InstallationLog.warning(e.getClass().getName() + " while reading whitelist file: " + whitelistFile);
                InstallationLog.debug(e);
            } finally {
                try {
                    // Any exception from closing, including when the reader was never opened, is
                    // logged at fine level and ignored.
                    reader.close();
                } catch (Exception e) {
                    //this should not happen
                    SwLogger.fine("Exception caught and ignored while closing the whitelist file", e);
                }
            }
        }
        return whitelist;
    }

}
