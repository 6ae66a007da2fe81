/*
 * Supplies ServicesService objects through one shared factory instance: getInstance returns the
 * static instance created when the class initializes, and getServicesService asks ServiceLoader
 * for the ServicesService interface and casts the result.
 */
package com.ellaria.installation.services;

import com.ellaria.installation.services.impl.ServiceLoader;

public class ServicesServiceFactory {
	
	private static ServicesServiceFactory mDefaultServicesServiceFactory = new ServicesServiceFactory();
	
	/**
	 * Protected, so only this package and subclasses can construct another factory.
	 */
	protected ServicesServiceFactory () {}
	
	public static ServicesServiceFactory getInstance() {
		return mDefaultServicesServiceFactory;
	}
	
	public ServicesService getServicesService () {
		return (ServicesService) ServiceLoader.loadService(ServicesService.class);
	}
	
}
