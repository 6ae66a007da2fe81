/*
 * Runs the example project end to end in four steps whose order is fixed by name. Step a assembles
 * the jar target, b installs from that jar, c uninstalls through the jar that b installed, and d
 * checks that a silent file without a location is refused. The static fields hold the one work
 * directory, install location and inventory that all steps share, set once in setUp. The run
 * helper starts a separate JVM in silent mode with the given answers, keeps its runtime and
 * bootstrap temp directories inside the work directory, and returns its exit code.
 */
package com.ellaria.installation.installer.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellaria.installation.installer.assembler.Assembler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The example project assembled by the Assembler, installed and uninstalled silently by its jars. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExampleInstallTest {

  private static File work;
  private static File location;
  private static File inventory;
  /**
   * Output of the example's jar target; its folder is made in step a before assembling.
   */
  private static final File JAR = new File("build/example/swins-example.jar");

  @BeforeClass
  public static void setUp() throws Exception {
    work = Files.createTempDirectory("example").toFile();
    location = new File(work, "product");
    inventory = new File(work, "inventory");
    inventory.mkdirs();
    // Shared answers for install and uninstall: where to install, and the deinstall option base.
    Files.write(new File(work, "silent.properties").toPath(), Arrays.asList(
        "application.installLocation=" + location, "system.deinstallOption=base"));
  }

  static int run(File jar, File silent) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dmode=SILENT", "-Dsilent.properties=" + silent, "-Dinventory.location=" + inventory,
        "-jar", jar.getPath());
    pb.environment().put("SWINS_JVM_LOC", new File(work, "jvm").getPath());
    pb.environment().put("SWINS_BOOTSTRAP_TEMP", new File(work, "tmp/t").getPath());
    // Each run replaces out.txt, so step d reads only its own output.
    pb.redirectErrorStream(true).redirectOutput(new File(work, "out.txt"));
    return pb.start().waitFor();
  }

  @Test
  public void a_assemblesJarTarget() throws Exception {
    JAR.getParentFile().mkdirs();
    Assembler.main(new String[] {"example/project.xml", "jar", "-pathLib", "target/swins/",
        "-pathNative", "target/swins/", "-skipFilesetDeletion", "-t", new File(work, "asm").getPath()});
    assertTrue(JAR.isFile());
    // The filesets are packed into a separate jar beside the installer jar.
    assertTrue(new File(JAR.getParentFile(), "filesets.jar").isFile());
  }

  @Test
  public void b_installsSilently() throws Exception {
    // Made here because run points SWINS_JVM_LOC at it.
    new File(work, "jvm").mkdirs();
    assertEquals(0, run(JAR, new File(work, "silent.properties")));
    // The script must keep its executable bits through packing and install.
    assertEquals("rwxr-xr-x", PosixFilePermissions.toString(
        Files.getPosixFilePermissions(new File(location, "bin/hello.sh").toPath())));
    assertTrue(new File(location, "README.txt").isFile());
    assertTrue(new File(location, "_uninst/1.0.0/receipt").isFile());
    assertTrue(new File(location, "_uninst/uninstall.jar").isFile());
    Properties p = new Properties();
    p.load(Files.newInputStream(new File(location, "data/installation.properties").toPath()));
    // The properties file written at install time carries the project's application key.
    assertEquals("example", p.getProperty("application.key"));
    assertEquals(1, inventory.list().length);
  }

  @Test
  public void c_uninstallsSilently() throws Exception {
    assertEquals(0, run(new File(location, "_uninst/uninstall.jar"), new File(work, "silent.properties")));
    assertFalse(new File(location, "bin/hello.sh").exists());
    assertFalse(new File(location, "README.txt").exists());
    // Uninstalling removes the installed files and the product's inventory entry.
    assertEquals(0, inventory.list().length);
  }

  @Test
  public void d_refusesSilentFileWithoutLocation() throws Exception {
    File silent = new File(work, "noloc.properties");
    Files.write(silent.toPath(), Arrays.asList("system.deinstallOption=base"));
    // Without application.installLocation the install aborts with exit code 1 and the message
    // below, and leaves no inventory entry.
    assertEquals(1, run(JAR, silent));
    assertTrue(new String(Files.readAllBytes(new File(work, "out.txt").toPath()), "utf-8")
        .contains("Aborting with message: You cannot write to . Choose a directory you can write to."));
    assertEquals(0, inventory.list().length);
  }
}
