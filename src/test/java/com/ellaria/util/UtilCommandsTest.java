/*
 * Runs the com.ellaria.util command-line tools against files in a per-test temporary folder and
 * checks what they write or print. The out helper swaps System.out for an in-memory stream around
 * a job so that printed text can be compared, while file and read move UTF-8 text in and out of
 * the folder.
 */
package com.ellaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The com.ellaria.util command-line utilities, through their main or the method it calls. */
public class UtilCommandsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public interface Job { void run() throws Exception; }

  /** Standard output of the job. */
  public static String out(Job job) throws Exception {
    // The old stream is put back in finally, so a job that throws does not leave later tests
    // printing into the buffer.
    PrintStream old = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true, "utf-8"));
    try {
      job.run();
    } finally {
      System.setOut(old);
    }
    return b.toString("utf-8");
  }

  private String file(String name, String text) throws IOException {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), text.getBytes("utf-8"));
    return f.getPath();
  }

  private static String read(String f) throws IOException {
    return new String(Files.readAllBytes(new File(f).toPath()), "utf-8");
  }

  @Test
  public void nameValueFileWritesModifiedCopy() throws Exception {
    String f = file("in.txt", "a=1\nhsha = 7\n");
    NameValueFile.main(new String[] {"-f", f});
    // The spaced line comes back as hsha=2349, and a new entry is appended with no trailing
    // newline.
    assertEquals("a=1\nhsha=2349\nSPK_AXALTO_SERVICE_PORT_NO=2349", read(f + ".modified"));
  }

  @Test
  public void nameValueFileDuplicateKeysRefusedUnlessAllowed() throws Exception {
    String f = file("dup.txt", "a=1\nb=2\na=3\n");
    // The default create accepts the repeated key, and the later line wins.
    assertEquals("3", NameValueFile.create(f).getValue("a"));
    try {
      // With these flags the same file is refused, and the message names the key and the line of
      // its second occurrence.
      NameValueFile.create(f, true, false);
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("Duplicate entries for key=a, line=3"));
    }
  }

  @Test
  public void logUtilAppendsToLog() throws Exception {
    String log = new File(tmp.getRoot(), "my.log").getPath();
    // Both texts must survive two runs on one path, so the tool appends to the log.
    LogUtil.main(new String[] {"-m", "first", "-f", log});
    LogUtil.main(new String[] {"-m", "second", "-f", log});
    String text = read(log);
    assertTrue(text.contains("first4") && text.contains("second4"));
  }

  @Test
  public void genUtilPrintsOs() throws Exception {
    assertEquals("myos = 0", out(() -> GenUtil.main(new String[0])).trim());
  }

  @Test
  public void fileUtilsCreatesAndReadsAsciiFile() throws Exception {
    String f = new File(tmp.getRoot(), "sub/new.txt").getPath();
    // The sub directory does not exist yet, so creating the file also has to create it.
    out(() -> FileUtils.main(new String[] {"-A", "createAsciiFile", "-f", f}));
    String text = out(() -> FileUtils.main(new String[] {"-A", "readAsciiFile", "-f", f}));
    assertTrue(text.startsWith("Line 1, line1\nLine 2, line2\nCommand Executed successfully."));
  }

  private Properties signing(String exe) throws IOException {
    Properties p = new Properties();
    p.setProperty("signing.description", "token install");
    p.setProperty("swins.build.target.exefile", file(exe, "MZ"));
    return p;
  }

  @Test
  public void installerSignerSendsConfiguredFileAndIsRefused() throws Exception {
    InstallerSigner s = new InstallerSigner(signing("3SKey_token_install.exe"), "Windows");
    try {
      // The ConnectException message must name the configured exe, its description and its size,
      // which is 2 bytes for "MZ".
      s.signInstaller();
      fail("signed without a signing server");
    } catch (ConnectException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith("3SKey_token_install.exe (token install, 2 bytes) stays unsigned"));
    }
  }
}
