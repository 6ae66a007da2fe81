/*
 * Runs the installer's system self-test and records its outcome as private values for later steps.
 * execute drives a fixed order: unpack a checkhost script distribution and a requirements file (or
 * reuse ones already in place), build Test objects from the configuration file lines, choose
 * timestamped report paths, run the tests, then delete what was unpacked. The unpack steps must
 * come first because they store the locations the tests read, and setOutputFiles must precede
 * runTests because runTests resolves the stored report path. The mCleanup stack is the shared
 * state between the unpack methods and cleanup. Through getService the class also answers wizard,
 * product and interaction requests with itself.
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

public class PDISelfTestActionCmd extends ConfigFileDrivenAction implements
		InstallerProxy {

	/**
	 * Absolute paths of files and folders the unpack methods created; cleanup deletes them last-in
	 * first-out, so the extracted folder goes before the temporary zip it came from.
	 */
	private final Stack<String> mCleanup = new Stack<String>();

	private String mCheckhostResource;
	private String mTestFileResource;
	/**
	 * Octal Unix mode: owner read/write/execute, group and others read/execute.
	 */
	private static final int USER_MASK = 0755;
	/**
	 * Placeholder strings are expanded by resolve() at each use, not here.
	 */
	private static final String BUILTIN_CHECKHOST_DEST = "?{application.installLocation}?";
	private static final String BUILTIN_TEST_FILE = "?{application.installLocation}??{/}?systemtest.dat";

	/**
	 * Report path chosen by setOutputFiles; null until execute has reached that step.
	 */
	private String htmlFile;
	private String productVersion;
	
	public String getHtmlFile() {
		return htmlFile;
	}

	/**
	 * This method is where a subclass overrides to perform the custom actions.
	 */
	public void execute() {
		super.execute();
		setTitle(resolveApplicationMessage("systemTest.title"));
		// Any exception ends the sequence at that point, so cleanup is skipped and unpacked files
		// stay on disk; the error is only logged.
		try {
			unpackCheckhost();
			unpackTestFile();
			// readProperties and instantiateTests parse the same configuration lines, splitting
			// them by whether they contain '='.
			List<Test> tests = instantiateTests(readProperties());
			setOutputFiles();
			runTests(tests);
			cleanup();
		} catch (Exception e) {
			SwLogger.severe("Exception in execute()", e);
		}
	}

	/**
	 * The two flags are stored as the strings "true" or "false", never left unset once this method
	 * finishes.
	 */
	protected void runTests(List<Test> pTests) {
		LiteSystemTest test = new LiteSystemTest(pTests, this,
				resolve("?{systemTest.htmlFile}?"));
		InstallationLog.debug("Running the tests");
		test.runTests();
		if (test.anyFailures()) {
			InstallationLog
					.debug("Failures found - setting systemTest.showReport to true");
			storePrivateValue("systemTest.showReport", "true");
		} else {
			InstallationLog
					.debug("No failures found - setting systemTest.showReport to false");
			storePrivateValue("systemTest.showReport", "false");
		}
		if (test.anyBlocking()) {
			InstallationLog
					.debug("Blocking failures found - setting systemTest.blockingFailed to true");
			storePrivateValue("systemTest.blockingFailed", "true");
		} else {
			InstallationLog
					.debug("No blocking failures found - setting systemTest.blockingFailed to false");
			storePrivateValue("systemTest.blockingFailed", "false");
		}
	}

	/**
	 * Precedence: a stored requirements path that exists is kept as is; otherwise a readable
	 * systemtest.dat in the installer directory is used and left in place; otherwise the bundled
	 * resource is written to the install location and queued for deletion. A stored path to a
	 * missing file falls through and is overwritten.
	 */
	protected void unpackTestFile() throws ServiceException, IOException {
		// see if the requirements file is already set
		if (isValueStored("systemTest.checkhost.requirementsFile")) {
			final File overriddenFile = new File(
					retrieveValue("systemTest.checkhost.requirementsFile"));
			if (overriddenFile.exists()) {
				InstallationLog
						.debug("Checkhost requirements file overridden - using "
								+ overriddenFile.getAbsolutePath());
				return;
			}
		}
		File requirementsFile = null;
		final File installerTestFile = new File(BootstrapUtilities
				.getInstallerDirectory()
				+ "/systemtest.dat");
		if (installerTestFile.exists() && installerTestFile.canRead()) {
			requirementsFile = installerTestFile;
		}
		// Otherwise try the installation location
		if (requirementsFile == null) {
			requirementsFile = new File(resolve(BUILTIN_TEST_FILE));
			final ResourceService resourceService = (ResourceService) this
					.getInstallerProxy().getService(
							ServiceType.RESOURCE_SERVICE);
			resourceService
					.writeResourceToFile(mTestFileResource, requirementsFile);
			mCleanup.push(requirementsFile.getAbsolutePath());
		}
		if (requirementsFile != null) {
			storePrivateValue("systemTest.checkhost.requirementsFile",
					requirementsFile.getAbsolutePath());
		}
	}

	/**
	 * Chooses the checkhost folder. With no stored location the default is the installer directory
	 * plus "/../checkhost"; a stored value is resolved and, if relative, prefixed with the
	 * installer directory, so "tools/checkhost" under /opt/inst becomes /opt/inst/tools/checkhost.
	 * The folder is accepted only if it holds the platform's script; otherwise the bundled archive
	 * is extracted instead.
	 */
	protected void unpackCheckhost() throws IOException, URISyntaxException,
			ServiceException {
		String checkhostLocation = null;
		// Check the property and override it
		if (!isValueStored("systemTest.checkhost.location")) {
			checkhostLocation = BootstrapUtilities.getInstallerDirectory()
					+ "/../checkhost";
			storePrivateValue("systemTest.checkhost.location", checkhostLocation);
		} else {
			checkhostLocation = resolve(retrieveValue("systemTest.checkhost.location"));
			// Dropping the value here means a rejected candidate is not left stored; it is
			// replaced by the canonical path or by the extracted location.
			removeValue("systemTest.checkhost.location");
			if (!FileUtilities.isAbsolute(checkhostLocation)) {
				checkhostLocation = BootstrapUtilities.getInstallerDirectory()
						+ "/" + checkhostLocation;
			}
		}
		// Check if the location is sane
		final File checkhostDir = new File(checkhostLocation);
		if (checkhostDir.exists() && checkhostDir.isDirectory()) {
			// platform 1 is Windows
			final String exe = (getPlatform() == 1 ? "checkhost.bat"
					: "checkhost.ksh");
			final File exeFile = new File(checkhostDir, exe);
			if (exeFile.exists()) {
				storePrivateValue("systemTest.checkhost.location",
						checkhostDir.getCanonicalPath());
				InstallationLog
						.debug("Checkhost distribution location overridden - using "
								+ retrieveValue("systemTest.checkhost.location"));
				return;
			}
		}
		// Unpack the builtin checkhost distro
		final FileService fileService = FileServiceFactory.newInstance()
				.getFileService();
		// Where the archive's checkhost folder lands after extraction into the install location;
		// this path is stored and queued for deletion.
		final File destination = new File(resolve(BUILTIN_CHECKHOST_DEST),
				"checkhost");
		final ResourceService resourceService = (ResourceService) this
				.getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
		File zipFile = resourceService
				.writeResourceToTempFile(mCheckhostResource);
		ZipUtilities.unzip(resolve(BUILTIN_CHECKHOST_DEST), new ZipFile(zipFile));
		// The zip is pushed before the folder, so cleanup deletes the folder first.
		mCleanup.push(zipFile.getAbsolutePath());
		mCleanup.push(destination.getAbsolutePath());
		// On non-Windows platforms the script and scripts/perl get mode 0755 so they can run; a
		// failure is logged and the test run continues.
		if (getPlatform() != 1) {
			if (!fileService
					.setPermissions(
							resolve(BUILTIN_CHECKHOST_DEST
									+ "/checkhost/checkhost.ksh"), USER_MASK)) {
				InstallationLog
						.error("Failed to change permission on "
								+ resolve(BUILTIN_CHECKHOST_DEST
										+ "/checkhost/checkhost.ksh"));
			}
			if (!fileService
					.setPermissions(
							resolve(BUILTIN_CHECKHOST_DEST
									+ "/checkhost/scripts/perl"), USER_MASK)) {
				InstallationLog
						.error("Failed to change permission on "
								+ resolve(BUILTIN_CHECKHOST_DEST
										+ "/checkhost/scripts/perl"));
			}
		}
		storePrivateValue("systemTest.checkhost.location",
				destination.getAbsolutePath());
	}

	/**
	 * Each line with '=' after at least one character becomes a property, split at the first '='
	 * so values may contain '='; key and value are trimmed and unescaped. "timeout = 30" gives key
	 * "timeout", value "30". A repeated key keeps its last value; lines starting with '=' are
	 * ignored.
	 */
	protected Properties readProperties() {
		final Properties props = new Properties();
		final String[] lines = retrieveFileLines();
		for (int i = 0; i < lines.length; i++) {
			final int separatorIndex = lines[i].indexOf('=');
			if (separatorIndex > 0) {
				props.put(PropertyUtilities.unescape(lines[i].substring(0,
						separatorIndex).trim()), PropertyUtilities
						.unescape(lines[i].substring(separatorIndex + 1)
								.trim()));
			}
		}
		return props;
	}

	/**
	 * Each line without '=' is taken as a class name and created through its no-argument
	 * constructor, then given this action and the shared properties. A blank line trims to "" and
	 * fails to load, so it is logged as a failed test and skipped; the list holds only the tests
	 * that were created.
	 */
	protected List<Test> instantiateTests(final Properties pTestProperties) {
		final String[] lines = retrieveFileLines();
		final List<Test> tests = new ArrayList<Test>(lines.length);
		for (int i = 0; i < lines.length; i++) {
			final int separatorIndex = lines[i].indexOf('=');
			if (separatorIndex < 0) {
				try {
					Test test = (Test) Class.forName(lines[i].trim())
							.newInstance();
					test.setCustomAction(this);
					test.setProperties(pTestProperties);
					tests.add(test);
					InstallationLog.debug("Instantiated test " + lines[i]);
				} catch (Exception e) {
					InstallationLog.error("Failed to instantiate test "
							+ lines[i]);
					InstallationLog.debug(e);
				}
			}
		}
		return tests;
	}

	protected void cleanup() {
		while (!mCleanup.empty()) {
			DeleteUtilities.delete(mCleanup.pop(), false);
		}
	}
	
	/**
	 * Creates and deletes a probe temp file only to learn the system temp directory, then makes a
	 * fixed subfolder there. mkdir returns false when the folder already exists, so an error is
	 * logged only if it is still not a directory; the path is returned either way. If the probe
	 * cannot be created, the TMP environment variable is returned instead, which may be null.
	 */
	public static String getLogFolder() {
		try
		{
			File temp = File.createTempFile("pdiselftesttmp", ".txt");
			File tempDir = temp.getParentFile();
			// the probe file is only needed to locate the temp directory
			temp.delete();
			boolean isDirExist = false;
			File folder = new File(tempDir.getPath() + File.separator  + "swifttokenclient");
			isDirExist = folder.mkdir();
			if (!isDirExist && !folder.isDirectory())
			{
				InstallationLog.error("Unable to create temporary file.");
			}

			return folder.getPath();
		}
		catch(IOException e)
		{
	  		InstallationLog.error("Unable to create temporary file.");
	  		e.printStackTrace();
			return System.getenv("TMP");
		}   	   	
	}

	/**
	 * One timestamp in yyMMdd_HHmmss form is shared by the text and HTML report names, so reports
	 * from the same run pair up; both go into the getLogFolder directory.
	 */
	private void setOutputFiles() {

		SimpleDateFormat df = new SimpleDateFormat("yyMMdd_HHmmss");
		Date dt = new Date(); 
		String now = df.format(dt);
		
		String logFolder = getLogFolder();
		
		String outputFile = logFolder + File.separator + "installation_checkhostreport_" + now + ".txt";
		storePrivateValue("systemTest.checkhost.reportFile", outputFile);
			
		htmlFile = logFolder + File.separator + "installation_systemcheck_" + now + ".html";
		storePrivateValue("systemTest.htmlFile", htmlFile);
		productVersion = logFolder + File.separator + "SwiftInstaller_productVersion_4.2.1";
		storePrivateValue("systemTest.SwiftInstaller_productVersion_4.2.1", logFolder);
		InstallationLog.debug("Swift_install_Product_Version 4.2.1");
	}

	private String getProductVersion() {
		return productVersion;
	}
	
	public void setCheckhostResource(String aCheckhostResource) {
		mCheckhostResource = aCheckhostResource;
	}

	public String getCheckhostResource() {
		return mCheckhostResource;
	}

	public void setTestFileResource(String aTestFileResource) {
		mTestFileResource = aTestFileResource;
	}

	public String getTestFileResource() {
		return mTestFileResource;
	}

	public String substitute(String pString) {
		pString = SubstitutionUtilities.substitute(pString);
		return pString;
	}

	/**
	 * Wizard, product and interaction requests are served by this object; resource requests go to
	 * the shared factory; any other type throws ServiceException.
	 */
	public Object getService(ServiceType service) throws ServiceException {
		switch (service) {
		case WIZARD_SERVICE:
			return this;
		case PRODUCT_SERVICE:
			return this;
		case INTERACTION_SERVICE:
			return this;
		case RESOURCE_SERVICE:
			return ResourceServiceFactory.getResourceService();
		default:
			throw new ServiceException("Service not implemented: " + service);
		}
	}

	public InstallationMode getInstallationMode() {
		return com.ellaria.installation.installer.runtime.Runtime.getRuntime().getInstallationMode();
	}
	
	/**
	 * The environment variable BYPASS_ADMINCHECK set to "yes" (any case) returns true without
	 * consulting the security service. A missing factory or service counts as not admin.
	 */
	public static boolean isUserAdmin() {
		if ( "yes".equalsIgnoreCase( System.getenv("BYPASS_ADMINCHECK") ) ) {
			return true;
		}

		SecurityServiceFactory ssf = SecurityServiceFactory.newInstance();
		if (null == ssf) {
			return false;
		}
		SecurityService ss = ssf.getSecurityService();
		if (null == ss) {
			return false;
		}
		if (false == ss.isCurrentUserAdmin()) {
			return false;
		}
		return true;
	}	
}
