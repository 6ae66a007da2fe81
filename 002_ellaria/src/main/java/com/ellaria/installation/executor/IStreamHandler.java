/*
 * A Runnable that takes an input stream and reports its messages as a string.
 */
package com.ellaria.installation.executor;

import java.io.InputStream;

public interface IStreamHandler extends Runnable {

    public void setInputStream(InputStream pInputStream);

    public String getMessages();

}
