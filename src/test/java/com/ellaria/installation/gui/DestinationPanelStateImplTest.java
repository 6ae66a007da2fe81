/*
 * Checks the destination check of DestinationPanel's state class in a fresh temporary directory: a
 * plain subdirectory passes with no panel error, a path containing a space fails and flags one,
 * and once system.directories.os names that directory, even the plain subdirectory fails.
 */
package com.ellaria.installation.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DestinationPanelStateImplTest {

  @Test
  public void validatesDestination() throws Exception {
    DestinationPanel panel = new DestinationPanel();
    DestinationPanelStateImpl state = (DestinationPanelStateImpl) panel.getStateImplementation();
    File base = Files.createTempDirectory("dest").toFile();
    base.deleteOnExit();

    assertTrue(state.validateDestination(new File(base, "product").getPath()));
    assertFalse(panel.isExecutionError());

    assertFalse(state.validateDestination(new File(base, "my product").getPath()));
    assertTrue(panel.isExecutionError());

    // Cleared so that the error seen next comes from this refusal and not from the one before.
    panel.clearExecutionError();
    panel.storeValue("system.directories.os", base.getPath());
    assertFalse(state.validateDestination(new File(base, "product").getPath()));
    assertTrue(panel.isExecutionError());
  }
}
