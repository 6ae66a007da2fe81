package com.ellaria.installation.base;

/**
 * Thrown when an installation component asks for a service that is not available.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String pMessage) {
		super(pMessage);
	}
}
