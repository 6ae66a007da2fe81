/*
 * Places a required-OS-patches list at "required_os_patches" under the install location. A file in
 * the install location named by CheckhostUtilities.getRequiredPatchesFile() takes precedence and
 * is copied over the target. Otherwise the configured resource is written to a temp file and
 * opened as a zip, and the entry with that same name is extracted to the target. Checked failures
 * are logged rather than thrown. mResource must be set before execute() runs.
 */
package com.ellaria.installation.runtime;

import com.ellaria.installation.base.BaseCustomAction;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.util.CheckhostUtilities;
import com.ellaria.installation.util.DeleteUtilities;
import com.ellaria.installation.util.FileUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class RequiredPatchesAction extends BaseCustomAction {

	/**
	 * Name of the installer resource holding the patches archive, passed unchanged to
	 * ResourceService.writeResourceToTempFile.
	 */
	private String mResource;

	public String getResource() {
		return mResource;
	}

	public void setResource(String pResource) {
		this.mResource = pResource;

	}

	@Override
	public void execute() {
		String requiredPatchesFileName = CheckhostUtilities
				.getRequiredPatchesFile();

		File installLocation = new File(
				retrieveValue("application.installLocation"));
		File requiredOSPatches = new File(installLocation,
				"required_os_patches");

		//check for override file
		File overrideFile = new File(installLocation, requiredPatchesFileName);
		// A failed copy is only logged, and execution then falls through to extracting from the
		// archive instead.
		if (overrideFile.exists()) {
			try {
				FileUtilities.copyFile(overrideFile, requiredOSPatches);
				InstallationLog.debug("Using override file " + overrideFile);
				// Returning here skips the archive entirely once the override copy succeeds.
				return;
			} catch (Exception e) {
				InstallationLog.warning("Failed to copy " + overrideFile
						+ " to " + requiredOSPatches);
				InstallationLog.debug(e);
			}
		}

		File tmpZipResource = null;
		ZipFile zipFile = null;
		try {

			ResourceService rs = (ResourceService) getInstallerProxy()
					.getService(ServiceType.RESOURCE_SERVICE);
			tmpZipResource = rs.writeResourceToTempFile(mResource);

			zipFile = new ZipFile(tmpZipResource);
			// getEntry returns null when the archive has no entry of that name, which leads to the
			// warning branch and leaves the target untouched.
			ZipEntry entry = zipFile.getEntry(requiredPatchesFileName);

			if (entry != null) {
				InstallationLog.debug("Extract " + requiredPatchesFileName
						+ " from " + tmpZipResource.getAbsolutePath() + " to "
						+ requiredOSPatches.getAbsolutePath());
				extractZipEntry(zipFile.getInputStream(entry),
						requiredOSPatches);
			} else {
				InstallationLog.warning("Failed to locate "
						+ requiredPatchesFileName);
			}

		} catch (ServiceException e) {
			InstallationLog.error("Error while obtaining resource service: "
					+ e.getMessage());
			InstallationLog.debug(e);
		} catch (ZipException e) {
			InstallationLog
					.error("Error while unpacking archive resource: "
							+ e.getMessage());
			InstallationLog.debug(e);
		} catch (IOException e) {
			InstallationLog
					.error("Error while unpacking archive resource: "
							+ e.getMessage());
			InstallationLog.debug(e);
		} finally {
			// The zip is closed before the temp file is deleted, releasing its handle on that
			// file. Both steps check for null because setup may have failed before either was
			// assigned.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					InstallationLog.debug(e);
				}
			}
			if (tmpZipResource != null) {
				DeleteUtilities.delete(tmpZipResource.getAbsolutePath(), false);
			}
		}
	}

	/**
	 * Copies the stream to the target in 10240-byte chunks, overwriting any existing file. Both
	 * streams are closed on every path, including the input stream opened by the caller. Errors
	 * are logged at debug level only, so the caller cannot tell whether extraction succeeded.
	 */
	private void extractZipEntry(InputStream pStream, File pTargetFile) {
		BufferedOutputStream out = null;
		byte buf[] = new byte[10240];
		try {
			out = new BufferedOutputStream(new FileOutputStream(pTargetFile),
					buf.length);
			int read = 0;

			// read returns -1 at end of stream. A zero-length read writes nothing, and the loop
			// continues.
			while ((read = pStream.read(buf)) >= 0) {
				if (read > 0) {
					out.write(buf, 0, read);
				}
			}
		} catch (FileNotFoundException e) {
			InstallationLog.debug(e);
		} catch (IOException e) {
			InstallationLog.debug(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					InstallationLog.debug(e);
				}
			}
			try {
				pStream.close();
			} catch (IOException e) {
				InstallationLog.debug(e);
			}
		}
	}
}
