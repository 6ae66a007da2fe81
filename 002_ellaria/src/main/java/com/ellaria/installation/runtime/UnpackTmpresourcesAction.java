/*
 * Runs the unpacking action repeatedly, deleting the previous run's tmpresources directory before
 * each new unpack; execute records that directory for the next call.
 */
package com.ellaria.installation.runtime;

import com.ellaria.installation.util.DeleteUtilities;

import java.io.File;

/**
 @exclude
 */

public class UnpackTmpresourcesAction extends UnpackZippedResourceAction
{
  protected boolean firstTime = true;
  protected File previousTmpresources = null;

  /**
    * Deletes the previously unpacked tmpresources directory before unpacking again.
    */
  public void execute()
  {
    // On the first call previousTmpresources is still null, so the delete is skipped.
    if (!firstTime)
    {
      DeleteUtilities.delete(this.previousTmpresources.getAbsolutePath(), false);
    }

    super.execute();
    this.firstTime = false;
    this.previousTmpresources = new File(resolve(this.getDestination()), "tmpresources");
  }
}
