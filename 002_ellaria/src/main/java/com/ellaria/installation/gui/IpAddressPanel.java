/*
 * Carries the two flags named for IPv4 and IPv6 filtering through plain getters and setters.
 * mFilterV4 starts false and mFilterV6 starts true, and neither constructor changes them.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.DataRegistry;

public class IpAddressPanel extends BaseCustomPanel
{
  private boolean mFilterV4 = false;
  private boolean mFilterV6 = true;

  public IpAddressPanel() {
  }
  
  public IpAddressPanel(DataRegistry pDataRegistry, int pPlatform)
  {
    super(pDataRegistry, pPlatform);
  }
  
  public void setFilterV4(boolean pFilterV4) {
    mFilterV4 = pFilterV4;
  }
  
  public void setFilterV6(boolean pFilterV6) {
    mFilterV6 = pFilterV6;
  }
  
  public boolean getFilterV4() {
    return mFilterV4;
  }
  
  public boolean getFilterV6() {
    return mFilterV6;
  }
}
