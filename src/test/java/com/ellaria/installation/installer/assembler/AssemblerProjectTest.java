/*
 * Feeds variants of one minimal project descriptor to the Assembler and checks where each variant
 * stops. Each test edits PROJECT by plain string replacement, and write saves the result as a
 * temporary UTF-8 file. A project that breaks the schema is refused when the Assembler is
 * constructed. A fileset whose directory is missing, or a native RHEL target without a splash
 * screen, fails during main with an IOException.
 */
package com.ellaria.installation.installer.assembler;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AssemblerProjectTest {

  /**
   * The smallest project the tests start from: a fileset read from the relative directory payload,
   * one component using it, a wizard with one action and a nested sequence, an empty uninstaller,
   * and one jar target named demo whose outputs begin with out/, which the tests rewrite.
   */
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
      // The constructor alone parses the file, so the refusal shows up as an UnmarshalException
      // before anything is assembled.
      new Assembler(write(bad).toURI().toURL());
      fail("an action without class was accepted");
    } catch (javax.xml.bind.UnmarshalException expected) {
    }
  }

  /**
   * Builds target demo, taking the runtime jars and native parts from target/swins/ and its
   * temporary files from tmp under the given output directory.
   */
  private void assemble(String project, File out) throws Exception {
    Assembler.main(new String[] {write(project).getPath(), "demo", "-pathLib", "target/swins/",
        "-pathNative", "target/swins/", "-t", new File(out, "tmp").getPath()});
  }

  @Test
  public void failsOnFilesetWithoutDirectory() throws Exception {
    File out = Files.createTempDirectory("asm").toFile();
    // Only the output paths move into the temporary directory; payload stays a relative name,
    // which the test expects not to be a directory.
    String project = PROJECT.replace("out/", out + "/");
    try {
      assemble(project, out);
      fail("an installer was built without the fileset's files");
    } catch (java.io.IOException expected) {
      // The fileset error arrives as the IOException's cause, whose message ends with the
      // directory's name and "is not a directory".
      assertTrue(expected.getCause().getMessage().endsWith("payload is not a directory"));
    }
  }

  @Test
  public void failsOnNativeTargetWithoutSplash() throws Exception {
    File out = Files.createTempDirectory("asm").toFile();
    File payload = Files.createTempDirectory("payload").toFile();
    // Here payload names a real, empty directory, so the fileset step passes, and the RHEL
    // platform asks for a native installer, which this project gives no splash screen.
    String project = PROJECT.replace("out/", out + "/").replace("\"payload\"", "\"" + payload + "\"")
        .replace("platform=\"jar\"", "platform=\"RHEL\"");
    try {
      assemble(project, out);
      fail("a native installer was built without its splash screen");
    } catch (java.io.IOException expected) {
      // Unlike the fileset case, this failure is carried by the IOException's own message.
      assertTrue(expected.getMessage().startsWith("Failed to create the native installer"));
    }
  }
}
