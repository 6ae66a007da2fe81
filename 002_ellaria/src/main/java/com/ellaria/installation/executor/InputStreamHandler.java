package com.ellaria.installation.executor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

public class InputStreamHandler implements IStreamHandler
{
  // The Input Stream... :-)
  protected InputStream mInputStream;
  // The messages read from the process.
  protected StringBuffer mMessages = new StringBuffer();

  public InputStreamHandler()
  {
  }

  /**
  * Used by the DefaultExecutor to pass in the InputStream that this thread
  * will read from.
  *
  * @param pInput The InputStream.
  */
  public void setInputStream(InputStream pInput) {
    mInputStream = pInput;
  }

  /**
  * @return The messages that have been read from the InputStream since the
  *         Thread started.
  */
  public String getMessages() {
    return mMessages.toString();
  }

  /**
  * Reads the input stream until it ends, collecting its contents.
  */
  public void run()
  {
    int count = 0;
    // Hold up to 256 characters at a time.
    char buffer[] = new char[256];
    // Loop, reading what we can from the input stream.
    // Create an InputStreamReader (which will do a good job converting the bytes
    // into characters using the default character set.)
    Reader inputReader = new InputStreamReader(mInputStream);

    try
    {
      // Keep looping until the input stream is finished.
      do
      {
        // Get characters.
        count = inputReader.read(buffer);
        if (count > 0)
        {
          synchronized(mMessages)
          {
            mMessages.append(buffer, 0, count);
            if (mMessages.length() > 65536) {
              // If we have more than 64K of output, keep only
              // the last 32K of output. This will ensure something
              // sane is returned.
              mMessages.delete(0, mMessages.length() - 32768);
            }
          }
        } // End of Count > 0
      } while (count >= 0);
    } // End of Try
    catch(Exception eHandler)
    {
      // Create a stream to populate with the stack trace
      StringWriter stringBuffer = new StringWriter(4096);
      PrintWriter printBuffer = new PrintWriter(stringBuffer);
      eHandler.printStackTrace(printBuffer);
      printBuffer.close();
      
      mMessages.append("Failed to read the console stream: " + eHandler);
      mMessages.append(stringBuffer.toString());
    } // End of Catch
  }
}
