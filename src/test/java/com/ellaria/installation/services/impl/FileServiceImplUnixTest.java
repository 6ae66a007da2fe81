/*
 * Checks Unix permission bits through the FileService from FileServiceFactory, on temp files
 * deleted on exit. A full mode including setuid must read back unchanged, and setExecutable,
 * setReadable and setWritable must change only the bits their who mask selects.
 */
package com.ellaria.installation.services.impl;

import static org.junit.Assert.assertEquals;

import com.ellaria.installation.services.FileService;
import com.ellaria.installation.services.FileServiceFactory;

import java.io.File;

import org.junit.Test;

public class FileServiceImplUnixTest {

  private final FileService fs = FileServiceFactory.newInstance().getFileService();

  @Test
  public void permissionBitsRoundTrip() throws Exception {
    File f = File.createTempFile("perm", ".sh");
    f.deleteOnExit();
    // 04751 is setuid plus rwxr-x--x.
    fs.setPermissions(f.getPath(), 04751);
    assertEquals(04751, fs.getPermissions(f.getPath()));
  }

  @Test
  public void whoMaskSelectsUserGroupOther() throws Exception {
    File f = File.createTempFile("who", ".txt");
    f.deleteOnExit();
    fs.setPermissions(f.getPath(), 0600);
    // Traced: 0600 plus x for 0110 gives 0710, plus r for 01 gives 0714, and minus w for 0100
    // gives 0514.
    fs.setExecutable(f.getPath(), true, 0110);
    fs.setReadable(f.getPath(), true, 01);
    fs.setWritable(f.getPath(), false, 0100);
    assertEquals(0514, fs.getPermissions(f.getPath()));
  }
}
