package com.ellaria.installation.services;

import com.ellaria.installation.services.impl.ServiceLoader;

/**
 * A factory for creating FileService objects.
 *
 *
 * @see com.ellaria.installation.services.FileService
 */
public class FileServiceFactory {

	private static FileServiceFactory mDefaultFileServiceFactory =
		new FileServiceFactory();
		
	private static ThreadLocal<FileService> sFileService = new ThreadLocal<FileService>();

	/** 
	 * Protected factory constructor.
	 */
	protected FileServiceFactory() {

	}

	/** 
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static FileServiceFactory newInstance() {
		return mDefaultFileServiceFactory;
	}

	/** 
	 * Gets the file service.
	 *
	 * @return the file service
	 */
	public FileService getFileService() {
		FileService fs = sFileService.get();

		if(fs == null) {
			fs = (FileService) ServiceLoader.loadService(FileService.class);
			
			sFileService.set(fs);
		}
		
		return fs;
	}
}
