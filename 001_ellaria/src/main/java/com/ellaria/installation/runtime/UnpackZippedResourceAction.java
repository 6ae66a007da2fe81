package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.FileUtilities;
import com.ellaria.installation.util.ZipUtilities;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 *   Unzip a component from the installer resources to a target location.
 */
public class UnpackZippedResourceAction extends BaseCustomAction {

	private String mResource;
	private String mDestination;
	private String mAbortOnError = "false";

	public void setResource(String s)
	{
		mResource = s;
	}
	public String getResource()
	{
		return mResource;
	}

	public void setDestination(String s)
	{
		mDestination = s;
	}
	public String getDestination()
	{
		return mDestination;
	}

	public void setAbortOnError(String s)
	{
		mAbortOnError = s;
	}
	public String getAbortOnError()
	{
		return mAbortOnError;
	}

    public void execute()
	{
		String dest = resolve(mDestination);
		InstallationLog.debug("Unzipping " + mResource + " to " + dest);

		try
		{
			// make sure the directory exists!
			(new File(dest)).mkdirs();

			// get the stream on the .zip file
		    ResourceService rs = (ResourceService) getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
			InputStream in = rs.getResourceAsStream(mResource);
			File tmpZip = File.createTempFile(this.getClass().getSimpleName(), "" + Thread.currentThread().getId() + System.currentTimeMillis(), new File(BootstrapUtilities.getTempDir()));
			FileUtilities.writeStreamToFile(in, tmpZip);
			ZipUtilities.unzip(dest, new ZipFile(tmpZip));
			if (getPlatform() != 1)
			{
				// on Unix, chmod the directory so that the unpacked
				// component can be executed.
				FileService fs = FileServiceFactory.newInstance().getFileService();
				// here we make sure the directory is readable and executable
				// for everyone and writable for the owner.
				if (!fs.setPermissions(dest, 0755))
				{
					InstallationLog.error("Failed to change permission on directory " + dest);
				}
			}
			// any error during deletion is not considered an installation error and can be ignored 
			tmpZip.delete();
			tmpZip.deleteOnExit();
		}
		catch (Exception e)
		{
			InstallationLog.error("Error while unpacking archive resource: " + e.getMessage());
			if ("true".equals(mAbortOnError.toLowerCase()))
			{
				abortInstallationAndLog("Error while unpacking archive resource: Installation aborted");
			}
			InstallationLog.debug(e);
		}
    }
}
