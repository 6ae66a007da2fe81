/*
 * Runs the installer's system self-test from its configuration file lines. First it makes a
 * checkhost distribution and a requirements file available, using stored or installer-folder
 * overrides where they exist and otherwise extracting built-in resources. It stores their paths
 * under systemTest.checkhost.* keys. It then reads those lines as key=value properties and as test
 * class names, instantiates each test, chooses timestamped report paths, runs the tests and stores
 * whether a report is shown and whether any failure blocks. Every extracted file or directory is
 * pushed onto a stack and deleted, last in first out, once the tests finish.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.base.InstallationMode;
import com.ellaria.installation.base.InstallerProxy;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.services.SecurityService;
import com.ellaria.installation.services.SecurityServiceFactory;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.DeleteUtilities;
import com.ellaria.installation.util.FileUtilities;
import com.ellaria.installation.util.PropertyUtilities;
import com.ellaria.installation.util.SubstitutionUtilities;
import com.ellaria.installation.util.ZipUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.zip.ZipFile;

/**
 * Implements InstallerProxy so this same object can answer service lookups: getService returns it
 * for the wizard, product and interaction services.
 */
public class PDISelfTestActionCmd extends ConfigFileDrivenAction implements InstallerProxy
{

	/**
	 * @return the htmlFile
	 */
	public String getHtmlFile()
	{
		// Null until setOutputFiles has run during execute.
		return htmlFile;
	}

	/**
	 * Octal permission mask: owner read/write/execute, group and others read/execute.
	 */
	private static final int		USER_MASK					= 0755;
	/**
	 * Template paths, expanded through resolve() each time they are used.
	 */
	private static final String		BUILTIN_CHECKHOST_DEST		= "?{application.installLocation}?";
	private static final String		BUILTIN_TEST_FILE			= "?{application.installLocation}??{/}?systemtest.dat";
	/**
	 * Paths to delete after the run. unpackCheckhost pushes the temporary archive and then the
	 * extracted directory, and unpackTestFile pushes the extracted requirements file, so cleanup
	 * removes them in reverse order.
	 */
	private final Stack<String>		mCleanup					= new Stack<String>();
	/**
	 * Resource name extracted when no valid checkhost location is configured; it must be set
	 * before execute runs.
	 */
	private String					mCheckhostResource;
	/**
	 * Resource name written out when neither an override nor an installer-folder requirements file
	 * is found; it must be set before execute runs.
	 */
	private String					mTestFileResource;
	private String					htmlFile;
	private String					productVersion;

	public void execute()
	{
		super.execute();

		setTitle(resolveApplicationMessage("systemTest.title"));

		// An exception in any step skips the remaining steps, including cleanup, and is only
		// logged.
		try
		{
			unpackCheckhost();
			unpackTestFile();
			// readProperties and instantiateTests read the same file lines, and every test
			// receives the same Properties object.
			List<Test> tests = instantiateTests(readProperties());
			// Must come before runTests, which resolves systemTest.htmlFile, the value this call
			// stores.
			setOutputFiles();
			runTests(tests);
			cleanup();
		}
		catch (Exception e)
		{
			SwLogger.severe("Exception in execute()", e);
		}
	}

	/**
	 * Run the system tests and store whether a report and blocking failures exist.
	 * 
	 * @param pTests
	 *            the collection of tests
	 */
	protected void runTests(List<Test> pTests)
	{
		// The report path is resolved from the value that setOutputFiles stored.
		LiteSystemTest test = new LiteSystemTest(pTests, this, resolve("?{systemTest.htmlFile}?"));

		InstallationLog.debug("Running the tests");

		test.runTests();

		// showReport is "true" exactly when at least one test failed, blocking or not.
		if (test.anyFailures())
		{
			InstallationLog.debug("Failures found - setting systemTest.showReport to true");
			storePrivateValue("systemTest.showReport", "true");
		}
		else
		{
			InstallationLog.debug("No failures found - setting systemTest.showReport to false");
			storePrivateValue("systemTest.showReport", "false");
		}

		// blockingFailed is tracked separately, so a non-blocking failure gives showReport "true"
		// with blockingFailed "false".
		if (test.anyBlocking())
		{
			InstallationLog.debug("Blocking failures found - setting systemTest.blockingFailed to true");
			storePrivateValue("systemTest.blockingFailed", "true");
		}
		else
		{
			InstallationLog.debug("No blocking failures found - setting " + "systemTest.blockingFailed to false");
			storePrivateValue("systemTest.blockingFailed", "false");
		}
	} //  runTests

