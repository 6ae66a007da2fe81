package com.ellaria.installation.services;

import com.ellaria.installation.services.impl.ServiceLoader;

/**
 * A factory for creating CredentialService objects.
 *
 *
 * @see com.ellaria.installation.services.CredentialService
 */
public class CredentialServiceFactory {

	private static CredentialServiceFactory mDefaultCredentialServiceFactory =
		new CredentialServiceFactory();
	/** 
	 * Protected factory constructor.
	 */
	protected CredentialServiceFactory() {

	}

	/** 
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static CredentialServiceFactory getInstance() {
		return mDefaultCredentialServiceFactory;
	}

	/** 
	 * Gets the credential service.
	 *
	 * @return the credential service
	 */
	public CredentialService getCredentialService() {
		return (CredentialService) ServiceLoader.loadService(CredentialService.class);
	}
}
