/*
 * Checks an assembled installer end to end: test a builds the jar with the Assembler and runs a
 * silent install into a temporary directory. Tests b to g then inspect the registry, logs,
 * permissions and files that install left behind, h runs the generated uninstaller, and i runs a
 * second install whose properties provoke one error per action. The tests share the static folders
 * set up once in setUp and rely on the name-ascending order fixed below, so b to h find nothing to
 * check unless a has run first. Each run launches a child JVM and requires it to exit with code 0.
 */
package com.ellaria.installation.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellaria.installation.installer.assembler.Assembler;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The example-actions project assembled by the Assembler; its installer and uninstaller run silently,
 * each action once as configured and once with a harmless mistake.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExampleActionsTest {

  /**
   * Jar that runs launch for the install; test a creates its parent folder and expects
   * filesets.jar beside it after assembling.
   */
  private static final File JAR = new File("build/example-actions/swins-example-actions.jar");
  /**
   * Temporary root created once per class; holds the product, inventory, tmp and jvm folders, both
   * silent property files and each run's captured output.
   */
  private static File work;
  private static File loc;
  /**
   * Passed to every run as inventory.location; h expects it empty once the product is uninstalled.
   */
  private static File inventory;

  @BeforeClass
  public static void setUp() throws Exception {
    work = Files.createTempDirectory("actions").toFile();
    loc = new File(work, "product");
    inventory = new File(work, "inventory");
    // run points SWINS_BOOTSTRAP_TEMP and SWINS_JVM_LOC at these folders, and c later finds
    // example-actions.log under tmp/t.
    new File(work, "tmp/t").mkdirs();
    new File(work, "jvm").mkdirs();
    inventory.mkdirs();
    String user = System.getProperty("user.name");
    // Naming the current user as example.user is what lets c see "Check of user: <user> returned
    // true"; the mistakes file instead names nobody and installs under work/mistakes.
    Files.write(new File(work, "silent.properties").toPath(), Arrays.asList("application.installLocation=" + loc,
        "system.deinstallOption=base", "example.user=" + user));
    Files.write(new File(work, "mistakes.properties").toPath(), Arrays.asList(
        "application.installLocation=" + work + "/mistakes", "example.user=nobody", "example.mistakes=true"));
  }

  /**
   * Returns the child's combined stdout and stderr; a null dir leaves the child in this JVM's
   * working directory, and any non-zero exit fails the calling test, even for the mistakes run.
   */
  static String run(File jar, String silent, File dir, String... options) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dmode=SILENT", "-Dsilent.properties=" + new File(work, silent), "-Dinventory.location=" + inventory);
    for (String o : options) { // NAME=value sets the environment, the others are JVM options
      if (o.startsWith("-")) pb.command().add(o); else pb.environment().put(o.split("=")[0], o.split("=")[1]);
    }
    // Added after the loop so the JVM options come before -jar; anything after the jar path would
    // go to the installer as arguments instead.
    pb.command().addAll(Arrays.asList("-jar", jar.getAbsolutePath()));
    pb.environment().put("SWINS_JVM_LOC", new File(work, "jvm").getPath());
    pb.environment().put("SWINS_BOOTSTRAP_TEMP", new File(work, "tmp/t").getPath());
    pb.environment().put("SWIFT_INSTALL_PROPERTIES", new File("example-actions/install.properties").getAbsolutePath());
    pb.environment().put("SWIFT_CONSOLE_DEBUG", "true");
    pb.environment().put("LOGNAME", System.getProperty("user.name"));
    // Named after the properties file, so a later run with the same file overwrites the earlier
    // output.
    File out = new File(work, silent + ".out");
    pb.directory(dir).redirectErrorStream(true).redirectOutput(out);
    assertEquals(0, pb.start().waitFor());
    return read(out);
  }

  static String read(File f) throws Exception {
    // Decodes with the platform default charset.
    return new String(Files.readAllBytes(f.toPath()));
  }

  static Properties props(File f) throws Exception {
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(f)) {
      p.load(in);
    }
    return p;
  }

  /**
   * Gives strings such as "rw-r-----"; needs a POSIX file system, as Files.getPosixFilePermissions
   * throws UnsupportedOperationException elsewhere.
   */
  static String perms(File f) throws Exception {
    return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
  }

  @Test
  public void a_assemblesWithTheZipResources() throws Exception {
    JAR.getParentFile().mkdirs();
    // -skipFilesetDeletion keeps filesets.jar next to the jar so its entries can be checked below.
    Assembler.main(new String[] {"example-actions/project.xml", "jar", "-pathLib", "target/swins/",
        "-pathNative", "target/swins/", "-skipFilesetDeletion", "-t", new File(work, "asm").getPath()});
    try (ZipFile z = new ZipFile(new File(JAR.getParentFile(), "filesets.jar"))) {
      assertTrue(z.getEntry("_filesets_/example-actions/zips/checkhost.zip") != null);
      assertTrue(z.getEntry("_filesets_/example-actions/requirements/systemtest.dat") != null);
    }
    String out = run(JAR, "silent.properties", null);
    assertFalse(out.contains("Failed to instantiate"));
    assertTrue(out.contains("Invoking action: " + InstallRedistPackAction.class.getName()));
  }

  @Test
  public void b_seedsLoadsMergesAndWritesTheRegistry() throws Exception {
    // The registry mixes values from install.properties, the platform section and the override
    // file; installer.version and the temp directory key must not be written out.
    Properties p = props(new File(loc, "data/registry.properties"));
    assertEquals("RHEL", p.getProperty("system.architecture"));
    assertEquals("no error", p.getProperty("system.errorLevel"));
    assertEquals("set by install.properties", p.getProperty("example.installProperties"));
    assertEquals("RHEL", p.getProperty("example.platformSection"));
    assertEquals("set by the override file", p.getProperty("example.override"));
    assertEquals("SWINS Example Actions", p.getProperty("application.name"));
    assertFalse(p.containsKey("installer.version"));
    assertFalse(p.containsKey("system.directories.temp"));
    assertFalse(p.getProperty("system.network.hostname").isEmpty());
    assertTrue(p.containsKey("system.network.ipAddress[0]"));
  }

  @Test
  public void c_checksUsersAndLogs() throws Exception {
    String log = read(new File(loc, "logs/install.log"));
    // Owner-only permissions on the install log.
    assertEquals("rw-------", perms(new File(loc, "logs/install.log")));
    assertTrue(log.startsWith(" INFO ") && log.contains("Installer started silently"));
    assertTrue(log.contains(" DEBUG    ") && log.contains("Installing SWINS Example Actions into " + loc));
    // Both user checks pass: the root/Administrator one and the one for example.user from
    // silent.properties.
    assertTrue(log.contains("Check of user: root/Administrator returned true"));
    assertTrue(log.contains("Check of user: " + System.getProperty("user.name") + " returned true"));
    assertFalse(log.contains("only logged on Windows"));
    assertTrue(new File(work, "tmp/t/example-actions.log").exists());
  }

  @Test
  public void d_runsScriptsWithAndWithoutUser() throws Exception {
    assertEquals("SWINS Example Actions\n", read(new File(loc, "scripts/plain.txt")));
    // The script run as a user writes root, the plain one writes the application name.
    assertEquals("root\n", read(new File(loc, "scripts/user.txt")));
  }

  @Test
  public void e_unpacksSubstitutesAndDeletesFiles() throws Exception {
    String greeting = read(new File(loc, "unpacked/greeting.txt"));
    assertTrue(greeting.startsWith("Product: SWINS Example Actions\nInstalled by: " + System.getProperty("user.name")));
    // No "?{" or "$" may remain, so every placeholder in the greeting was substituted.
    assertFalse(greeting.contains("?{") || greeting.contains("$"));
    assertFalse(new File(loc, "unpacked/obsolete.txt").exists());
    assertEquals(read(new File("example-actions/resources/required_patches")), read(new File(loc, "required_os_patches")));
    assertFalse(new File(loc, "tmpresources").exists());
    try (ZipFile z = new ZipFile(new File(loc, "res/1.0.0/resources"))) {
      // The uninstall script stored in the resources zip has the install location filled in.
      assertEquals("echo Removing SWINS Example Actions\nrm -rf " + loc + "/scripts\n",
          new String(z.getInputStream(z.getEntry("deinstallData1")).readAllBytes()));
      assertTrue(z.getEntry("README.txt") != null);
    }
    String log = read(new File(loc, "logs/install.log"));
    // The SELinux context check is logged, while no restorecon command appears.
    assertTrue(log.contains("ls -Z -d '" + loc + "' | grep example_product_t"));
    assertFalse(log.contains("restorecon"));
  }

  @Test
  public void f_rollsBackToTheSavePoint() throws Exception {
    File conf = new File(loc, "conf/example.properties");
    // After rolling back, the file's content and its rw-r----- permissions are back to their
    // values at the save point, the file added later is gone and the save point archive is
    // deleted.
    assertEquals("greeting=Hello\n", read(conf));
    assertEquals("rw-r-----", perms(conf));
    assertFalse(new File(loc, "conf/added.properties").exists());
    assertTrue(new File(loc, "scripts/rolled-back.txt").exists());
    assertFalse(new File(loc, "savepoint.zip").exists());
  }

  @Test
  public void g_runsTheSystemTest() throws Exception {
    File[] html = loc.listFiles((d, n) -> n.startsWith("installation_systemcheck_"));
    assertEquals(1, html.length);
    // Counts ">OK<" by splitting, for example "a>OK<b>OK<c" gives three pieces, so two matches;
    // five checks must report OK.
    assertEquals(5, read(html[0]).split(">OK<").length - 1);
    assertEquals(1, loc.listFiles((d, n) -> n.startsWith("installation_checkhostreport_")).length);
    assertFalse(new File(loc, "checkhost").exists());
    assertTrue(read(new File(loc, "logs/install.log")).contains("blocking system check failures: false"));
  }

  @Test
  public void h_uninstalls() throws Exception {
    // a link in a deleted folder goes, the folder it points to stays whole; files go at the developer log level too
    File outside = new File(work, "outside");
    outside.mkdirs();
    Files.write(new File(outside, "kept.txt").toPath(), new byte[0]);
    // Link inside a folder the uninstaller deletes, pointing to a folder outside the product.
    Files.createSymbolicLink(new File(loc, "unpacked/link").toPath(), outside.toPath());
    // The NAME=value option sets the log level through the environment to dev for this uninstall
    // only.
    run(new File(loc, "_uninst/uninstall.jar"), "silent.properties", null, "SWINS_installationLog_logLevel=dev");
    assertTrue(new File(outside, "kept.txt").exists());
    assertEquals("actions\n", read(new File(loc, "uninstalled.txt")));
    assertTrue(read(new File(loc, "logs/uninstall.log")).contains(
        "Read from the product registry: set by the override file; kept: " + loc + "/data/installation.properties"));
    // The uninstaller extracts deinstallData1 back into tmpresources, and that file outlives the
    // uninstall.
    assertTrue(new File(loc, "tmpresources/deinstallData1").isFile());
    assertFalse(new File(loc, "unpacked").exists() || new File(loc, "scripts").exists());
    assertEquals(0, inventory.list().length);
  }

  @Test
  public void i_logsEachMistake() throws Exception {
    // Working directory whose name has a space and a '#'; the missing install.properties is looked
    // up relative to it, so the first expected message names dir.
    File dir = new File(work, "run #1");
    dir.mkdirs();
    run(JAR, "mistakes.properties", dir, "-Dinstall.properties=missing.properties");
    // No resources may be left under res/1.0.0 after the failed steps.
    assertEquals(0, new File(work, "mistakes/res/1.0.0").list().length);
    String log = read(new File(work, "mistakes/logs/install.log"));
    for (String s : new String[] {"InitializeDataRegistryAction: error: install.properties file " + dir,
        "WorkingDirectoryCheckAction: error: ", "UserCheckAction: error: You must be logged in as nobody",
        "Error executing command: no-such-command", "ScriptExecutionAction: error",
        "UnpackZippedResourceAction: error: Error while unpacking archive resource",
        "CreateSavePointAction: error: A fatal error occurred when saving the application state.",
        "WriteRegistryAction: error: Failed to write out installation registry",
        "RuntimeOverrideAction: error: Failed to read override file " + work + "/mistakes/logs", "Read 0 registry properties",
        "mistakes/unpacked/greeting.txt was not found to perform substitutions", "Failed to locate required_patches",
        "while extracting resources 0.0", "mistakes/logs/install.log is not a valid Zip archive",
        "SystemTestAction: blocking system check failures: true"}) {
      // Each expected line is the failure message, so a failing assertion names the missing log
      // line.
      assertTrue(s, log.contains(s));
    }
  }
}
