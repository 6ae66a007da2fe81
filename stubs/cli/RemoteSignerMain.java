/*
 * Stand-in for the client library of the remote code-signing service (package cli),
 * which can't be had here. Only the members the installer signers call; it checks the
 * target file as the real client would before sending it, then refuses: no signing
 * server is reachable here, so the file stays unsigned.
 */
package cli;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;

public class RemoteSignerMain {

  private String targetDescription;

  private String targetFile;

  public void setTargetDescription(String description) {
    targetDescription = description;
  }

  public void setTargetFile(String file) {
    targetFile = file;
  }

  public void sign() throws IOException {
    File f = new File(String.valueOf(targetFile));
    if (targetFile == null || !f.isFile() || !f.canRead()) {
      throw new FileNotFoundException("Target file to sign not found or not readable: " + targetFile);
    }
    throw new ConnectException("No signing server is reachable: " + f.getPath() + " (" + targetDescription
        + ", " + f.length() + " bytes) stays unsigned");
  }
}
