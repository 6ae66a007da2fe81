/*
 * Runs the wizard example's GUI in child JVMs driven by WizardWalker, in four ordered steps that
 * share one work directory. Step a installs through every screen of the RHEL jar, b uninstalls
 * through the installed uninstall.jar, c cancels from the plain jar, and d replays silently the
 * answers that step a recorded. setUp skips the whole class when there is no display, and
 * assembles both the jar and RHEL targets before any test. The start helper passes the record file
 * and key through the environment, kills the child after three minutes and reports -1, or else
 * returns its exit code; walk puts the jar and WizardWalker on one classpath and hands it the
 * screen scripts.
 */
package com.ellaria.installation.installer.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ellaria.installation.installer.assembler.Assembler;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The wizard example assembled by the Assembler, then installed and uninstalled in GUI mode by its
 * jars, each screen walked with its buttons. Needs a display (xvfb-run on a machine without one).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WizardInstallTest {

  private static File work;
  private static File location;
  private static File inventory;
  private static final File JAR = new File("build/example-wizard/swins-example-wizard.jar");
  /** The RHEL target's installer jar, which holds libunix_services for the secret service name. */
  private static final File RHEL_JAR = new File("build/example-wizard/swins-example-wizard-RHEL.jar");
  /**
   * Given to every walk, so the record from step a can be replayed in step d with this key and
   * with no other.
   */
  private static final String KEY = "wizard key";

  @BeforeClass
  public static void setUp() throws Exception {
    // An assumption failing in BeforeClass marks every test as skipped rather than failed.
    assumeFalse("no display", GraphicsEnvironment.isHeadless());
    work = Files.createTempDirectory("wizard").toFile();
    location = new File(work, "product");
    inventory = new File(work, "inventory");
    inventory.mkdirs();
    // Made once, because start points SWINS_JVM_LOC and SWINS_BOOTSTRAP_TEMP at these directories.
    new File(work, "jvm").mkdirs();
    new File(work, "tmp/t").mkdirs();
    JAR.getParentFile().mkdirs();
    // Both targets are built from one project, each with its own temporary directory.
    Assembler.main(new String[] {"example-wizard/project.xml", "jar", "-pathLib", "target/swins/",
        "-pathNative", "target/swins/", "-skipFilesetDeletion", "-t", new File(work, "asm").getPath()});
    Assembler.main(new String[] {"example-wizard/project.xml", "RHEL", "-pathLib", "target/swins/",
        "-pathNative", "target/swins/", "-skipFilesetDeletion", "-t", new File(work, "asm-RHEL").getPath()});
  }

  /** Runs the jar's wizard through WizardWalker, recording its answers with KEY (see start). */
  static int walk(File pJar, String pOut, String... pScreens) throws Exception {
    // Where WizardWalker's classes are loaded from, found through its code source, so the child
    // JVM can load it beside the installer jar.
    String walker = new File(WizardWalker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    List<String> args = new ArrayList<>(Arrays.asList("-cp", pJar.getPath() + File.pathSeparator + walker,
        WizardWalker.class.getName()));
    // After the mode word comes one script per screen: a title, then '|'-separated steps such as
    // next, cancel, radio:index, type:text and dialog:button.
    args.addAll(Arrays.asList(pScreens));
    return start(args, pOut, KEY);
  }

  /**
   * Runs java with the arguments, as the launcher does for -record pOut.record -key pKey; the output
   * goes to pOut in the work directory.
   */
  static int start(List<String> pArgs, String pOut, String pKey) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dinventory.location=" + inventory));
    cmd.addAll(pArgs);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.environment().put("SWINS_JVM_LOC", new File(work, "jvm").getPath());
    pb.environment().put("SWINS_BOOTSTRAP_TEMP", new File(work, "tmp/t").getPath());
    // Named after the output file, e.g. install.txt.record, which step d reads back.
    pb.environment().put("SWIFT_RECORD_FILE", new File(work, pOut + ".record").getPath());
    pb.environment().put("SWINS_SILENT_K", pKey);
    pb.redirectErrorStream(true).redirectOutput(new File(work, pOut));
    Process p = pb.start();
    // A timed waitFor returns false while the child still runs, for example when it waits on a
    // dialog the script never answers.
    if (!p.waitFor(3, TimeUnit.MINUTES)) {
      p.destroyForcibly();
      return -1;
    }
    return p.exitValue();
  }

  static String out(String pOut) throws Exception {
    return new String(Files.readAllBytes(new File(work, pOut).toPath()));
  }

  @Test
  public void a_installsThroughEveryScreen() throws Exception {
    // "1 service" breaks ServiceNameValidator's rule, so the script confirms the error dialog with
    // OK, types a valid name and goes on; Data directory and Instance name keep their defaults.
    int rc = walk(RHEL_JAR, "install.txt", "Install",
        "Welcome|next",
        "License agreement|radio:0|next",
        "Installation directory|type:" + location + "|next",
        "Owner|type:" + System.getProperty("user.name") + "|next",
        "Data directory|next",
        "Service name|type:1 service|next|dialog:OK|type:wizard-test|next",
        "IP address|type:127.0.0.2|next",
        "Instance name|next",
        "System check|next",
        "Checkhost report|next",
        "Ready to install|next",
        "Installation complete|next");
    // The child's output is the assertion message, so a failure shows its log.
    assertEquals(out("install.txt"), 0, rc);
    assertTrue(out("install.txt").contains(
        "dialog: A service name starts with a letter and holds only letters, digits, '-' and '_'."));
    Properties p = new Properties();
    p.load(Files.newInputStream(new File(location, "conf/wizard.properties").toPath()));
    assertEquals(System.getProperty("user.name"), p.getProperty("owner"));
    // The data directory the screen offered without typing is data under the install location.
    assertEquals(location + "/data", p.getProperty("dataDirectory"));
    assertEquals("wizard-test", p.getProperty("serviceName"));
    assertEquals("127.0.0.2", p.getProperty("ipAddress"));
    assertEquals("default", p.getProperty("instanceName"));
    assertTrue(new File(location, "_uninst/uninstall.jar").isFile());
    assertEquals(1, inventory.list().length);
  }

  @Test
  public void b_uninstallsThroughItsScreens() throws Exception {
    // Uninstalling asks for confirmation, which the script answers Yes.
    int rc = walk(new File(location, "_uninst/uninstall.jar"), "uninstall.txt",
        "Uninstall", "Uninstall SWINS Wizard Example|next|dialog:Yes", "Uninstallation complete|next");
    assertEquals(out("uninstall.txt"), 0, rc);
    assertTrue(out("uninstall.txt").contains("dialog: Are you sure you want to remove SWINS Wizard Example?"));
    assertFalse(new File(location, "README.txt").exists());
    assertFalse(new File(location, "conf/wizard.properties").exists());
    assertEquals(0, inventory.list().length);
  }

  @Test
  public void c_cancelAsksThenExitsWithCancelledCode() throws Exception {
    int rc = walk(JAR, "cancel.txt", "Install", "Welcome|cancel|dialog:Yes");
    // A confirmed cancel ends with exit code 2 and registers nothing.
    assertEquals(out("cancel.txt"), 2, rc);
    assertTrue(out("cancel.txt").contains("dialog: Are you sure you want to cancel ?"));
    assertEquals(0, inventory.list().length);
  }

  @Test
  public void d_replaysRecordedSecretWithItsKeyOnly() throws Exception {
    // Relies on step a having run, since its record file is read here.
    File record = new File(work, "install.txt.record");
    String recorded = new String(Files.readAllBytes(record.toPath()));
    // The service name is recorded only in encrypted form; its plain value must not appear.
    assertTrue(recorded, recorded.contains("example.serviceName.encrypted="));
    assertFalse(recorded, recorded.contains("wizard-test"));
    List<String> silent = Arrays.asList("-Dmode=SILENT", "-Dsilent.properties=" + record, "-jar", RHEL_JAR.getPath());
    // With a different key the encrypted value cannot be used, so the name counts as missing and
    // the install exits with 1.
    int rc = start(silent, "other.txt", "other key");
    assertEquals(out("other.txt"), 1, rc);
    assertTrue(out("other.txt").contains("No value is given for example.serviceName."));
    // With the recording key the name is restored and the install succeeds at the same location,
    // which step b emptied.
    rc = start(silent, "replay.txt", KEY);
    assertEquals(out("replay.txt"), 0, rc);
    Properties p = new Properties();
    p.load(Files.newInputStream(new File(location, "conf/wizard.properties").toPath()));
    assertEquals("wizard-test", p.getProperty("serviceName"));
  }
}
