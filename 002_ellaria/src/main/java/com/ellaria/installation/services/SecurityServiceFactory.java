package com.ellaria.installation.services;

import com.ellaria.installation.services.impl.ServiceLoader;

/**
 * A factory for creating SecurityService objects.
 *
 *
 * @see com.ellaria.installation.services.SecurityService
 */
public class SecurityServiceFactory {

	private static SecurityServiceFactory sDefaultSecurityService = new SecurityServiceFactory();
	private static ThreadLocal<SecurityService> sSecurityService = new ThreadLocal<SecurityService>();

	/** 
	 * Protected factory constructor.
	 */
	protected SecurityServiceFactory() {

	}

	/** 
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static SecurityServiceFactory newInstance() {
		return sDefaultSecurityService;
	}

	/** 
	 * Gets the security service.
	 *
	 * @return the security service
	 */
	public SecurityService getSecurityService() {
		SecurityService fs = sSecurityService.get();

		if(fs == null) {
			fs = (SecurityService) ServiceLoader.loadService(SecurityService.class);
			
			sSecurityService.set(fs);
		}
		
		return fs;
	}
}
