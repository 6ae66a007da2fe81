package com.ellaria.installation.installer.assembler;

import com.ellaria.installation.installer.model.ModelUtilities;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This class provides an easy access to {@link Assembler} via Ant.
 */
public class AssembleTask extends Task {

  /**
   * The name of the target to be executed.
   */
  private String target;
  
  /**
   * The location of the build file of an installer project.
   */
  private String project;
  
  /**
   * Passes the target name.
   * @param pTarget the target to be executed.
   */
  public void setTarget(final String pTarget) {
    target = pTarget;
  }

  /**
   * Passes the project location.
   * @param pProject the location of the project build file. 
   */
  public void setProject(final String pProject) {
    project = pProject;
  }
  
  /**
   * {@inheritDoc} Assembles the project and installation package using the passed target.
   */
  @Override
  public void execute() throws BuildException {
    super.execute();
    // JAXB and the service loader look up their implementations through the context class loader
    final ClassLoader previous = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    try {
      Assembler.setDefaults();
      final Assembler assembler = new Assembler(new File(project).toURI().toURL(), 
          true);
      assembler.assembleInstaller(
          ModelUtilities.getTarget(assembler.mProject, target));
    } catch(final Exception e) {
      throw new BuildException(e);
    } finally {
      Thread.currentThread().setContextClassLoader(previous);
    }
  }
}
