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
 * <p>System test custom action that runs a number of checks on the client's environment; checks may be pluggable using some method or configured as a list in a property file.
 */
public class LiteSystemTestAction extends ConfigFileDrivenAction
{
   /**
     * Built-in default value of the checkhost location
     */
   private final static String BUILTIN_CHECKHOST_DEST = "?{application.installLocation}?";

   /**
     * Built-in default value of the test data file location
     */
   private final static String BUILTIN_TEST_FILE = "?{application.installLocation}??{/}?systemtest.dat";

   /**
     * The UNIX user mask
     */
   private final static int USER_MASK = 0755;

   /**
     * The location in the resources of the checkhost files
     */
   private String mCheckhostResource;


   /**
     * The location in the resources of the test requirements file
     */
   private String mTestFileResource;

   /**
     * The stack containing all the items that need to be deleted during the cleanup operation
     */
   private final Stack<String> mCleanup =  new Stack<String>();

   /**
     * Main method that runs the test and in case of any failures offers the user an option to see the test report
     */
   @Override
   public void execute()
   {
      super.execute();
      setTitle(resolveApplicationMessage("systemTest.title"));

      try
      {
         // Order matters: the checkhost location and requirements file are stored before the tests
         // are built, and the report paths are stored before runTests, which resolves
         // systemTest.htmlFile.
         unpackCheckhost();
         unpackTestFile();

         // readProperties and instantiateTests read the same file lines. Lines with '=' become
         // properties and lines without '=' become test class names.
         List<Test> tests = instantiateTests(readProperties());

         setOutputFiles();

         runTests(tests);

         // This runs only when every earlier step succeeds. After an exception the stacked paths
         // stay on disk.
         cleanup();
      }
      catch (Exception e)
      {
         // Exceptions are only logged. The showReport and blockingFailed values are then not
         // written by this run.
         SwLogger.severe("Exception in execute()", e);
      }
   }

   /**
     * Runs the set of tests and stores their outcome in the data registry
     *
     * @param pTests The list of the tests to run
     */
   protected void runTests(List<Test> pTests)
   {
      // The systemTest.htmlFile value must already be stored by setOutputFiles.
      LiteSystemTest test = new LiteSystemTest(pTests, this, resolve("?{systemTest.htmlFile}?"));

      InstallationLog.debug("Running the tests");
      test.runTests();

      // Both flags are always written as "true" or "false", so later steps read this run's
      // outcome.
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

      if (test.anyBlocking())
      {
         InstallationLog.debug("Blocking failures found - setting systemTest.blockingFailed to true");
         storePrivateValue("systemTest.blockingFailed", "true");
      }
      else
      {
         InstallationLog.debug("No blocking failures found - setting systemTest.blockingFailed to false");
         storePrivateValue("systemTest.blockingFailed", "false");
      }
   }

   /**
     * Retrives the system check resources file and stores it in a temporary location for
     * later use. If the file's location is overriden via the systemTest.checkhost.requirementsFile variable
     * (e.g. specified on the command line - this is useful for debugging purposes), the file specified
     * by the variable is validated for existence and, if present, used instead.
     */
   protected void unpackTestFile() throws ServiceException, IOException
   {
      // An override counts only if the file exists. Otherwise the value is replaced below.
      if (isValueStored("systemTest.checkhost.requirementsFile"))
      {
         File f = new File(retrieveValue("systemTest.checkhost.requirementsFile"));
         if (f.exists())
         {
            InstallationLog.debug("Checkhost requirements file overridden - using " + f.getAbsolutePath());
            return;
         }
      }
      File requirementsFile = null;
      // A readable systemtest.dat beside the installer takes precedence over the bundled resource.
      File installerTestFile = new File(BootstrapUtilities.getInstallerDirectory() + "/systemtest.dat");
      if(installerTestFile.exists() && installerTestFile.canRead())
      {
         requirementsFile = installerTestFile;
      }
      if(requirementsFile == null)
      {
         // Only this copy, extracted from resources, is queued for cleanup. An installer-side file
         // is never deleted.
         requirementsFile = new File(resolve("?{application.installLocation}??{/}?systemtest.dat"));
         ResourceService rs = (ResourceService)getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
         rs.writeResourceToFile(mTestFileResource, requirementsFile);
         mCleanup.push(requirementsFile.getAbsolutePath());
      }
      if (requirementsFile != null)
      {
         storePrivateValue("systemTest.checkhost.requirementsFile", requirementsFile.getAbsolutePath());
      }
   }

