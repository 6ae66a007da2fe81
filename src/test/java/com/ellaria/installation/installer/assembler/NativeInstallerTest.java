/*
 * Builds the example's RHEL installer, a small Java runtime made with jlink, and a silent-answer
 * file in a fresh work directory, then runs the installer and the uninstall launcher it installs
 * as child processes. The run helper points TMPDIR and SWINS_INVENTORY_LOCATION into the work
 * directory, sends all output to out.txt there and returns the exit code. An unknown option must
 * exit with 1 and install nothing. A silent install must create the launcher, the copied runtime
 * and one inventory entry, and the silent uninstall must remove them and leave the inventory
 * empty.
 */
package com.ellaria.installation.installer.assembler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The example's RHEL target: a self-extracting installer run silently, then its installed uninstall launcher. */
public class NativeInstallerTest {

  /**
   * Set at the start of the test, before any call to run reads it.
   */
  private File work;

  private int run(String... cmd) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.environment().put("TMPDIR", work.getPath());
    pb.environment().put("SWINS_INVENTORY_LOCATION", new File(work, "inventory").getPath());
    pb.redirectErrorStream(true).redirectOutput(new File(work, "out.txt"));
    // Blocks until the child ends; each run overwrites out.txt.
    return pb.start().waitFor();
  }

  @Test
  public void installsAndUninstallsThroughLaunchers() throws Exception {
    work = Files.createTempDirectory("native").toFile();
    File jre = new File(work, "jre");
    File location = new File(work, "product");
    File silent = new File(work, "silent.properties");
    // One file serves both the install and the uninstall: the location to install to and the
    // deinstall option base.
    Files.write(silent.toPath(), Arrays.asList("application.installLocation=" + location, "system.deinstallOption=base"));
    new File(work, "inventory").mkdirs();
    // a runtime without dangling links, so that the installer can copy it to <location>/_jvm
    assertEquals(0, run(new File(System.getProperty("java.home"), "bin/jlink").getPath(), "--add-modules",
        "java.se,jdk.security.auth,jdk.unsupported", "--strip-debug", "--no-header-files", "--no-man-pages",
        "--output", jre.getPath()));

    // The installer is expected in build/example, so that folder is made before assembling.
    new File("build/example").mkdirs();
    Assembler.main(new String[] {"example/project.xml", "RHEL", "-pathLib", "target/swins/",
        "-pathNative", "target/swins/", "-skipFilesetDeletion", "-t", new File(work, "asm").getPath()});
    File exe = new File("build/example/swins-example.bin");
    assertTrue(exe.canExecute());

    assertEquals(1, run(exe.getPath(), "-unknownOption"));
    assertFalse(location.exists());

    // -javaHome hands the installer the jlink runtime, which it copies to _jvm under the location.
    assertEquals(0, run(exe.getPath(), "-javaHome", jre.getPath(), "-silent", silent.getPath()));
    assertTrue(new File(location, "bin/hello.sh").canExecute());
    assertTrue(new File(location, "_jvm/bin/java").canExecute());
    // Exactly one inventory entry for the installed product.
    assertEquals(1, new File(work, "inventory").list().length);

    assertEquals(0, run(new File(location, "_uninst/uninstall").getPath(), "-silent", silent.getPath()));
    assertFalse(new File(location, "bin").exists());
    assertFalse(new File(location, "_jvm").exists());
    assertFalse(new File(location, "_uninst").exists());
    assertEquals(0, new File(work, "inventory").list().length);
  }
}
