package com.ellaria.installation.services;

import com.ellaria.installation.services.impl.ServiceLoader;

/**
 * A factory for creating RegistryService objects.
 *
 *
 * @see com.ellaria.installation.services.RegistryService
 */
public class RegistryServiceFactory {

	private static RegistryServiceFactory mDefaultRegistryServiceFactory = new RegistryServiceFactory();

	/** 
	 * Protected factory constructor.
	 */
	protected RegistryServiceFactory() {

	}

	/** 
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static RegistryServiceFactory getInstance() {
		return mDefaultRegistryServiceFactory;
	}

	/** 
	 * Gets the registry service.
	 *
	 * @return the registry service
	 */
	public RegistryService getRegistryService() {
		RegistryService svc = (RegistryService) ServiceLoader.loadService(RegistryService.class);
		
		svc.setMode(RegistryService.Mode.b32_bit);
		
		return svc;
	}
	
	public RegistryService getRegistryService(RegistryService.Mode pMode) {
		RegistryService svc = (RegistryService) ServiceLoader.loadService(RegistryService.class);
		
		svc.setMode(pMode);
		
		return svc;
	}
}
