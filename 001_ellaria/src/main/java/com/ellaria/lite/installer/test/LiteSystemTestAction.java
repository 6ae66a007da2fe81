package com.ellaria.lite.installer.test;

import com.ellaria.installation.base.ConfigFileDrivenAction;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.systemtest.Test;
import com.ellaria.installation.util.BootstrapUtilities;
import com.ellaria.installation.util.DeleteUtilities;
import com.ellaria.installation.util.FileUtilities;
import com.ellaria.installation.util.PropertyUtilities;
import com.ellaria.installation.util.ZipUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.zip.ZipFile;

/**
 * System Test custom action.<P>
 * 
 * The custom action first copies the required files to the target machine, 
 * these being the checkhost utility and the file that lists the tests to be 
 * run.  Then, the action instantiates the required tests and runs them.
 * Once complete, the results of the tests are stored for the result screen.
 */
public class LiteSystemTestAction extends ConfigFileDrivenAction {
    
    /**
     * The resource containing the checkhost zipped distribution.
     */
    private String mCheckhostResource;
    
    /**
     * The resource containing the file listing the required tests.
     */
    private String mTestFileResource;
    
    /**
     * Control constants.
     */
    private static final int USER_MASK = 0755;
    
    /**
     * Destination for checkhost.
     */
    private static final String BUILTIN_CHECKHOST_DEST = 
                                                       "?{application.installLocation}?";
    
    /**
     * Destination for the test definition file.
     */
    private static final String BUILTIN_TEST_FILE = 
                             "?{application.installLocation}??{/}?systemtest.dat";
    
    /**
     * The stack of files / directories to be removed once finished.
     */
    private final Stack<String> mCleanup = new Stack<String>();

    
    /**
     * Performs System Test-specific init, and runs the tests.<P>
     */
    public void execute() {
        super.execute();
        
        setTitle(resolveApplicationMessage("systemTest.title"));
        
        // Any exception from a step is only logged, so execute never throws; a failure skips every
        // later step, including the tests, the stored result flags and the clean-up.
        try {

            // First of all, unzip checkhost, under the install location.  
            // Provided that the zip contains the "checkhost" directory, this 
            // will result in the distribution being unpacked into 
            // ${application.installLocation}/checkhost.
            unpackCheckhost();

            // Ensure the file defining the tests is available.
            unpackTestFile();
            
            // Instantiate the required tests.
            List<Test> tests = instantiateTests(readProperties());

            // Finally, run the tests.
            setOutputFiles();
            // setOutputFiles must run before runTests, because runTests resolves
            // ?{systemTest.htmlFile}?, which only setOutputFiles stores.
            runTests(tests);

            // ...and tidy up.
            cleanup();
            // Runs only when every step above completed without an exception.
            cleanupDuplicateEntry();

            
        }
        catch (Exception e) {
            SwLogger.severe("Exception in execute()", e);
        }

    }
    
    /**
     * Run the already-instantiated tests.
     * @param pTests the tests.
     */
    protected void runTests(List<Test> pTests) {

        LiteSystemTest test = new LiteSystemTest(pTests, this, resolve("?{systemTest.htmlFile}?"));

        InstallationLog.debug("Running the tests");
        
        test.runTests();
        
        // Make the results available to the test results screen.
        if(test.anyFailures()) {
            InstallationLog.debug("Failures found - setting systemTest.showReport to true");
            // Both flags are always stored as "true" or "false", so each run replaces the previous
            // result.
            storePrivateValue("systemTest.showReport", "true");
        }
        else {
            InstallationLog.debug("No failures found - setting systemTest.showReport to false");
            storePrivateValue("systemTest.showReport", "false");
        }
        
        if(test.anyBlocking()) {
            InstallationLog.debug("Blocking failures found - setting systemTest.blockingFailed to true");
            storePrivateValue("systemTest.blockingFailed", "true");
        }
        else {
            InstallationLog.debug("No blocking failures found - setting systemTest.blockingFailed to false");
            storePrivateValue("systemTest.blockingFailed", "false");
        }
        
    }
    
