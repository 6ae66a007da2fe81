/*
 * Drives four input screens and a directory chooser through their state classes, with Input
 * standing in for the Swing side. The leave helper clears the panel's error, calls queryEnter,
 * attaches an Input, puts the user's value into it and returns what queryExit answers. Each
 * refused value must leave the title and message the screen shows, and each accepted one must land
 * in the registry under the screen's key. The bundle name is stored in the shared registry once,
 * before either test, so that the titles and messages compared below can be resolved.
 */
package com.ellaria.installation.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellaria.installation.base.BaseCustomPanel;
import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.base.CustomPanel;
import com.ellaria.installation.base.CustomPanelStateImpl;
import com.ellaria.installation.base.DataRegistryFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The checks of the wizard's screens, their state classes driven as the panel adapter drives them
 * (queryEnter, then queryExit with the user's input), their messages from the framework's bundle.
 */
public class PanelChecksTest {

  /** The user's input of a screen. */
  static class Input extends BaseCustomPanelSwingImpl {
    /**
     * Field name to value, e.g. "text", "value", "agreed" or "directory"; the state class reads
     * the user's input from here and writes the shown value here.
     */
    final Map<String, Object> values = new HashMap<>();

    public void initialize() {
    }

    public Object getUserInput(String pName) {
      return values.get(pName);
    }

    public void setUserInput(String pName, Object pValue) {
      values.put(pName, pValue);
    }
  }

  /** A product's value check: digits only. */
  public static class Digits implements InputValidator {
    /**
     * Matches the whole string, so "80a" fails and "8080" passes.
     */
    public boolean validate(Object pValue, CustomPanel pPanel) {
      return pValue.toString().matches("[0-9]+");
    }

    public String getErrorMessage() {
      return "Digits only";
    }

    public String getErrorTitle() {
      return "Not a number";
    }
  }

  @BeforeClass
  public static void bundle() {
    // as InitializeDataRegistryAction names it
    DataRegistryFactory.getDataRegistry().storeValue("system.resources.messages", "com.ellaria.installation.resources.Messages");
  }

  /** The screen's input is pName=pValue; returns whether it can be left. */
  static boolean leave(BaseCustomPanel pPanel, String pName, Object pValue) {
    Input in = new Input();
    CustomPanelStateImpl state = pPanel.getStateImplementation();
    // Each panel is left twice in a test, so a refusal from the first call must not still be set
    // when the second is checked.
    pPanel.clearExecutionError();
    state.queryEnter();
    state.setCustomPanelUIImpl(in);
    // Put after setCustomPanelUIImpl, which can write the screen's shown value into the same map
    // (the chooser test sees this), so queryExit reads the user's value.
    in.values.put(pName, pValue);
    return state.queryExit();
  }

  @Test
  public void refusedValuesShowTheirMessagesAndGoodOnesAreStored() {
    IpAddressPanel ip = new IpAddressPanel();
    // An empty IP address is refused with the title and message below; a dotted address is
    // accepted and stored under application.ipAddress.
    assertFalse(leave(ip, "text", ""));
    assertEquals("Missing IP address", ip.getExecutionErrorTitle());
    assertEquals("Choose or enter an IP address.", ip.getExecutionErrorMessage());
    assertTrue(leave(ip, "text", "127.0.0.1"));
    assertEquals("127.0.0.1", ip.retrieveValue("application.ipAddress"));

    InstancePanel instance = new InstancePanel();
    instance.setTargetRegistryKey("example.instance");
    // A value of only a space counts as no name, and the refusal message asks for one.
    assertFalse(leave(instance, "value", " "));
    assertEquals("Enter a name for this instance.", instance.getExecutionErrorMessage());
    assertTrue(leave(instance, "value", "second"));
    assertEquals("second", instance.retrieveValue("example.instance"));

    TextFieldPanel text = new TextFieldPanel();
    text.setTargetKey("example.port");
    // The validator is named by class, so the panel builds its own Digits; a refusal then shows
    // Digits' title, not a message from the bundle.
    text.setValueValidatorClass(Digits.class.getName());
    assertFalse(leave(text, "value", "80a"));
    assertEquals("Not a number", text.getExecutionErrorTitle());
    assertTrue(leave(text, "value", "8080"));
    assertEquals("8080", text.retrieveValue("example.port"));

    LicensePanel license = new LicensePanel();
    // The answer is the string "false" or "true"; accepting stores "Agree", not the input itself,
    // under the licence key.
    assertFalse(leave(license, "agreed", "false"));
    assertTrue(leave(license, "agreed", "true"));
    assertEquals("Agree", license.retrieveValue("Mandatory.Accept.LicensingTerms"));
  }

  @Test
  public void directoryChooserShowsItsDefaultElseTheTargetValue() {
    DirectoryChooserPanel chooser = new DirectoryChooserPanel();
    // Stored first so that the default expression set later has a value to expand.
    chooser.storeValue("example.home", "/opt/example");
    chooser.setTargetKey("example.data");
    chooser.storeValue("example.data", "/var/example");
    Input in = new Input();
    // Attaching the Input is what fills "directory": with no default set, it gets the target key's
    // current value.
    chooser.getStateImplementation().setCustomPanelUIImpl(in);
    assertEquals("/var/example", in.values.get("directory"));

    // The expression expands example.home, giving /opt/example/data, and it is shown in place of
    // the stored /var/example.
    chooser.setDefaultValue("?{example.home}?/data");
    chooser.getStateImplementation().setCustomPanelUIImpl(in);
    assertEquals("/opt/example/data", in.values.get("directory"));
    // Leaving replaces the target key's value with whatever the user chose.
    assertTrue(leave(chooser, "directory", "/srv/data"));
    assertEquals("/srv/data", chooser.retrieveValue("example.data"));
  }
}
