/*
 * Adds and removes environment variables through native methods from libwin_services, loaded by
 * the static initializer. The two-argument overloads fill in defaults before calling the native
 * forms: value type REG_SZ and root key HKEY_CURRENT_USER.
 */
package com.ellaria.installation.services.impl;

import com.ellaria.installation.services.EnvVariableService;
import com.ellaria.installation.services.ResourceServiceFactory;

public class EnvVariableServiceImpl
  implements EnvVariableService
{
  static
  {
    ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");
  }
  
  protected EnvVariableServiceImpl() {}
  
  public native int addEnvVariable(String name, String value, String valueType, String rootKey);
  
  public native int removeEnvVariable(String name, String rootKey);
  
  public int addEnvVariable(String name, String value)
  {
    // Example: addEnvVariable("FOO", "bar") becomes addEnvVariable("FOO", "bar", "REG_SZ",
    // "HKEY_CURRENT_USER").
    return addEnvVariable(name, value, "REG_SZ", "HKEY_CURRENT_USER");
  }
  
  public int removeEnvVariable(String name)
  {
    return removeEnvVariable(name, "HKEY_CURRENT_USER");
  }
}
