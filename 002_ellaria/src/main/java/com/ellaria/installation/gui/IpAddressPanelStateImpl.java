package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;

/**
 * Description: State implementation of the IPAddress Panel
 * 
 */

public class IpAddressPanelStateImpl extends BaseCustomPanelStateImpl
{
  /*
   * The message bundle id used when the IP address option is missing
   */
  private static final String NO_REGISTRY_KEY = "ipAddressPanel.missingRegistryOption.message";
  
  /*
   * The message bundle ids for displaying if no address is specified
   */
  private static final String NO_ADDRESS_TITLE = "ipAddressPanel.noAddressSpecified.title";
  private static final String NO_ADDRESS_MESSAGE = "ipAddressPanel.noAddressSpecified.message";
  
  private int nAddresses;
  private boolean confirmSingleAddress = true;
  
  /*
   * The calculation of the next panel depends on the view mode (interactive
   * vs. auto) as well as the number of returned addresses.
   *   1) Auto-mode: returns true if no IP address has been set, otherwise
   *        logs the chosen address and returns false.
   *   2) Interactive mode: if the number of addresses is 1, returns
   *        confirmSingleAddress; otherwise returns true.
   */
  public boolean queryEnter()
  {
    try {
      nAddresses = Integer.parseInt(
        getCustomPanel().retrieveValue("system.network.nAddresses"));
    } catch (Exception e) {
      nAddresses = 0;
    }
    
    if (getCustomPanel().isAutoMode()) {
      String ipAddress = getCustomPanel().retrieveValue(
        "application.ipAddress");
      if (ipAddress == null) {
        return true;
      }
      InstallationLog.info(ipAddress + " chosen as the IP Address");
      return false;
    }
    
    // if we are here, we are in interactive mode
    if (nAddresses == 1) {
      return confirmSingleAddress;
    }
    return true;
  }
  
  /*
   * If no IP address has been set, the installation is aborted. Otherwise
   * the chosen address is logged.
   */
  public void execute()
  {
    String ipAddress = 
      getCustomPanel().retrieveValue("application.ipAddress");
    if (ipAddress == null) {
      getCustomPanel().abortInstallation(getCustomPanel().resolveApplicationMessage(
        NO_REGISTRY_KEY, "application.ipAddress"));
    }
    InstallationLog.info(ipAddress + " chosen as the IP Address");
  }
  
  /*
   * Ensures that an IP address has been entered and stores it.
   */
  public boolean queryExit()
  {
    String address = (String)getCustomPanelUIImpl().getUserInput("text");
    if (address == null || address.length() == 0) {
      getCustomPanel().setExecutionError(
        getCustomPanel().resolveApplicationMessage(
          NO_ADDRESS_TITLE),
        getCustomPanel().resolveApplicationMessage(
          NO_ADDRESS_MESSAGE));
      return false;
    }
    getCustomPanel().storeValue("application.ipAddress", address);
    InstallationLog.info(address + " chosen as the IP Address");
    return true;
  }
}
