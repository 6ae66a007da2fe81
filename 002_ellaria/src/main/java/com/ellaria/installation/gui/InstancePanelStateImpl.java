package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelStateImpl;

/**
 * Description: State implementation of the Instance name panel
 * 
 */
public class InstancePanelStateImpl extends BaseCustomPanelStateImpl
{
  protected static final String MISSING_PROPERTY_TITLE = 
    "instancePanel.missingProperty.title";
  protected static final String MISSING_PROPERTY_MSG = 
    "instancePanel.missingProperty.message";
    
  /**
   * A status message storing the execution error.
   */
  protected String message = "";

  /**
   * Perform execution behavior. The instance name stored at the target key
   * is validated and the installation is aborted if it is missing.
   */
  public void execute()
  {
    InstancePanel ip = (InstancePanel) getCustomPanel();
    String instanceName = ip.retrieveValue(
      ip.resolve(ip.getTargetRegistryKey()));

    if (null != instanceName) {
      instanceName = instanceName.trim();
    }
    
    if (!validate(instanceName)) {
      ip.abortInstallation(
        ip.resolveApplicationMessage(MISSING_PROPERTY_MSG,
        ip.getTargetRegistryKey()));
    }
  }
  
  public boolean queryExit() {
    InstancePanel ip = (InstancePanel) getCustomPanel();
    String instanceName = (String)(getCustomPanelUIImpl().getUserInput("value"));

    if (null != instanceName) {
      instanceName = instanceName.trim();
    }
        
    if (validate(instanceName)) {
      ip.storeValue(
        ip.resolve(ip.getTargetRegistryKey()), instanceName);
      return true;
    }
    return false;
  }
  
  /*
   * Auto-mode, we validate to see if the value has already been entered.
   * Interactive mode we always return true.
   */
  public boolean queryEnter() {
    InstancePanel ip = (InstancePanel) getCustomPanel();

    if (ip.isAutoMode()) {
      return !validate(ip.retrieveValue(
        ip.resolve(ip.getTargetRegistryKey())));
    }
    return true;
  }

  public boolean validate(String pInstanceName) {
    if (pInstanceName == null || pInstanceName.length() == 0) {
      getCustomPanel().setExecutionError("instancePanel.missingInstance.title",
        "instancePanel.missingInstance.message");
      return false;
    } 
    return true;
  }
}