    /**
     * Ensures an instance of the file defining the tests is available - if not,
     * the file resource is written out.
     * @throws ServiceException if a file service is not installed.
     * @throws IOException if an I/O failure occurs.
     */
    protected void unpackTestFile()
            throws ServiceException, IOException {
        
        // Allow the requirements file to be overridden by the user.
        if(isValueStored("systemTest.checkhost.requirementsFile")) {
            // The override is honoured only if the file exists; otherwise the installer copy or
            // the bundled resource is used and the stored value is replaced.
            File f = new File(retrieveValue("systemTest.checkhost.requirementsFile"));
            if(f.exists()) {
                InstallationLog.debug("Checkhost requirements file overridden - using " + f.getAbsolutePath());
                // Returns without re-storing, so the value stays exactly as supplied.
                return;
            }
        }
        
        File testFile = null;

        // Use the file in the installer directory if possible.
        
        File installerFile = new File(BootstrapUtilities.getInstallerDirectory() + "/systemtest.dat");
        // A file in the installer directory is not pushed for clean-up because it is not created
        // here.
        if(installerFile.exists() && installerFile.canRead()) {
            testFile = installerFile;
        }
        
        // Otherwise, write the resource out to the install location.
        
        if(testFile == null) {
            
            testFile = new File(resolve(BUILTIN_TEST_FILE));
            ResourceService rs = (ResourceService) 
                    getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
            rs.writeResourceToFile(mTestFileResource, testFile);

            mCleanup.push(testFile.getAbsolutePath());
        }
        
        if(testFile != null) {
            storePrivateValue("systemTest.checkhost.requirementsFile", 
                                           testFile.getAbsolutePath());
        }
        
    }
    
