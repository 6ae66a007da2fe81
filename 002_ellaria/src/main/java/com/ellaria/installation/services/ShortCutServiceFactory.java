/*
 * Supplies ShortCutService objects through one shared factory instance: getInstance returns the
 * static instance, and getShortCutService requests that interface from ServiceLoader and casts the
 * returned object.
 */
package com.ellaria.installation.services;

import com.ellaria.installation.services.impl.ServiceLoader;

public class ShortCutServiceFactory
{
  private static ShortCutServiceFactory mDefaultShortCutServiceFactory = new ShortCutServiceFactory();
  
  /**
   * Protected, so only this package and subclasses can construct another factory.
   */
  protected ShortCutServiceFactory() {}
  
  public static ShortCutServiceFactory getInstance()
  {
    return mDefaultShortCutServiceFactory;
  }
  
  public ShortCutService getShortCutService()
  {
    return (ShortCutService)ServiceLoader.loadService(ShortCutService.class);
  }
}
