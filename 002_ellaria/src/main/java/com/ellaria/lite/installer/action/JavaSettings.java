package com.ellaria.lite.installer.action;

import com.ellaria.installation.logging.InstallationLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;

/**
 * This program can be used to add Java security settings to existing deployment
 * settings.
 */
@Deprecated
public class JavaSettings {

  /** deployment.properties file containing SSL configuration settings */
  private static final String DEPLOYMENT_PROPERTIES =
    "Sun/Java/Deployment/deployment.properties";

  /** deployment.config file pointing to the system deployment properties */
  private static final String DEPLOYMENT_CONFIG =
    "Sun/Java/Deployment/deployment.config";

  /** properties containing override settings */
  private static final Properties OVERRIDE_SETTINGS = new Properties();

  /** configuration file override property */
  private static final String CONFIG_PROPERTY = "deployment.system.config";

  static {
    // These three keys are written into every deployment.properties updated below, replacing any
    // existing values.
    OVERRIDE_SETTINGS.setProperty(
      "deployment.security.SSLv2Hello",
      "false"
    );
    OVERRIDE_SETTINGS.setProperty(
      "deployment.security.SSLv3",
      "true"
    );
    OVERRIDE_SETTINGS.setProperty(
      "deployment.security.TLSv1",
      "true"
    );
  }

  private boolean console;

  /**
   * Execute the Java setting updates.
   */
  public void run() throws IOException {
    // update system
    File defaultPropertyFile = new File(
      new File(System.getenv("SystemRoot")),
      DEPLOYMENT_PROPERTIES
    );

    Properties config = new Properties();
    File configFile = new File(
      new File(System.getenv("SystemRoot")),
      DEPLOYMENT_CONFIG
    );
    // loadPropertyFile returns false both for a missing file and for an unreadable one. In either
    // case deployment.config is rewritten to point at the default file.
    if (loadPropertyFile(config, configFile)) {
      String configUri = config.getProperty(CONFIG_PROPERTY);
      if (configUri != null) {
        // override default file
        try {
          URI uri = new URI(configUri);
          // The system properties file named by deployment.system.config replaces the default. A
          // bad URI keeps the default and logs a warning.
          defaultPropertyFile = new File(uri);
        } catch (Exception e) {
          InstallationLog.warning(
            "Unable to change default java config. See " +
            configFile +
            " " +
            CONFIG_PROPERTY +
            "=" +
            configUri
          );
        }
      }
    } else {
      // create config file to point to correct configuration
      config.put(CONFIG_PROPERTY, defaultPropertyFile.toURI().toString());
      boolean madeDirs = configFile.getParentFile().mkdirs();
      if (madeDirs || configFile.getParentFile().isDirectory()) {
        writePropertyFile(config, configFile);
      }
    }

    updateDeploymentFile(defaultPropertyFile, OVERRIDE_SETTINGS);

    String osVersion = System.getProperty("os.version");
    // "6" covers releases such as Windows 7 (6.1), which use AppData\LocalLow. Any other version
    // uses the older "Application Data" layout.
    boolean isVistaOrWin7 = osVersion != null &&
      (osVersion.startsWith("6") || osVersion.startsWith("10"));

    // update each user:
    // use the parent of the USERPROFILE directory to locate the user folders
    File userHome = new File(System.getenv("USERPROFILE")).getParentFile();

    // For Windows XP
    // Application Data -
    // [windows dir]\Documents and Settings\[user]\Application Data\
    // For Windows Vista and Windows 7
    // AppData - [windows dir]\Users\[user]\AppData\
    String appData = isVistaOrWin7 ? "AppData" : "Application Data";
    String localLow = isVistaOrWin7 ? "LocalLow" : null;
    File[] userFolders = userHome.listFiles();
    for (int i = 0; i < userFolders.length; i++) {
      if (userFolders[i].isDirectory()) {
        File userAppData = new File(userFolders[i], appData);
        if (localLow != null) {
          userAppData = new File(userAppData, localLow);
        }
        if (userAppData.exists()) {
          File dep = new File(userAppData, DEPLOYMENT_PROPERTIES);
          // Per-user files are updated only if they already exist, whereas the system file is
          // created when missing.
          if (dep.exists()) {
            updateDeploymentFile(dep, OVERRIDE_SETTINGS);
          }
        }
      }
    }
  }

  /**
   * Utility to load property file.
   *
   * @param properties
   * property object to populate
   * @param pFile
   * file containing settings
   * @return whether properties file loaded
   */
  private boolean loadPropertyFile(Properties properties, File pFile) {
    if (pFile.exists()) {
      try {
        InputStream in = new BufferedInputStream(new FileInputStream(pFile));
        try {
          properties.load(in);
        } finally {
          try {
            in.close();
          } catch (IOException e) {
            // ignore
          }
        }
        return true;
      } catch (Exception e) {
        InstallationLog.warning(
          "Unable to load java setting for " + pFile + " " + e.getMessage()
        );
      }
    }
    return false;
  }

  /**
   * Add the given properties to the pFile file.
   *
   * @param pFile
   * file containing settings
   * @param pProperties
   * settings to add
   */
  private void updateDeploymentFile(File pFile, Properties pProperties) {
    // load existing
    Properties properties = new Properties();
    // A missing or unreadable file leaves this empty, so only the override keys are written.
    loadPropertyFile(properties, pFile);

    // update
    properties.putAll(pProperties);

    // write it out
    boolean madeDirs = pFile.getParentFile().mkdirs();
    if (madeDirs || pFile.getParentFile().isDirectory()) {
      writePropertyFile(properties, pFile);
    }
  }

  /**
   * Write the given properties to the pFile file.
   *
   * @param properties
   * of deployments settings
   * @param pFile
   * file to write
   */
  private void writePropertyFile(Properties properties, File pFile) {
    // create new deployment file
    try {
      OutputStream out = new BufferedOutputStream(
        new FileOutputStream(pFile)
      );
      try {
        // With a null comment, store() writes only the timestamp header line. Any comments from
        // the original file are lost.
        properties.store(out, null);

        if (console) {
          System.out.println(
            "Java setting changed for " + pFile
          );
        } else {
          InstallationLog.warning(
            "Java setting changed for " + pFile
          );
        }
      } finally {
        try {
          out.close();
        } catch (IOException e) {
          // ignore
        }
      }
    } catch (IOException e) {
      // Write failures are reported but never thrown to the caller.
      if (console) {
        System.out.println(
          "Fail setting java setting in " + pFile
        );
      } else {
        InstallationLog.warning(
          "Fail setting java setting in " +
          pFile +
          " " +
          e.getMessage()
        );
      }
    }
  }

  /**
   * Command line interface entry point.
   */
  public void runFromCommandLine() {}

  /**
   * @param aConsole
   * the console to set
   */
  public void setConsole(boolean aConsole) {
    console = aConsole;
  }
}
