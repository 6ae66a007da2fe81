package com.ellaria.installation.executor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleCommand extends BaseCommand
{
  // The command itself.
  protected java.util.List<String> mCommand;
  // The environment, if any
  protected Map<String, String> mEnvironment;
  // Any input for this command.
  protected String[] mInput;
  // The OS Account.
  protected String mOSAccount;
  // The working directory in which to work
  protected File mWorkingDirectory;

  public SimpleCommand(String command)
  {
    setCommand(command);
  }

  /**
  * @see BaseCommand#getCommand()
  */
  public java.util.List<String> getCommand() {
    return mCommand;
  }

  /**
  * @see BaseCommand#getEnvironment()
  */
  public Map<String, String> getEnvironment() {
    return mEnvironment;
  }

  /**
  * @see BaseCommand#getInput()
  */
  public String[] getInput() {
    return mInput == null ? null : (String[])mInput.clone();
  }

  /**
  * @see BaseCommand#getOSAccount()
  */
  public String getOSAccount() {
    return mOSAccount;
  }

  /**
  * @see BaseCommand#getWorkingDirectory()
  */
  public File getWorkingDirectory() {
    return mWorkingDirectory != null ? mWorkingDirectory : super.getWorkingDirectory();
  }

  /**
  * Sets the command to be executed.
  *
  * @param command The command.
  */
  public void setCommand(List<String> command) {
    mCommand = command;
  }

  /**
  * Sets the command to be executed.
  *
  * @param command The command.
  */
  public void setCommand(String command) {
    if (command != null)
      mCommand = buildArray(command);
  }

  /**
  * Sets the environment map to be used while executing the command
  *
  * @param environment The new environment.
  */
  public void setEnvironment(Map<String, String> environment) {
    mEnvironment = environment;
  }
  
  /**
  * Sets the input values to be passed in to the program.
  *
  * @param input The input.
  */
  public void setInput(String[] input) {
    mInput = input;
  }

  /**
  * Sets the OS account to execute the command as.
  *
  * @param account The OS account.
  */
  public void setOSAccount(String account) {
    mOSAccount = account;
  }
  
  /**
  * Sets the working directory in which to execute the command
  *
  * @param workingDirectory the working directory for this command
  */
  public void setWorkingDirectory(File workingDirectory) {
    mWorkingDirectory = workingDirectory;
  }
  
  /**
  * Splits a command line into arguments, honouring double quotes and
  * backslash escapes.
  *
  * @param command The command line.
  * @return The arguments.
  */
  public List<String> buildArray (String command) {
    boolean insideQuotes = false;
    boolean lastCharEscape = false;
    List<String> buffer = new ArrayList<String>();
    command = command + " ";
    String temp = "";

    for (int i = 0; i < command.length(); i++){
      char c = command.charAt(i);
      if (c == '"'){
        if (lastCharEscape){
          lastCharEscape = false;
          temp = temp + '"';
        }else{
          insideQuotes = !insideQuotes;
        }
      }else if ((Character.isWhitespace(c))){
        if (lastCharEscape){
          lastCharEscape = false;
          temp = temp + '\\';
        }
        if (!insideQuotes){
          //If there was a quote, but no contents between quotes...
          if ((temp.length() > 0) || ((i > 0) && (command.charAt(i-1) == '"'))){
            buffer.add(temp);
            temp = "";
          }
        }else{
          temp = temp + c;
        }
      }else if (c == '\\'){
        if (lastCharEscape){
          temp = temp + '\\';
          lastCharEscape = false;
        }else{
          lastCharEscape = true;
        }
      }else {
        if (lastCharEscape){
          lastCharEscape = false;
          temp = temp + '\\';
        }
        temp = temp + c;
      }
    }
    return buffer;
  }
}
