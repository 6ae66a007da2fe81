/*
 * Loads the example's build.xml into a new Ant project and runs its installer target, which must
 * leave an executable swins-example.bin. The old file is deleted first so that a leftover cannot
 * pass the check, and JarPathLib and JarPathNative are set to target/swins/ before the build runs.
 */
package com.ellaria.installation.installer.assembler;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

/** The example's Ant build assembles its RHEL installer through the task. */
public class AssembleTaskTest {

  @Test
  public void antBuildAssemblesNativeInstaller() throws Exception {
    File exe = new File("build/example/swins-example.bin");
    exe.delete();
    System.setProperty("JarPathLib", "target/swins/");
    System.setProperty("JarPathNative", "target/swins/");
    Project ant = new Project();
    ant.init();
    ProjectHelper.configureProject(ant, new File("example/build.xml"));
    ant.executeTarget("installer");
    assertTrue(exe.canExecute());
  }
}
