package com.ellaria.installation.installer.assembler;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AssemblerProjectTest {

  private static final String PROJECT =
      "<project version=\"1.0\">\n"
    + " <files><fileset directory=\"payload\" resourcePath=\"demo\"/></files>\n"
    + " <components><component id=\"main\"><fileset resourcePath=\"_filesets_/demo\"/></component></components>\n"
    + " <installer><wizardSequence>\n"
    + "  <action class=\"com.ellaria.installation.runtime.InitializeDataRegistryAction\"/>\n"
    + "  <sequence id=\"inner\"><property name=\"a\" value=\"b\"/><panel class=\"com.ellaria.installation.gui.WelcomePanel\"/></sequence>\n"
    + " </wizardSequence></installer>\n"
    + " <uninstaller><wizardSequence/></uninstaller>\n"
    + " <build><target id=\"demo\" platform=\"jar\" exefile=\"out/demo\" jarfile=\"out/demo.jar\">"
    + "<property name=\"k\" value=\"v\"/></target></build>\n"
    + "</project>\n";

  private File write(String xml) throws Exception {
    File f = File.createTempFile("project", ".xml");
    f.deleteOnExit();
    Files.write(f.toPath(), xml.getBytes("UTF-8"));
    return f;
  }

  @Test
  public void refusesProjectThatBreaksSchema() throws Exception {
    // an action must name its class
    String bad = PROJECT.replace("<action class=\"com.ellaria.installation.runtime.InitializeDataRegistryAction\"/>",
                                 "<action/>");
    try {
      new Assembler(write(bad).toURI().toURL());
      fail("an action without class was accepted");
    } catch (javax.xml.bind.UnmarshalException expected) {
    }
  }
}
