/*
 * Signs an installer executable: the signing description and target file path come from a
 * Properties object and are handed to a RemoteSignerMain, with log lines written before and after
 * signing; main builds a sample configuration and runs it.
 */
package com.ellaria.util;

import cli.RemoteSignerMain;
import cli.Trace;

import java.util.Properties;

public class InstallerSigner {

  private Properties mConfiguration;

  /**
   * Used only in the log messages, not passed to the signer.
   */
  private String targetPlatform;

  public InstallerSigner(Properties config, String platform) {
    mConfiguration = config;
    targetPlatform = platform;
  }

  public void signInstaller() throws Exception {
    Trace.info("Sign {0} installer", new Object[] { targetPlatform });
    // get configuration
    RemoteSignerMain signer = new RemoteSignerMain();
    signer.setTargetDescription(mConfiguration.getProperty("signing.description"));
    // Properties.getProperty returns null when a key is absent.
    signer.setTargetFile(mConfiguration.getProperty("swins.build.target.exefile"));
    // call signer
    signer.sign();
    // Logged only if sign() returns without throwing.
    Trace.info("Signed {0} installer", new Object[] { targetPlatform });
  }
  
  public static void main(String[] args) throws Exception {
    Properties config = new Properties();
    config.setProperty("signing.description", "3SKey token install");
    config.setProperty("swins.build.target.exefile", "./3SKey_token_install.exe");
    String platform = "Windows";
    InstallerSigner signer = new InstallerSigner(config, platform);
    signer.signInstaller();
  }
}
