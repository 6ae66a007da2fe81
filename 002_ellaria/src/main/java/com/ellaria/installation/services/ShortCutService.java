/*
 * Declares shortcut creation with several parameter sets and lookups of per-user and all-users
 * desktop, start menu and startup folder paths.
 */
package com.ellaria.installation.services;

public interface ShortCutService
{
  /**
   * Each CreateShortcut overload returns an int; the shorter forms drop the description, the
   * boolean option, or both.
   */
  int CreateShortcut(String linkPath, String targetPath, String arguments, String workingDir, String iconPath, String description, int showCmd);
  
  int CreateShortcut(String linkPath, String targetPath, String arguments, String workingDir, String iconPath, String description, int showCmd, boolean option);
  
  int CreateShortcut(String linkPath, String targetPath, String arguments, String workingDir, String iconPath, int showCmd);
  
  int CreateShortcut(String linkPath, String targetPath, String arguments, String workingDir, String iconPath, int showCmd, boolean option);
  
  /**
   * The folder getters take no arguments, so the location they report comes entirely from the
   * implementing class.
   */
  String getDesktopFolder();
  
  String getAllUsersDesktopFolder();
  
  String getAllUserStartMenuFolder();
  
  String getStartMenuFolder();
  
  String getAllUserStartupMenuFolder();
  
  String getStartupMenuFolder();
}