   /**
     * Retrives checkhost from the resources and unpacks it in a temporary location (systemTest.checkhost.location).
     * If systemTest.checkhost.location is overriden, sets systemTest.checkhost.location to point to an existing checkhost
     * distribution and returns.
     */
   protected void unpackCheckhost() throws IOException, URISyntaxException, ServiceException
   {
      String checkhostLocation = null;
      if (!isValueStored("systemTest.checkhost.location"))
      {
         // With no stored value, the default is a checkhost folder next to the installer
         // directory.
         checkhostLocation = BootstrapUtilities.getInstallerDirectory() + "/../checkhost";

         storePrivateValue("systemTest.checkhost.location", checkhostLocation);
      }
      else
      {
         checkhostLocation = resolve(retrieveValue("systemTest.checkhost.location"));
         // The override is cleared so it cannot outlive a failed check. Either the validated
         // canonical path or the unpacked destination is stored in its place.
         removeValue("systemTest.checkhost.location");

         if (!FileUtilities.isAbsolute(checkhostLocation))
         {
            // A relative override is taken from the installer directory, e.g. "tools/checkhost"
            // becomes "<installer>/tools/checkhost".
            checkhostLocation = BootstrapUtilities.getInstallerDirectory() + "/" + checkhostLocation;
         }
      }

      File f = new File(checkhostLocation);

      // An existing directory is used only if it holds the platform's launcher script. Otherwise
      // the bundled archive is unpacked.
      if (f.exists() && f.isDirectory())
      {
         // platform 1 is Windows
         String exe = (getPlatform() == 1) ? "checkhost.bat" : "checkhost.ksh";
         File exeFile = new File(f, exe);

         if (exeFile.exists())
         {
            storePrivateValue("systemTest.checkhost.location", f.getCanonicalPath());
            InstallationLog.debug("Checkhost distribution location overridden - using " + retrieveValue("systemTest.checkhost.location"));
            return;
         }
      }

      FileService fs = FileServiceFactory.newInstance().getFileService();
      File destination = new File(resolve(BUILTIN_CHECKHOST_DEST), "checkhost");

      ResourceService rs = (ResourceService)getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
      f = rs.writeResourceToTempFile(mCheckhostResource);

      // The destination and the permission paths below assume the archive holds a top-level
      // checkhost folder.
      ZipUtilities.unzip(resolve(BUILTIN_CHECKHOST_DEST), new ZipFile(f));
      //delete the downloaded zip file, it's no longer needed
      mCleanup.push(f.getAbsolutePath());

      //remove the resulting checkhost dir as well if necessary
      mCleanup.push(destination.getAbsolutePath());

      // The scripts need execute permission outside Windows. 0755 is rwxr-xr-x. A failure is only
      // logged.
      if (getPlatform() != 1)
      {
         if (!fs.setPermissions(resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/checkhost.ksh"), USER_MASK))
         {
            InstallationLog.error("Failed to change permission on " + resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/checkhost.ksh"));
         }

         if (!fs.setPermissions(resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/scripts/perl"), USER_MASK))
         {
            InstallationLog.error("Failed to change permission on " + resolve(BUILTIN_CHECKHOST_DEST + "/checkhost/scripts/perl"));
         }
      }

      storePrivateValue("systemTest.checkhost.location", destination.getAbsolutePath());
   }

   /**
     * Reads the key/value pairs from the configured test file lines; only the key/value pairs are
     * read - lines that do not contain an = character are ignored.
     *
     * @return The key/value pairs in the form of a java.util.Properties object
     */
   protected Properties readProperties()
   {
      Properties p = new Properties();

      String[] lines = retrieveFileLines();

      for (int i = 0;i < lines.length;i++)
      {
         // x > 0 requires a non-empty key, so "=foo" is skipped here and also in instantiateTests.
         // The split is on the first '=', so "a=b=c" gives key "a" and value "b=c".
         int x = lines[i].indexOf('=');
         if (x > 0)
         {
            p.put(PropertyUtilities.unescape(lines[i].substring(0, x).trim()), PropertyUtilities.unescape(lines[i].substring(x + 1).trim()));
         }
      }

      return p;
   }

   /**
     * Loads the classes of the tests to perform from the test requirements file.
     *
     * @return The list of the instantiated tests
     */
   protected List<Test> instantiateTests(Properties pTestProperties)
   {
      String[] lines = retrieveFileLines();
      List<Test> l = new ArrayList<Test>(lines.length);

      for (int i = 0;i < lines.length;i++)
      {
         int x = lines[i].indexOf('=');
         // Every other line without '=', blank ones included, reaches Class.forName. Failures are
         // logged and skipped.
         if (x < 0)
         {
            try
            {
               // The class must be a Test with an accessible no-argument constructor.
               Test t = (Test)Class.forName(lines[i].trim()).newInstance();
               t.setCustomAction(this);
               t.setProperties(pTestProperties);
               l.add(t);

               InstallationLog.info("Instantiated test " + lines[i]);
            }
            catch (Exception e)
            {
               //if we run into problems instantiating the tests, it's ok, the failure is only logged
               InstallationLog.info("Failed to instantiate test " + lines[i]);
               InstallationLog.info(e);
            }
         }
      }

      return l;
   }

   /**
     * Removes from the file system any items that have been put on the stack for cleanup
     */
   protected void cleanup()
   {
      // LIFO order: the last pushed path, the unpacked checkhost directory, is removed before the
      // zip.
      while (!mCleanup.empty())
      {
         DeleteUtilities.delete(mCleanup.pop(), false);
      }
   }

   /**
     * Stores the timestamped locations of the checkhost report and the HTML report
     */
   private void setOutputFiles()
   {
      // The timestamp has second resolution. Both reports share it, so two runs in the same second
      // produce the same names.
      SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
      String now = sdf.format(new Date());
      storePrivateValue("systemTest.checkhost.reportFile", resolve("?{application.installLocation}??{/}?logs?{/}?installation_checkhostreport_" + now + ".txt"));
      storePrivateValue("systemTest.htmlFile", resolve("?{application.installLocation}??{/}?logs?{/}?installation_systemcheck_" + now + ".html"));
   }

   /**
     * Sets the resource name of the checkhost files.
     *
     * @param aCheckhostResource The resource name of the checkhost files
     */
   public void setCheckhostResource(String aCheckhostResource)
   {
      mCheckhostResource = aCheckhostResource;
   }

   /**
     * Returns the resource name of the checkhost files.
     *
     * @return The resource name of the checkhost files
     */
   public String getCheckhostResource()
   {
      return mCheckhostResource;
   }

   /**
     * Sets the resource name of the test requirements file.
     *
     * @param aTestFileResource The resource name of the text requirements file
     */
   public void setTestFileResource(String aTestFileResource)
   {
      mTestFileResource = aTestFileResource;
   }

   /**
     * Gets the resource name of the test requirements file
     *
     * @return The resource name of the test requirements file
     */
   public String getTestFileResource()
   {
      return mTestFileResource;
   }
}
