package com.ellaria.util.listener;

/******************************************************************************************************************************************
** This is an interface which a class that wants to listen to stdout/stderr of executed OS command must implement. The command executable
** that wants to listen to the output of child process must implement this interface and then addListener.
**
*******************************************************************************************************************************************
*/
public interface CmdListener
{
  // This method will be called when we get any string from stdout for the OS command.
  public String cmdStdout(StringBuffer outBuf);

  // This method will be called when we get any string from stderr for the OS command.
  public String cmdStderr(StringBuffer errBuf);
}
