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
  Action that expands (unzips) a packed resource archive.

  The resources are taken out of the archive and expanded into the specified
  directory. Will create the specified directory if it does not currently
  exist.
 @exclude
 */

public class UnpackZippedResourceAction extends BaseCustomAction
{
  /**
    * Resource.
    */
  private String mResource;

  /**
    * Destination.
    */
  private String mDestination;

  /**
    * Set method for mResource.
    *
    * @param s The value to set mResource to.
    */
  public void setResource(String s)
  {
    mResource = s;
  }

  /**
    * Get method for mResource.
    *
    * @return The value of mResource.
    */
  public String getResource()
  {
    return mResource;
  }

  /**
    * Set method for mDestination.
    *
    * @param s The value to set mDestination to.
    */
  public void setDestination(String s)
  {
    mDestination = s;
  }

  /**
    * Get method for mDestination.
    *
    * @return The value of mDestination.
    */
  public String getDestination()
  {
    return mDestination;
  }

  /**
    * Main method that executes the custom action.
    */
  public void execute()
  {
    String destination = resolve(mDestination);

    InstallationLog.debug("Unzipping " + mResource + " to " + destination);

    try
    {
      new File(destination).mkdirs();  // Does not test if we fail here.

      ResourceService rs = (ResourceService) getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);

      InputStream in = rs.getResourceAsStream(mResource);
      File tmpZip = File.createTempFile(getClass().getSimpleName(),
                                        "" + Thread.currentThread().getId() + System.currentTimeMillis(),
                                        new File(BootstrapUtilities.getTempDir()));
      FileUtilities.writeStreamToFile(in, tmpZip);

      ZipUtilities.unzip(destination, new ZipFile(tmpZip));

      if (getPlatform() != 1)
      {
        FileService fs = FileServiceFactory.newInstance().getFileService();

        // Change permission to 0755
        if (!fs.setPermissions(destination, 0755))
        {
          InstallationLog.error("Failed to change permission on directory " + destination);
        }
      }

      tmpZip.delete();
      tmpZip.deleteOnExit();
    }
    catch (Exception e)
    {
      InstallationLog.error("Error while unpacking archive resource: " + e.getMessage());
      InstallationLog.debug(e);
    }
  }
}
