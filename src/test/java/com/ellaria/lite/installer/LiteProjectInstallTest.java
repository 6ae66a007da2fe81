/*
 * Assembles example-lite/project.xml into a jar, installs it silently into a temp folder in a
 * child JVM and checks the files, modes and logs it leaves. It then adds two product files that no
 * receipt names and runs the uninstaller from the installed _uninst folder, expecting those files
 * and the inventory entries to be gone. Both runs must exit 0, and the child's output goes to
 * work/out.txt, which the second run overwrites.
 */
package com.ellaria.lite.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellaria.installation.installer.assembler.Assembler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.Test;

/**
 * The Swift Token Client's project (example-lite) assembled by the Assembler, installed and
 * uninstalled silently by its jars: the portable jobs do their work, the Windows ones are skipped.
 */
public class LiteProjectInstallTest {

  private static final File JAR = new File("build/example-lite/swift-token-client.jar");

  /**
   * Returns the exit code rather than asserting it, so the caller checks each run. The child is
   * the java of the running JVM, in silent mode, with its inventory, jvm and bootstrap temp
   * folders under work.
   */
  private static int run(File work, File jar) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dmode=SILENT", "-Dsilent.properties=" + new File(work, "silent.properties"),
        "-Dinventory.location=" + new File(work, "inventory"), "-jar", jar.getPath());
    pb.environment().put("SWINS_JVM_LOC", new File(work, "jvm").getPath());
    pb.environment().put("SWINS_BOOTSTRAP_TEMP", new File(work, "tmp/t").getPath());
    pb.redirectErrorStream(true).redirectOutput(new File(work, "out.txt"));
    return pb.start().waitFor();
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void assemblesInstallsAndUninstalls() throws Exception {
    File work = Files.createTempDirectory("lite").toFile();
    File loc = new File(work, "stc");
    new File(work, "jvm").mkdirs();
    new File(work, "inventory").mkdirs();
    Files.write(new File(work, "silent.properties").toPath(), Arrays.asList(
        "application.installLocation=" + loc, "system.deinstallOption=base"));
    JAR.getParentFile().mkdirs();
    Assembler.main(new String[] {"example-lite/project.xml", "jar", "-pathLib", "target/swins/",
        "-pathNative", "target/swins/", "-skipFilesetDeletion", "-t", new File(work, "asm").getPath()});

    assertEquals(0, run(work, JAR));
    // random.seed must be 256 bytes long and read-only for everyone.
    assertEquals(256, new File(loc, "config/random.seed").length());
    assertEquals("r--r--r--", PosixFilePermissions.toString(
        Files.getPosixFilePermissions(new File(loc, "config/random.seed").toPath())));
    assertTrue(new File(loc, "config/swifttoken.properties").isFile());
    // Only the renamed file may exist, not its .toberenamed source.
    assertFalse(new File(loc, "config/swifttoken.properties.toberenamed").exists());
    assertTrue(read(new File(loc, "_uninst/silent-uninstall.cmd")).contains("silent-uninstall.properties"));
    assertTrue(read(new File(loc, "config/orains_inst_env.lst")).contains("PDI_HOME"));
    assertTrue(read(new File(loc, "logs/postinstall.log")).contains("installed in " + loc));
    assertTrue(read(new File(loc, "logs/installation.log")).contains("Installation folder: Swift Token Client " + loc));
    // Exactly one system check report is expected under logs, and the checkhost folder must not
    // remain in the install.
    assertEquals(1, new File(loc, "logs").list((d, n) -> n.startsWith("installation_systemcheck_")).length);
    assertFalse(new File(loc, "checkhost").exists());

    // files of the product that no receipt names: removed by RemovePdiIniActions
    Files.write(new File(loc, "pdi/pdi.ini").toPath(), Arrays.asList("Version=4.2.1.1"));
    Files.write(new File(loc, "base_win10.dat").toPath(), Arrays.asList("OS version=10.0"));
    // The uninstaller comes from the installed _uninst folder, not from the assembled jar.
    assertEquals(0, run(work, new File(loc, "_uninst/uninstall.jar")));
    assertFalse(new File(loc, "pdi").exists());
    assertFalse(new File(loc, "base_win10.dat").exists());
    // The inventory must be empty again after the uninstall.
    assertEquals(0, new File(work, "inventory").list().length);
  }
}