	/**
	 * Picks the requirements file in order of precedence: a stored path that exists, then a
	 * readable systemtest.dat in the installer directory, then the built-in resource written into
	 * the install location.
	 */
	protected void unpackTestFile() throws ServiceException, IOException
	{
		// Check if the install-time properties specified another
		// test file location.

		if (isValueStored("systemTest.checkhost.requirementsFile"))
		{
			File f = new File(retrieveValue("systemTest.checkhost.requirementsFile"));

			// A stored path that does not exist falls through, and its stored value is overwritten
			// below with the path actually chosen.
			if (f.exists())
			{
				InstallationLog.debug("Checkhost requirements file overridden - " + "using " + f.getAbsolutePath());
				return;
			}
		}

		// First we check to see if the requirements file exists in the 
		// installer folder. If it's there, then we use it.

		File requirementsFile = null;
		File installerFile = new File(BootstrapUtilities.getInstallerDirectory() + "/systemtest.dat");

		if (installerFile.exists() && installerFile.canRead())
		{
			requirementsFile = installerFile;
		}

		// If that's no good, we just write out the built-in one.
		if (requirementsFile == null)
		{
			requirementsFile = new File(resolve(BUILTIN_TEST_FILE));

			ResourceService rs = (ResourceService) getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
			rs.writeResourceToFile(mTestFileResource, requirementsFile);

			// Only the extracted built-in copy is queued for deletion; an installer-folder file is
			// left in place.
			mCleanup.push(requirementsFile.getAbsolutePath());
		}

		if (requirementsFile != null)
		{
			storePrivateValue("systemTest.checkhost.requirementsFile", requirementsFile.getAbsolutePath());
		}

	}

