/*
 * Builds a CancelHandlerAction the way the project model does, with three properties naming a
 * script section, a file section and installer.config from example-actions, then runs it through
 * ActionAdapter as a wizard Cancel would. Before that, system.directories.temp points at a fresh
 * directory holding an empty example-actions.log, and example-actions is added to the resource
 * search path. The run must write the cancelled file with its text, delete the log and reach
 * performLastAction.
 */
package com.ellaria.installation.installer.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.installer.adapters.ActionAdapter;
import com.ellaria.installation.installer.model.project.Action;
import com.ellaria.installation.installer.model.project.ProjectFactory;
import com.ellaria.installation.services.ResourceServiceFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The cancel handler of the example-actions project, run as a wizard Cancel runs it. */
public class CancelHandlerActionTest {

  /** Ends where the handler would exit the installer. */
  public static class Handler extends CancelHandlerAction {
    /**
     * Static because the adapter creates the instance from the class name, and the test then has
     * no reference to it.
     */
    static boolean ended;

    @Override
    public void performLastAction() {
      ended = true;
    }
  }

  @Test
  public void runsItsCommandsAndDeletionsOnCancel() throws Exception {
    File temp = Files.createTempDirectory("cancel").toFile();
    File log = new File(temp, "example-actions.log");
    assertTrue(log.createNewFile());
    DataRegistryFactory.getDataRegistry().storeValue("system.directories.temp", temp.getPath());
    ResourceServiceFactory.getResourceService().addDirToResourceSearchPath(new File("example-actions"));
    ProjectFactory f = new ProjectFactory();
    Action a = f.createAction(Handler.class.getName());
    a.getProperties().add(f.createProperty("scriptSection", "cancel-script"));
    a.getProperties().add(f.createProperty("fileSection", "cancel-delete"));
    a.getProperties().add(f.createProperty("configFile", "installer.config"));
    ((Runnable) new ActionAdapter(a).getDelegate()).run();
    assertEquals("Cancelled by the user\n",
        new String(Files.readAllBytes(new File(temp, "example-actions-cancelled.txt").toPath())));
    assertFalse(log.exists());
    assertTrue(Handler.ended);
  }
}
