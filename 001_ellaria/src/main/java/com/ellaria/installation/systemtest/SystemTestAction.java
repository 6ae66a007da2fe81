/*
 * Installer action that prepares the checkhost distribution and a requirements file, builds the
 * configured tests, runs them and stores the outcome as private values. execute calls the steps in
 * a fixed order: unpack checkhost, unpack the requirements file, parse the config lines into
 * properties and test classes, choose output file names, run, then delete what was extracted. The
 * steps pass data through stored values such as systemTest.checkhost.location,
 * systemTest.checkhost.requirementsFile and systemTest.htmlFile. Every extracted path is pushed on
 * mCleanup, and an exception in any step is logged and skips the remaining ones, cleanup included.
 */
package com.ellaria.installation.systemtest;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.DeleteUtilities;
import com.ellaria.installation.util.FileUtilities;
import com.ellaria.installation.util.PropertyUtilities;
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

public class SystemTestAction extends ConfigFileDrivenAction {
	/**
	 * Expanded by resolve into paths under the install location: the checkhost archive is unzipped
	 * into the first, and the bundled requirements file is written to the second.
	 */
	private static final String BUILTIN_CHECKHOST_DEST = "?{application.installLocation}?";
	private static final String BUILTIN_TEST_FILE      = "?{application.installLocation}??{/}?systemtest.dat";
	
	private String mCheckhostResource;
	private String mTestFileResource;
	/**
	 * Paths to delete after the run, popped last-in-first-out, so the requirements file goes
	 * first, then the checkhost folder, then the temporary archive.
	 */
	private Stack<String> mCleanup = new Stack<String>();
	
	@Override
	public void execute() {
		super.execute();
		setTitle(resolveApplicationMessage("systemTest.title"));
		try {
			unpackCheckhost();
			unpackTestFile();
			List<Test> tests = instantiateTests(readProperties());
			// Must run before runTests, which resolves the systemTest.htmlFile value stored here.
			setOutputFiles();
			runTests(tests);
			// Reached only if every earlier step succeeded; otherwise the extracted files stay in
			// place.
			cleanup();
		} catch (Exception e) {
			SwLogger.severe("Exception in execute()", e);
		}
	}
	
	protected void runTests(List<Test> pTests) {
		SystemTest test = new SystemTest(pTests, this, resolve("?{systemTest.htmlFile}?"));
		InstallationLog.debug("Running the tests");
		test.runTests();
		
		// Both flags are always stored, as "true" or "false", so a value from an earlier run is
		// overwritten either way.
		if (test.anyFailures())  {
			InstallationLog.debug("Failures found - setting systemTest.showReport to true");
			storePrivateValue("systemTest.showReport", "true");
		} else {
			InstallationLog.debug("No failures found - setting systemTest.showReport to false");
			storePrivateValue("systemTest.showReport", "false");
		}
		
		if (test.anyBlocking())  {
			InstallationLog.debug("Blocking failures found - setting systemTest.blockingFailed to true");
			storePrivateValue("systemTest.blockingFailed", "true");
		} else {
			InstallationLog.debug("No blocking failures found - setting systemTest.blockingFailed to false");
			storePrivateValue("systemTest.blockingFailed", "false");
		}
	}
	
	/**
	 * Picks the requirements file in order: a stored path that exists, then systemtest.dat in the
	 * installer directory, then the bundled resource written under the install location. Only the
	 * bundled copy is queued for deletion.
	 */
	protected void unpackTestFile() throws ServiceException, IOException {
		if (isValueStored("systemTest.checkhost.requirementsFile")) {
			File f = new File(retrieveValue("systemTest.checkhost.requirementsFile"));
			// A stored path that does not exist is ignored and replaced by the fallback chosen
			// below.
			if (f.exists()) {
				InstallationLog.debug("Checkhost requirements file overridden - using " + f.getAbsolutePath());
				return;
			}
		}
		
		File RequirementsFile = null;
		// Always null here, so the installer-directory check always runs.
		if (RequirementsFile == null) {
			File f_CD = new File(BootstrapUtilities.getInstallerDirectory() + "/systemtest.dat");
			if (f_CD.exists() && f_CD.canRead()) {
				RequirementsFile = f_CD;
			}
		}
		if (RequirementsFile == null) {
			RequirementsFile = new File(resolve(BUILTIN_TEST_FILE));
			ResourceService rs = (ResourceService)getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
			rs.writeResourceToFile(mTestFileResource, RequirementsFile);
			mCleanup.push(RequirementsFile.getAbsolutePath());
		}
		
		if (RequirementsFile != null) {
			storePrivateValue("systemTest.checkhost.requirementsFile", RequirementsFile.getAbsolutePath());
		} else {
			InstallationLog.warning("Unable to find the requirements file");	
		}
	}
	
