package com.ellaria.installation.executor;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.SecurityService;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.util.SubstitutionUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs an ICommand as an operating-system process and keeps the exit code and combined output of
 * the most recent run, read back through getExitCode and getOutput.
 */
public class Executor {
  /**
   * Starts at 1, so a run that never reached the process exit reads as a failure.
   */
  private int mLastExitCode = 1;
  private String mLastOutput = null;
  private ICommand mCommand = null;
  // default is to log
  private boolean mLogCommandLine = true;
  private boolean mLogEnvironment = true;
  private boolean mLogReturnCode = true;
  private boolean mLogOutput = true;

  private ProcessBuilder mProcBuilder = null;

  public Executor(){
  }
  public Executor(ICommand pCommand){
    mCommand=pCommand;
  }
  public int getExitCode(){
    return mLastExitCode;
  }
  public String getOutput(){
    return mLastOutput;
  }
  public void setCommand(ICommand pCommand){
    mCommand=pCommand;
  }
  public void setLoggingMode(boolean pLogCommandLine, boolean pLogEnvironment, boolean pLogReturnCode, boolean pLogOutput){
    mLogCommandLine =pLogCommandLine;
    mLogEnvironment=pLogEnvironment;
    mLogReturnCode=pLogReturnCode;
    mLogOutput=pLogOutput;
  }
  
  public boolean execute(ICommand pCommand){
    mCommand = pCommand;
    return execute();
  }
  
  public String getErrorMessage(){
    String errorMessage="Failed to execute command : " + mCommand
    + "\nReturn Code : " + getExitCode()
    + "\nOutput from Shell : " + mLastOutput;
    return errorMessage;
  }

  public boolean execute(){
    InputStreamHandler inHandler = new InputStreamHandler();
    InputStreamHandler errHandler = new InputStreamHandler();
    return execute(inHandler,errHandler);
  }

  /**
   * Run the ICommand command.
   * @param inHandler the IStreamHandler object to read the stdout output.
   * @param errHandler the IStreamHandler object to read the stderr output.
   * @return true if no unexpected exception occurs (does not mean the command finished successfully)
   */
  public boolean execute(IStreamHandler inHandler, IStreamHandler errHandler){
    // Both results are reset first, so a launch failure never leaves the previous run's exit code
    // or output visible.
    mLastExitCode = 1;
    mLastOutput = null;
    if(mCommand == null){
      InstallationLog.debug("Command to execute not defined");
      return false;
    }

    // resolve returns null only when the command supplies no command list.
    List<String> commands = resolve(mCommand.getCommand());
    if(commands == null){
      InstallationLog.debug("Command to execute not defined for "+ mCommand.getClass().getName());
      return false;
    }

    if(mLogCommandLine){
      InstallationLog.debug("Executor:WorkingDir  : " + mCommand.getWorkingDirectory());
      for(int i=0;i<commands.size();i++){
        InstallationLog.debug("Executor:CommandLine : " + commands.get(i));
      }
    }

    // Set the environment
    mProcBuilder = new ProcessBuilder();
    // With a null working directory, ProcessBuilder runs the process in the JVM's current
    // directory.
    mProcBuilder.directory(mCommand.getWorkingDirectory());
    // Must follow the creation of mProcBuilder, because adaptEnvironment edits
    // mProcBuilder.environment(), which starts as a copy of this JVM's environment.
    adaptEnvironment();


    mProcBuilder.command(commands);

    try{
      // Execute the process
      Process p = mProcBuilder.start();

      //Parse the output of the command
      inHandler.setInputStream(p.getInputStream());
      // stdout and stderr are each drained on their own thread, so the process cannot stall on a
      // full pipe buffer while input is being written or while waitFor blocks.
      errHandler.setInputStream(p.getErrorStream());
      Thread stdout = new Thread(inHandler);
      stdout.start();
      Thread stderr = new Thread(errHandler);
      stderr.start();
      String endl = System.getProperty("line.separator");


      // Send informations to the process
      if(mCommand.getInput()!=null){
        OutputStream writer = p.getOutputStream();
        Thread.sleep(1000); // Give the process a chance to start
        // Polls once a second until the process has printed something on either stream or has
        // exited, before any input is sent.
        while(inHandler.getMessages().length() + errHandler.getMessages().length()<=0 && p.isAlive()){
          // Give the process more chance to start
          Thread.sleep(1000);
        }
        try{
          for(int i=0;i<mCommand.getInput().length;i++){
            // Each input line is sent at least one second after the previous one. Three inputs add
            // at least three seconds on top of the start-up wait.
            Thread.sleep(1000); // Give more time for each input
            writer.write(DataRegistryFactory.getDataRegistry().resolve(mCommand.getInput()[i]).getBytes());
            writer.write(endl.getBytes());
            writer.flush();
          }
          // Closing the stream gives the process end-of-file on its standard input.
          writer.close();
        } catch (IOException e1) {
          InstallationLog.debug(e1);
        }
      }

      // The reader threads are joined only after the process exits, and each join is bounded to 5
      // seconds. Output still unread after that is missing from mLastOutput.
      p.waitFor();
      try {
        stdout.join(5000);// wait up to 5 seconds
      } catch (InterruptedException e) {//Nothing to do
      }
      try {
        stderr.join(5000);// wait up to 5 seconds
      } catch (InterruptedException e) {//Nothing to do
      }
      mLastExitCode = p.exitValue();
      // All of stdout comes first, then all of stderr. The two are not interleaved in time order.
      mLastOutput = inHandler.getMessages()+errHandler.getMessages();
      if(mLogReturnCode ) InstallationLog.debug("Executor:Exit code : "+mLastExitCode);
      if(mLogOutput) InstallationLog.debug("Executor:Output :" + endl + mLastOutput+endl);
     }
    catch (IOException e) {
      InstallationLog.debug("Failed to launch process to execute command "
         +mCommand.getClass().getName());
      InstallationLog.debug(e);
      return false;
    }
    catch (InterruptedException e) {
      InstallationLog.debug("Interrupted when executing command "
        +mCommand.getClass().getName());
            InstallationLog.debug(e);
            return false;
        }
 
        // true only means the process was launched and waited for. Success has to be judged from
        // getExitCode.
        return true;
    }
    
