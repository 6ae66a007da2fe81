/*
 * Describes the panel that asks for an application instance name, holding its title message key
 * and the registry key, "application.instanceName" by default, under which the name is stored.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

/**
 * Prompts the user for a name for the application.
 * 
 */
public class InstancePanel extends BaseCustomPanel
{
  private String mKey = "application.instanceName";

  public InstancePanel() {
    setup();
  }

  public InstancePanel(DataRegistry pDataRegistry, int pPlatform)
  {
    super(pDataRegistry, pPlatform);
    setup();
  }

  protected void setup() 
  {
    setTitle("instancePanel.title");
  }

  public String getTargetRegistryKey() {
    return mKey;
  }
  
  public void setTargetRegistryKey(String pKey) {
    // Replaces the key the Swing view resolves when it looks up a stored name.
    mKey = pKey;
  }
}
