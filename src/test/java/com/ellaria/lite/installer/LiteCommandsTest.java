/*
 * Runs the command-line utilities of the lite installer in one of two ways. Some run in this JVM
 * with stdout captured through UtilCommandsTest.out. Others run in a child JVM through run, which
 * starts this class's main with the target class name and its arguments. Child runs get the temp
 * folder as default install location, trace directory and bootstrap temp, plus a fresh inventory
 * folder, os.version 6.1 and environment pairs given per test, and run returns their merged stdout
 * and stderr. Each test gets a new TemporaryFolder, so no files carry over between tests.
 */
package com.ellaria.lite.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.lite.installer.test.PDISelfTestActionCmd;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.lite.installer.util.RegQuery;
import com.ellaria.lite.installer.util.WinUtil;
import com.ellaria.util.UtilCommandsTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line utilities of com.ellaria.lite.installer, through their main or the method it calls. */
public class LiteCommandsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs the main of args[0] with the default install location (/opt/swift on UNIX) set to -DdefaultDir. */
  public static void main(String[] args) throws Exception {
    // defaultDir is static, since it is set with a null target. It is replaced before the target's
    // main runs, so the command works under the test's folder.
    Field f = InitState.class.getDeclaredField("defaultDir");
    f.setAccessible(true);
    f.set(null, System.getProperty("defaultDir"));
    // The Object cast passes the rest of the arguments as one String[] argument, so invoke does
    // not spread the array into separate parameters.
    Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
  }

  /** Output of the command, run in a JVM of its own with the environment given as name, value pairs. */
  private String run(String[] env, String... args) throws Exception {
    // The test's class path lets the child find the same classes, and the class name at the end
    // makes the child run this class's main.
    List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-DdefaultDir=" + tmp.getRoot(), "-Dos.version=6.1",
        "-Dinventory.location=" + tmp.newFolder(), "-Dcom.ellaria.tracedir=" + tmp.getRoot(), getClass().getName()));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    Map<String, String> e = pb.environment();
    e.put("SWINS_BOOTSTRAP_TEMP", new File(tmp.getRoot(), "tmp/t").getPath());
    // env is read in pairs, name then value, so an odd length would throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < env.length; i += 2) {
      e.put(env[i], env[i + 1]);
    }
    Process p = pb.start();
    // All output is read before waitFor, so the child cannot stall on a full pipe. The exit code
    // is not checked, and the tests judge by the output alone.
    String out = new String(p.getInputStream().readAllBytes(), "utf-8");
    p.waitFor();
    return out;
  }

  private String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()), "utf-8");
  }

  @Test
  public void initStateChecksUninstallFootPrint() throws Exception {
    String out = UtilCommandsTest.out(() -> InitState.main(new String[] {"-A", "checkUninstallFootPrint"}));
    assertEquals("Uninstall foot print check succeeded", out.trim());
  }

  @Test
  public void usrInputCreatesPropertiesAndRegistry() throws Exception {
    String f = new File(tmp.getRoot(), "usr.properties").getPath();
    // Bypasses the OS check and gives two bootstrap arguments, -javaHome and /jvm, through the
    // ARGC count and numbered ARGV variables.
    String out = run(new String[] {"PDI_BYPASS_OSCHECK", "1", "SWINS_BOOTSTRAP_ARGC", "2",
        "SWINS_BOOTSTRAP_ARGV00", "-javaHome", "SWINS_BOOTSTRAP_ARGV01", "/jvm"},
        "com.ellaria.lite.installer.util.UsrInput", "-A", "create", "-f", f);
    assertTrue(out, out.endsWith("Command executed successfully.\n"));
    // The install location must be the temp root set as defaultDir, and the registry must name the
    // product folder below it.
    assertTrue(read("usr.properties").contains("pdi.installLocation=" + tmp.getRoot() + "\n"));
    assertTrue(read("registry.dat").contains("application.installLocation=" + tmp.getRoot() + "/Swift Token Client"));
  }

  @Test
  public void uninstInputCreatesProperties() throws Exception {
    String f = new File(tmp.getRoot(), "un.properties").getPath();
    String out = run(new String[0], "com.ellaria.lite.installer.util.UninstInput", "-A", "create", "-f", f);
    assertEquals(out, "Command executed successfully.\n", out);
    // The properties file must hold exactly these two lines, with a copy under the product
    // folder's logs.
    assertEquals("pdi.uninstall.force=TRUE\nreboot.ifrequired=TRUE\n", read("un.properties"));
    assertTrue(read("Swift Token Client/logs/pdiuserinput_uninstall.properties").startsWith("pdi.uninstall.force=TRUE\n"));
  }

  @Test
  public void winUtilTakesNonWindowsBranch() throws Exception {
    String out = UtilCommandsTest.out(() -> WinUtil.main(new String[] {"-A", "reg64exists", "-k", "Software\\X"}));
    // On a non-Windows host the 64-bit registry check reports "not exists" and still ends with the
    // success line.
    assertEquals("not exists\nCommand Executed successfully.\n", out);
  }

  @Test
  public void regQueryFindsNoValueWithoutReg() throws Exception {
    // With no reg tool, the lookup yields null rather than throwing.
    assertNull(RegQuery.getValue(RegQuery.HKLM, "SOFTWARE\\X", "V", true));
  }

  @Test
  public void runOnceUpdatesJavaDeploymentSettings() throws Exception {
    // The user's deployment.properties sits under USERPROFILE, and SystemRoot points at tmp/win.
    // There the TLSv1 setting must be written, while the user's existing setting must survive.
    File dep = new File(tmp.newFolder("users", "me", "AppData", "LocalLow", "Sun", "Java", "Deployment"), "deployment.properties");
    Files.write(dep.toPath(), "deployment.x=1\n".getBytes("utf-8"));
    String out = run(new String[] {"SystemRoot", tmp.getRoot() + "/win", "USERPROFILE", tmp.getRoot() + "/users/me"},
        "com.ellaria.lite.installer.runonce.RunOnce");
    assertTrue(out, out.endsWith("Java Setting changed\n"));
    assertTrue(read("win/Sun/Java/Deployment/deployment.properties").contains("deployment.security.TLSv1=true"));
    assertTrue(new String(Files.readAllBytes(dep.toPath()), "utf-8").contains("deployment.x=1"));
  }

  @Test
  public void pdiSelfTestWritesReport() throws Exception {
    File checkhost = tmp.newFolder("checkhost");
    // COPY_ATTRIBUTES keeps the script's mode, so it stays executable in the copy.
    Files.copy(new File("stubs/checkhost/checkhost.ksh").toPath(), new File(checkhost, "checkhost.ksh").toPath(),
        StandardCopyOption.COPY_ATTRIBUTES);
    // A one-line requirements file: at least one CPU on linux.
    Files.write(new File(checkhost, "base.dat").toPath(), "linux: nbrcpu = check(>= 1)\n".getBytes("utf-8"));
    File config = new File(tmp.newFolder("res", "_internal_"), "installer.config");
    Files.write(config.toPath(), "[self-tests-common]\ncom.ellaria.installation.systemtest.CheckhostSystemTest\n".getBytes("utf-8"));
    ResourceService resources = ResourceServiceFactory.getResourceService();
    // Puts res on the resource search path so _internal_/installer.config is found. The finally
    // block takes it off again even if execute throws.
    resources.addDirToResourceSearchPath(config.getParentFile().getParentFile());
    PDISelfTestActionCmd inst = new PDISelfTestActionCmd();
    try {
      // The action is injected as its own proxy, and the private values stored next point it at
      // the checkhost folder and the requirements file.
      inst.injectInstallerProxy(inst);
      inst.setActiveSections("self-tests");
      inst.storePrivateValue("/", "/");
      inst.storePrivateValue("systemTest.checkhost.location", checkhost.getPath());
      inst.storePrivateValue("systemTest.checkhost.requirementsFile", checkhost + "/base.dat");
      inst.execute();
    } finally {
      resources.removeDirFromResourceSearchPath(config.getParentFile().getParentFile());
    }
    String html = new String(Files.readAllBytes(new File(inst.getHtmlFile()).toPath()), "utf-8");
    // the checkhost stand-in's report, parsed: the CPU count found and checked
    assertTrue(html, html.matches("(?s).*<td valign=\"top\">Number of CPUs</td><td valign=\"top\">>= 1</td>"
        + "<td valign=\"top\">[1-9][0-9]*</td><td valign=\"top\">OK</td>.*"));
  }
}