    /**
     * Resolves the command strings. On Windows, or when no OS account is
     * defined, each string is resolved on its own. Otherwise all strings are
     * joined into a single shell command, preceded by a change to the working
     * directory, which is run through '/bin/su &lt;account&gt; -c' when the
     * current user is an administrator, or through '/bin/ksh -c' otherwise.
     */
    private List<String> resolve(List<String> pCommands){
      List<String> commands = null;
      if(pCommands != null){
        commands = new ArrayList<String>();
        if (mCommand.getRuntimePlatform() == 1){
          // Windows platform
          for (String cmd:pCommands) {
            commands.add(SubstitutionUtilities.substitute(DataRegistryFactory.getDataRegistry().resolve(cmd)));
          }
        } else {
          // != Windows: with an OS account, only one command is forwarded
          if(mCommand.getOSAccount() != null && mCommand.getOSAccount().length()> 0){
            // If the security service throws, isAdmin stays false and the command runs through
            // ksh, so the OS account is not used.
            boolean isAdmin = false;
            try {
              SecurityService service = SecurityServiceFactory.newInstance().getSecurityService();
              isAdmin = service.isCurrentUserAdmin();
            } catch (Exception e) {
              InstallationLog.error("Error while accessing the generic security service");
              InstallationLog.error(e);
            }
            if(isAdmin) {
              commands.add("/bin/su");
              commands.add(DataRegistryFactory.getDataRegistry().resolve(mCommand.getOSAccount()));
              commands.add("-c");
            } else {
              commands.add("/bin/ksh");
              commands.add("-c");
            }
            //make all commands in only one.
            StringBuffer fullCmd = new StringBuffer("cd \"" + mCommand.getWorkingDirectory()+ "\";");
            for (String cmd:pCommands) {
              fullCmd.append(DataRegistryFactory.getDataRegistry().resolve(cmd) + " ");
            }
            // Substitution is applied once to the whole joined string, after each piece has been
            // resolved through the data registry.
            commands.add(SubstitutionUtilities.substitute(fullCmd.toString()));
          } else {
            for (String cmd:pCommands) {
              commands.add(SubstitutionUtilities.substitute(DataRegistryFactory.getDataRegistry().resolve(cmd)));
            }
          }
        }
      }
      return commands;
    }
    /**
     * Removes the variables from the existing set of environment variables.
     * Adds the new ones and updates the modified ones
     */
    private void adaptEnvironment() {
      Map<String,String> currentEnvironment = mProcBuilder.environment();

      // Clean the environment (if required)
      String s = DataRegistryFactory.getDataRegistry().retrieveValue("system.execution.clean");
      // Cleaning happens only when the value is exactly "true".
      if("true".equals(s)){
        List<String> whiteList = null;
        s = DataRegistryFactory.getDataRegistry().retrieveValue("system.execution.whitelist");
        if(s!=null){
          String listFile = DataRegistryFactory.getDataRegistry().resolve(s);
          whiteList = readWhiteList(listFile);
          // A whitelist file that does not exist leaves the environment untouched. An existing but
          // empty file removes every variable.
          if(whiteList != null){
            // Loop on the current environment to compare with the whiteList and cleanlist
            Iterator<String> i = currentEnvironment.keySet().iterator();
            // Names are collected first and removed afterwards, so the key set is not modified
            // while it is being iterated.
            List<String> cleanList = new ArrayList<String>();
            while(i.hasNext()){
              String envVar = i.next();
              // The whitelist entries are lower-case, so the match ignores case.
              if(!whiteList.contains(envVar.toLowerCase())){
                // not in the white list
                cleanList.add(envVar);
              }
              // else in the white list, keep it!
            }
            for(String envVar : cleanList){
              currentEnvironment.remove(envVar);
            }
          }else{
            InstallationLog.debug(listFile + " does not contain whitelist environment variables");
          }
        }else{
          InstallationLog.debug("system.execution.whitelist not defined");
        }
      }else{
        InstallationLog.debug("system.execution.clean not defined");
      }

      // Retrieve the environment
      Map<String,String> newEnvironment = mCommand.getEnvironment();
      if(newEnvironment != null){
        Iterator<String> itr = newEnvironment.keySet().iterator();

        // Loop on the new environment
        while(itr.hasNext()){
          // retrieve variable name and variable value
          String envVariable = itr.next();
          String envValue = newEnvironment.get(envVariable);

          // check if variable exists in current environment
          Iterator<String> itr2 = currentEnvironment.keySet().iterator();
          String caseSensitiveEnvVar = null;
          while(itr2.hasNext()){
            String varName = itr2.next();
            if(varName.toLowerCase().equals(envVariable.toLowerCase())){
              caseSensitiveEnvVar=varName;
              break;
            }
          }

          if( null == caseSensitiveEnvVar){
            // ===> New variable
            caseSensitiveEnvVar=envVariable;
          }

          // if value is null, remove the variable
          if(null==envValue){
            currentEnvironment.remove(caseSensitiveEnvVar);
          }else{
            // update variable value
            currentEnvironment.put(caseSensitiveEnvVar, DataRegistryFactory.getDataRegistry().resolve(envValue));
          }
        }
      }

      // Every variable and its value is logged, including the ones that were just resolved.
      if(mLogEnvironment){
        // write the environment to the log file.
        Iterator<String> itr2 = currentEnvironment.keySet().iterator();
        while(itr2.hasNext()){
          String envVariable = itr2.next();
          InstallationLog.debug("Executor:Environment : " + envVariable + " = " + currentEnvironment.get(envVariable));
        }
      }
    }

    /**
     * Read the white list configuration file and provides a list of the names
     * of the environment variables that should be kept
     * @param whitelistFile: full path of the whitelist file
     * @return A list containing the lower-case names of the variables to keep,
     *         or null if the file does not exist
     */
    private List<String> readWhiteList(String whitelistFile){
      File f = new File(whitelistFile);
      List<String> whitelist = null;
      if(f.exists()){
        BufferedReader reader = null;
        whitelist = new ArrayList<String>();
        try {
          reader = new BufferedReader(new FileReader(f));
          String line = reader.readLine();
          while(line != null){
            line = line.trim();
            // The check runs after trimming. Blank lines are kept as empty entries.
            if(!line.startsWith("#")){
              whitelist.add(line.toLowerCase());
            }
            line = reader.readLine();
          }
        }catch (Exception e) {
          InstallationLog.warning(e.getClass().getName()+ " while reading whitelist file: "+whitelistFile);
          InstallationLog.debug(e);
        }finally{
          try{
            // reader is still null when opening the file failed. The exception this raises is
            // caught below.
            reader.close();
          }catch(Exception ignored){SwLogger.fine("Exception caught and ignored while closing the whitelist file", ignored);}
        }
      }
      return whitelist;
    }
}
