/*
 * Stand-in for the client library of the remote code-signing service (package cli),
 * which can't be had here. Only the members the installer signers call; it checks the
 * target file as the real client would before sending it, and says that no signing
 * server is reached, so the file stays unsigned.
 */
package cli;

import java.io.File;
import java.io.FileNotFoundException;

public class RemoteSignerMain {

  private String targetDescription;

  private String targetFile;

  public void setTargetDescription(String description) {
    targetDescription = description;
  }

  public void setTargetFile(String file) {
    targetFile = file;
  }

  public void sign() throws FileNotFoundException {
    File f = new File(String.valueOf(targetFile));
    if (targetFile == null || !f.isFile() || !f.canRead()) {
      throw new FileNotFoundException("Target file to sign not found or not readable: " + targetFile);
    }
    Trace.info("Target file {0} ({1}, {2} bytes) is readable; no signing server here, it is left unsigned",
               f.getPath(), targetDescription, f.length());
  }
}