	/**
	 * Afterwards systemTest.checkhost.location always holds the directory to use, either a
	 * validated override or the freshly extracted copy.
	 */
	protected void unpackCheckhost() throws IOException, URISyntaxException, ServiceException
	{
		/*
		 * Two cases to consider. If systemTest.checkhost.location is not yet
		 * defined, then we will default to the one included as a resource.
		 * 
		 * Alternately, if systemTest.checkhost.location already exists,
		 * then make sure it exists. If it does, then use it.
		 * 
		 * If the location is not valid, we will also use the resource.
		 */

		String checkhostLocation = null;

		// With no stored value, the default is a checkhost directory beside the installer
		// directory. It is stored now, but replaced below if it has no launcher script.
		if (!isValueStored("systemTest.checkhost.location"))
		{
			/*
			 * Default to location relative to the bootstrap directory.
			 */

			checkhostLocation = BootstrapUtilities.getInstallerDirectory() + "/../checkhost";

			storePrivateValue("systemTest.checkhost.location", checkhostLocation);
		}
		else
		{
			checkhostLocation = resolve(retrieveValue("systemTest.checkhost.location"));

			// Remove the stored location; it is stored again once validated
			removeValue("systemTest.checkhost.location");

			// Relative overrides are taken against the installer directory, for example
			// "tools/checkhost" becomes "<installerDir>/tools/checkhost".
			if (!FileUtilities.isAbsolute(checkhostLocation))
			{
				checkhostLocation = BootstrapUtilities.getInstallerDirectory() + "/" + checkhostLocation;
			}
		}

		File f = new File(checkhostLocation);

		// A location is accepted only if it is a directory holding the launcher script for the
		// current platform; otherwise the built-in copy is extracted.
		if (f.exists() && f.isDirectory())
		{
			// platform 1 is Windows
			String exe = (getPlatform() == 1) ? "checkhost.bat" : "checkhost.ksh";

			File exeFile = new File(f, exe);

			if (exeFile.exists())
			{
				// Accepted overrides are stored as canonical paths, with ".." segments removed.
				storePrivateValue("systemTest.checkhost.location", f.getCanonicalPath());

				InstallationLog.debug("Checkhost distribution location overridden - using "
						+ retrieveValue("systemTest.checkhost.location"));

				return;
			}
		}

		FileService fs = FileServiceFactory.newInstance().getFileService();
		// The extracted distribution is assumed to sit in a checkhost folder at the top of the
		// archive, because unzip targets the install location itself.
		File destination = new File(resolve(BUILTIN_CHECKHOST_DEST), "checkhost");

		ResourceService rs = (ResourceService) getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
		f = rs.writeResourceToTempFile(mCheckhostResource);

		ZipUtilities.unzip(resolve(BUILTIN_CHECKHOST_DEST), new ZipFile(f));

		// The temporary archive is pushed before the extracted directory, so the directory is
		// deleted first.
		mCleanup.push(f.getAbsolutePath());
		mCleanup.push(destination.getAbsolutePath());

		// Extracted files may lack execute bits, so the launcher script and the perl scripts
		// directory are set to USER_MASK. A failure is logged and does not stop the run.
		if (getPlatform() != 1)
		{
			if (!fs.setPermissions(resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/checkhost.ksh"), USER_MASK))
			{
				InstallationLog.error("Failed to change permission on "
						+ resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/checkhost.ksh"));
			}

			if (!fs.setPermissions(resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/scripts/perl"), USER_MASK))
			{
				InstallationLog.error("Failed to change permission on "
						+ resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/scripts/perl"));
			}
		}

		// Stored as an absolute path, not canonicalised as the override branch is.
		storePrivateValue("systemTest.checkhost.location", destination.getAbsolutePath());
	} // unpackCheckhost

	/**
	 * Each line is split at its first '=', and both sides are trimmed and unescaped; "a = b=c"
	 * gives key "a" and value "b=c". Lines without '=' or starting with '=' are skipped, and a
	 * later duplicate key replaces an earlier one.
	 */
	protected Properties readProperties()
	{
		Properties p = new Properties();

		String[] lines = retrieveFileLines();

		for (int i = 0; i < lines.length; ++i)
		{
			int x = lines[i].indexOf('=');

			if (x > 0)
			{
				p.put(
						PropertyUtilities.unescape(lines[i].substring(0, x).trim()),
						PropertyUtilities.unescape(lines[i].substring(x + 1).trim()));
			}
		}

		return p;
	} //  readProperties

	/**
	 * Lines without any '=' are taken as fully qualified test class names and created through
	 * their public no-argument constructor. A class that fails to load or instantiate is logged
	 * and skipped, so the list may be shorter than the number of such lines.
	 */
	protected List<Test> instantiateTests(Properties pTestProperties)
	{
		String[] lines = retrieveFileLines();

		// Sized for the worst case, in which every line is a test class name.
		List<Test> l = new ArrayList<Test>(lines.length);

		for (int i = 0; i < lines.length; ++i)
		{
			int x = lines[i].indexOf('=');

			if (x < 0)
			{
				try
				{
					Test t = (Test) Class.forName(lines[i].trim()).newInstance();

					t.setCustomAction(this);
					t.setProperties(pTestProperties);

					l.add(t);

					InstallationLog.debug("Instantiated test " + lines[i]);
				}
				catch (Exception e)
				{
					InstallationLog.error("Failed to instantiate test " + lines[i]);
					InstallationLog.debug(e);
				}
			}
		}

		return l;
	} //  instantiateTests

	/**
	 * Drains the stack completely, so a second call does nothing unless new paths have been
	 * pushed.
	 */
	protected void cleanup()
	{
		while (!mCleanup.empty())
		{
			DeleteUtilities.delete(mCleanup.pop(), false);
		}
	} //  cleanup

	/**
	 * Creates a throwaway temporary file only to find the system temporary directory, then makes a
	 * swifttokenclient subdirectory there. The method is static so the display panel can open the
	 * same folder.
	 */
	public static String getLogFolder()
	{
		try
		{

			File tempDir = File.createTempFile("pdiselftesttmp", ".txt").getParentFile();
			File logDir = new File(tempDir.getPath() + File.separator + "swifttokenclient");
			boolean isDirExist = logDir.mkdir();
			if (!isDirExist)
			{
				InstallationLog.error("Unable to create temporary file.");
			}
			return logDir.getPath();
		}
		catch (IOException e)
		{
			InstallationLog.error("Unable to create temporary file.");
			e.printStackTrace();
			// Fallback when the temporary file cannot be created; it yields null if the TMP
			// environment variable is unset.
			return System.getenv("TMP");
		}
	}

	private void setOutputFiles()
	{
		// Timestamp to the second with a two-digit year, so the text and HTML reports of one run
		// share a suffix and runs a second apart get distinct names.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
		String now = sdf.format(new Date());

		String logFolder = getLogFolder();

		String outputFile = logFolder + File.separator + "installation_checkhostreport_" + now + ".txt";
		storePrivateValue("systemTest.checkhost.reportFile", outputFile);

		// Kept in a field for getHtmlFile and also stored for runTests to resolve.
		htmlFile = logFolder + File.separator + "installation_systemcheck_" + now + ".html";
		storePrivateValue("systemTest.htmlFile", htmlFile);

		productVersion = logFolder + File.separator + "SwiftInstaller_productVersion_4.1.0";
		storePrivateValue("systemTest.SwiftInstaller_productVersion_4.1.0", logFolder);

		InstallationLog.debug("Swift_install_Product_Version 4.1.0");
	}

	private String getProductVersion()
	{
		return productVersion;
	}

	/**
	 * @param aCheckhostResource
	 *            The checkhost resource to set.
	 */
	public void setCheckhostResource(String aCheckhostResource)
	{
		mCheckhostResource = aCheckhostResource;
	}

	/**
	 * @return Returns the checkhost resource.
	 */
	public String getCheckhostResource()
	{
		return mCheckhostResource;
	}

	/**
	 * Set the test file resource.
	 * 
	 * @param aTestFileResource
	 */
	public void setTestFileResource(String aTestFileResource)
	{
		mTestFileResource = aTestFileResource;
	}

	/**
	 * Get the test file resource.
	 * 
	 * @return String
	 */
	public String getTestFileResource()
	{
		return mTestFileResource;
	}

	/**
	 * @see com.ellaria.installation.base.InstallerProxy#substitute(java.lang.String)
	 */
	public String substitute(String pString)
	{
		pString = SubstitutionUtilities.substitute(pString);
		return pString;
	}

	/**
	 * @see com.ellaria.installation.base.InstallerProxy#getService(com.ellaria.installation.base.ServiceType)
	 */
	public Object getService(ServiceType service) throws ServiceException
	{
		// Any service other than the four listed throws ServiceException, which callers such as
		// the unpack steps propagate.
		Object returnObj = null;

		switch (service)
		{
			case WIZARD_SERVICE:
				returnObj = this;
				break;
			case PRODUCT_SERVICE:
				returnObj = this;
				break;
			case INTERACTION_SERVICE:
				returnObj = this;
				break;
			case RESOURCE_SERVICE:
				returnObj = ResourceServiceFactory.getResourceService();
				break;
			default:
				throw new ServiceException("Service not implemented: " + service);
		}
		return returnObj;
	}

	/**
	 * @return InstallationMode.
	 * @see com.ellaria.installation.base.InstallerProxy#getInstallationMode()
	 */
	public InstallationMode getInstallationMode()
	{

		// Delegates to the installer runtime's global instance rather than to stored values.
		return com.ellaria.installation.installer.runtime.Runtime.getRuntime().getInstallationMode();
	}

	/**
	 * Check if user is Administrator/Root
	 * 
	 * @return true if the user is an administrator or the check is bypassed
	 */
	public static boolean isUserAdmin()
	{
		String bypassAdmincheck = System.getenv("BYPASS_ADMINCHECK");
		boolean bypass = "yes".equalsIgnoreCase(bypassAdmincheck);
		if (bypass)
		{
			return true;
		}

		SecurityServiceFactory ssf = SecurityServiceFactory.newInstance();

		if (ssf == null)
		{
			return false;
		}

		SecurityService ss = ssf.getSecurityService();

		if (ss == null)
		{
			return false;
		}

		if (!ss.isCurrentUserAdmin())
		{
			return false;
		}

		return true;
	}

}
