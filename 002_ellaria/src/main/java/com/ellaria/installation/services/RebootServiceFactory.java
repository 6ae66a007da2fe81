package com.ellaria.installation.services;

import com.ellaria.installation.services.impl.ServiceLoader;

/**
 * A factory for creating RebootService objects.
 *
 *
 * @see com.ellaria.installation.services.RebootService
 */
public class RebootServiceFactory {
	private static RebootServiceFactory mDefaultRebootServiceFactory = new RebootServiceFactory();

	/** 
	 * Protected factory constructor.
	 */
	protected RebootServiceFactory() {

	}

	/** 
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static RebootServiceFactory getInstance() {

		return mDefaultRebootServiceFactory;
	}

	/** 
	 * Gets the reboot service.
	 *
	 * @return the reboot service
	 */
	public RebootService getRebootService() {
		return (RebootService) ServiceLoader.loadService(RebootService.class);
	}
}
