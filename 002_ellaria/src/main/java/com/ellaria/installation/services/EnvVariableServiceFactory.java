package com.ellaria.installation.services;

import com.ellaria.installation.services.impl.ServiceLoader;

/**
 * A factory for creating EnvVariableService objects.
 *
 *
 * @see com.ellaria.installation.services.EnvVariableService
 */
public class EnvVariableServiceFactory {

	private static EnvVariableServiceFactory mDefaultEnvVariableServiceFactory =
		new EnvVariableServiceFactory();
	/** 
	 * Protected factory constructor.
	 */
	protected EnvVariableServiceFactory() {

	}

	/** 
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static EnvVariableServiceFactory getInstance() {
		return mDefaultEnvVariableServiceFactory;
	}

	/** 
	 * Gets the env variable service.
	 *
	 * @return the env variable service
	 */
	public EnvVariableService getEnvVariableService() {
		return (EnvVariableService) ServiceLoader.loadService(EnvVariableService.class);
	}
}
