/*
 * Backs CredentialService with native methods from libwin_services. The static initializer asks
 * the resource service to load that library when the class is first initialized, before any of its
 * methods can run. VerifyCredential passes its three arguments unchanged to the native
 * checkCredential.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.services.CredentialService;
import com.ellaria.installation.services.ResourceServiceFactory;

public class CredentialServiceImpl implements CredentialService
{
  static
  {
    ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");
  }
  
  public native boolean IsCurrentUserAdministrator();
  
  public native boolean checkCredential(String domain, String userName, String password);
  
  public boolean VerifyCredential(String domain, String UserName, String passwd)
  {
    return checkCredential(domain, UserName, passwd);
  }
  
  public native String getCurrentUserName();
  
  public native String getDomainName();
  
  public native boolean checkLicense(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6);
}