    /**
     * Inflates the required subset of checkhost into the appropriate location.
     * @throws IOException if I/O errors are encountered.
     * @throws URISyntaxException if there are URI errors.
     * @throws ServiceException if a service error occurs.
     */
    protected void unpackCheckhost()
                                    throws IOException, URISyntaxException, ServiceException {
        
        String checkhostLocation = null;
        
        // If checkhost location hasn't been overridden, look in 
        // <installer directory>/../checkhost, otherwise use the supplied location.
        
        if(!isValueStored("systemTest.checkhost.location")) {
            checkhostLocation = BootstrapUtilities.getInstallerDirectory() + "/../checkhost";
            storePrivateValue("systemTest.checkhost.location", checkhostLocation);
        }
        else {
            // An override is resolved and then removed; every branch below stores the final
            // location again.
            checkhostLocation = resolve(retrieveValue("systemTest.checkhost.location"));
            
            // The stored value is replaced once the final location is known.
            
            removeValue("systemTest.checkhost.location");
            
            // If the value of checkhost.location refers to a directory but not a full
            // pathname, assume it to be below the installer directory.
            if(!FileUtilities.isAbsolute(checkhostLocation)) {
                // A relative override is taken below the installer directory, e.g. "checkhost"
                // becomes "<installer directory>/checkhost".
                checkhostLocation = BootstrapUtilities.getInstallerDirectory() + "/" + checkhostLocation;
            }
        }
        
        // An existing distribution is reused only if it is a directory holding the platform's
        // launcher: checkhost.bat when getPlatform() is 1, checkhost.ksh otherwise.
        File checkhostDir = new File(checkhostLocation);
        
        // If checkhost doesn't already exist in the required location, unpack
        // the zip stored as a resource.
        
        if(!checkhostDir.exists() || !checkhostDir.isDirectory() ||
           !new File(checkhostDir, 
                     (getPlatform() == 1) ? 
                     "checkhost.bat" : "checkhost.ksh").exists()) {
            
            // Get the relevant service.
            
            FileService fs = FileServiceFactory.newInstance().getFileService();
            
            // Write the resource to a temp file then unzip it to the 
            // appropriate location, marking the temp file and target
            // directory for deletion once finished.
            
            File destination = new File(resolve(BUILTIN_CHECKHOST_DEST), "checkhost");
            ResourceService rs = (ResourceService) 
                    getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
            File tempFile = rs.writeResourceToTempFile(mCheckhostResource);
            
            // Unzips into the install location; the zip must hold a top-level checkhost directory
            // for the result to match destination.
            ZipUtilities.unzip(resolve(BUILTIN_CHECKHOST_DEST), 
                               new ZipFile(tempFile));
            
            // Clean-up is LIFO: the unpacked directory is pushed last, so it is deleted before the
            // temp zip; a test file pushed later by unpackTestFile is deleted before both.
            mCleanup.push(tempFile.getAbsolutePath());
            mCleanup.push(destination.getAbsolutePath());

            // Ensure the shell script and perl are executable.
            
            if(getPlatform() != 1) {
                // 0755 is octal for rwxr-xr-x; a failed change is logged but does not stop the
                // run.
                if(!fs.setPermissions(resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/checkhost.ksh"), USER_MASK)) {
                    InstallationLog.error("Failed to change permission on " + 
                            resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/checkhost.ksh"));
                }
                
                if(!fs.setPermissions(resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/scripts/perl"), USER_MASK)) {
                    InstallationLog.error("Failed to change permission on " + 
                            resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/scripts/perl"));
                }
            }
            
            storePrivateValue("systemTest.checkhost.location", 
                               destination.getAbsolutePath());
        }
        else {
            // Replace the original value, since in the override case it may
            // be a relative pathname.
            storePrivateValue("systemTest.checkhost.location", 
                    checkhostDir.getCanonicalPath());
            // The canonical path removes relative parts, e.g. the default "<installer
            // directory>/../checkhost" is stored without the "..".
            InstallationLog.debug("Checkhost distribution location overridden - using " + 
                                                  retrieveValue("systemTest.checkhost.location"));
        }
    }
    
    /**
     * Parses the file from which the list of tests is populated.
     * @return the parsed System Test properties.
     */
    protected Properties readProperties() {
        Properties props = new Properties();

        int separator;
        String[] lines = retrieveFileLines();
        
        // Iterate over all entries containing a name/value definition,
        // loading them into the properties.
        
        for(int i=0; i<lines.length; i++) {
            separator = lines[i].indexOf('=');
            // Only lines with a non-empty key before '=' become properties; keys and values are
            // trimmed and unescaped, and a repeated key keeps the last value.
            if(separator > 0) {
                props.put(PropertyUtilities.unescape(lines[i].substring(0, separator).trim()), 
                          PropertyUtilities.unescape(lines[i].substring(separator+1).trim()));
            }
        }

        return props;
    }

    /**
     * Instantiates the set of required tests.
     * @param pTestProperties the set of properties for use by the tests.
     * @return the set of instantiated tests.
     */
    protected List<Test> instantiateTests(Properties pTestProperties) {
        
        Test t;
        int separator;
        // The file is read again and split by the same '=' rule as readProperties.
        String[] lines = retrieveFileLines();
        List<Test> tests = new ArrayList<Test>(lines.length);
        
        // Iterate over all entries without a name/value definition,
        // instantiating a Test for each.
        
        for(int i=0; i<lines.length; i++) {
            separator = lines[i].indexOf('=');
            // Lines without '=' name test classes; a line starting with '=' is neither a property
            // nor a test.
            if(separator < 0) {
                try {
                    // Each test class needs a public no-argument constructor; a blank line or a
                    // bad name fails here and is logged and skipped without stopping the other
                    // tests.
                    t = (Test) Class.forName(lines[i].trim()).newInstance();
                    t.setCustomAction(this);
                    t.setProperties(pTestProperties);
                    tests.add(t);
                    InstallationLog.info("Instantiated test " + lines[i]);
                }
                catch (Exception e) {
                    InstallationLog.info("Failed to instantiate test " + lines[i]);
                    InstallationLog.info(e);
                }
            }
        }
        
        return tests;
    }
    
    /**
     * Removes any temporary files or directories added to the clean-up stack.
     */
    protected void cleanup() {
        while(!mCleanup.empty()) {
            // Entries are deleted in reverse order of pushing.
            DeleteUtilities.delete(mCleanup.pop(), false);
        }
    }
    
    /**
     * Configures output for checkhost's text file report and the html file
     * used to display the results of the system tests.  The text file is
     * placed in the /logs directory of the install location, in a file called 
     * "installation_checkhostreport_&lt;datestamp&gt;.txt".  The html file 
     * follows the same pattern, except that it is called 
     * "installation_systemcheck_&lt;datestamp&gt;.html".
     **/
    private void setOutputFiles() {
        // Both report names share one timestamp so the text and html files pair up; resolution is
        // one second, so two runs in the same second get the same names.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
        String now = sdf.format(new Date());

        storePrivateValue("systemTest.checkhost.reportFile", 
                resolve("?{application.installLocation}??{/}?logs?{/}?installation_checkhostreport_" + now + ".txt"));
        
        storePrivateValue("systemTest.htmlFile", 
                resolve("?{application.installLocation}??{/}?logs?{/}?installation_systemcheck_" + now + ".html"));
    }
    
    /**
     * Sets the resource identifier for the resource containing the zipped
     * checkhost.
     * @param aCheckhostResource the resource identifier.
     */
    public void setCheckhostResource(String aCheckhostResource) {
        mCheckhostResource = aCheckhostResource;
    }
    
    /**
     * Returns the resource identifier for the resource containing the zipped
     * checkhost.
     * @return the checkhost resource.
     */
    public String getCheckhostResource() {
        return mCheckhostResource;
    }
    
    /**
     * Sets the resource identifier for the resource containing the test 
     * definitions.
     * @param aTestFileResource the resource identifier.
     */
    public void setTestFileResource(String aTestFileResource) {
        mTestFileResource = aTestFileResource;
    }
    
    /**
     * Returns the resource identifier for the resource containing the test 
     * definitions.
     * @return the test file resource.
     */
    public String getTestFileResource() {
        return mTestFileResource;
    }


    public void cleanupDuplicateEntry() {
		InstallationLog.info("cleanupDuplicateEntry after upgrade started ");
        // WOW6432Node is the 32-bit view of the registry on 64-bit Windows.
        String registryPath = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\swifttokenclient7.0";
        String expectedDisplayName = "Swift Token Client 4.2.0";

        try {
            // The key is deleted only when its DisplayName matches exactly; any other entry under
            // that path is left alone.
            boolean isDeleted = cleanupRegistryKey(registryPath, expectedDisplayName);
            if (isDeleted) {
                InstallationLog.info("Registry key deleted successfully.");
            } else {
                InstallationLog.info("Registry key not found or does not match the expected DisplayName.");
            }
        } catch (IOException e) {
            // Registry errors are logged and not propagated to execute.
            InstallationLog.info("Error during registry operation: " + e.getMessage());
        }
    }


    public boolean cleanupRegistryKey(String registryPath, String expectedDisplayName) throws IOException {
        // Built only for logging; the process below gets the same arguments unquoted and
        // separately.
        String queryCommand = String.format("reg query \"%s\" /v DisplayName", registryPath);

        InstallationLog.info("cleanupRegistryKey:: queryCommand: "+queryCommand);

        // The registry path is passed as a separate argument so it is not interpreted by a shell.
        Process queryProcess = new ProcessBuilder("reg", "query", registryPath, "/v", "DisplayName").start();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(queryProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                InstallationLog.info("cleanupRegistryKey:: Query Output Line: " + line);

                // Case-insensitive prefix match on the trimmed line; lines before the value, such
                // as the key name, are skipped.
                if (line.trim().toLowerCase().startsWith("displayname")) {
                    InstallationLog.info("cleanupRegistryKey:: DisplayName detected in output.");
                    // Strips everything up to "REG_SZ" and the whitespace after it, e.g. "
                    // DisplayName    REG_SZ    Some Name" gives "Some Name"; for any other value
                    // type nothing is stripped and the exact, case-sensitive comparison below
                    // fails.
                    String actualDisplayName = line.replaceAll(".*\\sREG_SZ\\s+", "").trim();
                    InstallationLog.info("cleanupRegistryKey:: Actual DisplayName: '" + actualDisplayName + "'");

                    if (actualDisplayName.equals(expectedDisplayName)) {
                        InstallationLog.info("cleanupRegistryKey:: DisplayName matches. Deleting registry key.");
                        String deleteCommand = String.format("reg delete \"%s\" /f", registryPath);

                        InstallationLog.info("cleanupRegistryKey:: deleteCommand: "+deleteCommand);

                        Process deleteProcess = new ProcessBuilder("reg", "delete", registryPath, "/f").start();
                        // The exit status of the delete is not read, so true means the delete
                        // command was run and finished.
                        deleteProcess.waitFor();
                        return true; // Successfully deleted
                    } else {
                        InstallationLog.info("cleanupRegistryKey:: DisplayName does not match expected value.");
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            InstallationLog.error("cleanupRegistryKey:: Process was interrupted");
            throw new IOException("Process was interrupted", e);
        }

        InstallationLog.info("cleanupRegistryKey:: Registry key not found or does not match the expected DisplayName.");
        return false; // Key not deleted
    }
}