	/**
	 * A stored location is resolved, removed and, if relative, taken against the installer
	 * directory; with none stored, "<installer dir>/../checkhost" is used. Either is accepted only
	 * if it is a directory holding the platform's script; otherwise the bundled archive is
	 * extracted.
	 */
	protected void unpackCheckhost() throws IOException, URISyntaxException, ServiceException {
		String checkhostLocation = null;
		if (!isValueStored("systemTest.checkhost.location")) {
			checkhostLocation = BootstrapUtilities.getInstallerDirectory() + "/../checkhost";
			storePrivateValue("systemTest.checkhost.location", checkhostLocation);
		} else {
			checkhostLocation = resolve(retrieveValue("systemTest.checkhost.location"));
			// Removed so a rejected override does not linger; the location is stored again on both
			// paths below.
			removeValue("systemTest.checkhost.location");
			if (!FileUtilities.isAbsolute(checkhostLocation)) {
				checkhostLocation = BootstrapUtilities.getInstallerDirectory() + "/" + checkhostLocation;
			}
		}
		File f = new File(checkhostLocation);
		if (f.exists() && f.isDirectory()) {
			// platform 1 is Windows
			String exe = getPlatform() == 1 ? "checkhost.bat" : "checkhost.ksh";
			File exeFile = new File(f, exe);
			if (exeFile.exists()) {
				storePrivateValue("systemTest.checkhost.location", f.getCanonicalPath());
				InstallationLog.debug("Checkhost distribution location overridden - using " + retrieveValue("systemTest.checkhost.location"));
				return;
			}
		}
		
		FileService fs = FileServiceFactory.newInstance().getFileService();
		
		File destination = new File(resolve(BUILTIN_CHECKHOST_DEST), "checkhost");
		// Any earlier checkhost folder is deleted first so stale files do not mix with the new
		// extraction.
		if (destination.exists()) {
			DeleteUtilities.delete(destination.getAbsolutePath(), false);
		}
		ResourceService rs = (ResourceService)getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
		f = rs.writeResourceToTempFile(mCheckhostResource);
		// Unzipped into the install location itself; the paths used below assume the entries sit
		// under a checkhost folder.
		ZipUtilities.unzip(resolve(BUILTIN_CHECKHOST_DEST), new ZipFile(f));
		mCleanup.push(f.getAbsolutePath());
		mCleanup.push(destination.getAbsolutePath());
		
		// Outside Windows the script and, if present, the perl folder get mode 0755 (octal: owner
		// rwx, others rx). A failure is logged and the run continues.
		if (getPlatform() != 1) {
			if (!fs.setPermissions(resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/checkhost.ksh"), 0755)) {
				InstallationLog.error("Failed to change permission on " + resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/checkhost.ksh"));
			}
			if (new File(resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/scripts/perl")).exists()) {
				if (!fs.setPermissions(resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/scripts/perl"), 0755)) {
					InstallationLog.error("Failed to change permission on " + resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/scripts/perl"));
				}
			}
		}
		
		storePrivateValue("systemTest.checkhost.location", destination.getAbsolutePath());
	}
	
	/**
	 * Each line whose first '=' is past position 0 becomes a trimmed, unescaped pair, so " a = b=c
	 * " gives key "a" and value "b=c". Lines starting with '=' or without one are skipped, and a
	 * repeated key keeps its last value.
	 */
	protected Properties readProperties() {
		Properties p = new Properties();
		String[] lines = retrieveFileLines();
		for (int i=0; i<lines.length; i++) {
			int x = lines[i].indexOf('=');
			if (x > 0) {
				p.put(PropertyUtilities.unescape(lines[i].substring(0, x).trim()),
					  PropertyUtilities.unescape(lines[i].substring(x+1).trim()));
			}
		}
		return p;
	}
	
	/**
	 * Reads the same lines again; each line without '=' is taken as a class name. The class needs
	 * a public no-argument constructor and must implement Test. Failures are logged and skipped,
	 * so the other tests still run.
	 */
	protected List<Test> instantiateTests(Properties pTestProperties) {
		String[] lines = retrieveFileLines();
		List<Test> l = new ArrayList<Test>(lines.length);
		for (int i=0; i<lines.length; i++) {
			int x = lines[i].indexOf('=');
			if (x < 0) {
				try {
					Class testClass = Class.forName(lines[i].trim());
					Test t = (Test)testClass.newInstance();
					// Action and properties are set before the test runs, so it can resolve values
					// and read its settings.
					t.setCustomAction(this);
					t.setProperties(pTestProperties);
					l.add(t);
					InstallationLog.debug("Instantiated test " + lines[i]);
				} catch (Exception e) {
					InstallationLog.error("Failed to instantiate test " + lines[i]);
					InstallationLog.debug(e);
				}
			}
		}
		return l;
	}
	
	/**
	 * Empties the stack, so a second call deletes nothing.
	 */
	protected void cleanup() {
		while (!mCleanup.empty()) {
			DeleteUtilities.delete(mCleanup.pop(), false);
		}
	}
	
	private void setOutputFiles() {
		// Both names share one timestamp (two-digit year, month, day, underscore, 24-hour time to
		// the second). Override values are stored verbatim, without resolve.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
		String now = sdf.format(new Date());
		if (isValueStored("systemTest.checkhost.reportFile.override")) {
			storePrivateValue("systemTest.checkhost.reportFile", retrieveValue("systemTest.checkhost.reportFile.override"));
		} else {
			storePrivateValue("systemTest.checkhost.reportFile", resolve("?{application.installLocation}??{/}?installation_checkhostreport_" + now + ".txt"));
		}
		if (isValueStored("systemTest.htmlFile.override")) {
			storePrivateValue("systemTest.htmlFile", retrieveValue("systemTest.htmlFile.override"));
		} else {
			storePrivateValue("systemTest.htmlFile", resolve("?{application.installLocation}??{/}?installation_systemcheck_" + now + ".html"));
		}
	}
	
	
	/**
	 * Resource names used by the unpack steps when falling back to the bundled copies; set before
	 * execute.
	 */
	public void setCheckhostResource(String mCheckhostResource) {
		this.mCheckhostResource = mCheckhostResource;
	}

	public String getCheckhostResource() {
		return mCheckhostResource;
	}

	public void setTestFileResource(String mTestFileResource) {
		this.mTestFileResource = mTestFileResource;
	}

	public String getTestFileResource() {
		return mTestFileResource;
	}
}
