package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.util.DeleteUtilities;
import com.ellaria.installation.util.ZipUtilities;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * The purpose of this class is to restore the tmpresources dir to a previous extraction
 * version.
 * You can do this by setting "version" parameter and assuming you are
 * currently a new state where the version number is somehow different than the 
 * version number of a previous version which you want to extract.
 *
 */
public class RestoreTmpresourcesAction extends BaseCustomAction {

	private String version;
	
	public void setVersion (String newVersion) {
		version = newVersion;
	}
	
	public String getVersion() {
		return version;
	}
	
	@Override
	public void execute() {
		//first delete current tmpresources
		InstallationLog.debug("Removing current tmpresources");
		DeleteUtilities.delete(resolve("?{application.installLocation}?/tmpresources"), false);
		//restore the previous version tmpresources
		InstallationLog.debug("Restoring tmpresources of version " + resolve(version));
		File resources = new File(resolve("?{application.installLocation}?/res/" + version + "/resources"));
		try {
			File tmpresources = new File(resolve("?{application.installLocation}?/tmpresources"));
			InstallationLog.debug("Unzipping " + resolve("?{application.installLocation}?/res/" + version + "/resources"));
			ZipUtilities.unzip(resolve("?{application.installLocation}?/tmpresources"), new ZipFile(resources));
			// platform code 1 is Windows, which needs no permission change
			if (getPlatform() != 1) {
				InstallationLog.debug("Changing permissions on tmpresources");
				FileService fs = FileServiceFactory.newInstance().getFileService();
				if (!fs.setPermissions(tmpresources.getAbsolutePath(), 0755)) {
					InstallationLog.error("Failed to change permission on directory " + tmpresources.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			InstallationLog.error(e.getClass().getName() + " while extracting resources " + resolve(version));
			InstallationLog.debug(e);
		}
	}

}
