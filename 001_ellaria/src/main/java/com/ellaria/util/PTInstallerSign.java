package com.ellaria.util;

import cli.RemoteSignerMain;
import cli.Trace;

import java.util.Properties;

/** 
 * A utility to sign Installers using remote signing server
 */
public class PTInstallerSign {

    private Properties mConfiguration;
    private String targetPlatform;

    /**
     * Constructor to sign the installation
     *
     * @param config - installation configuration
     * @param platform - OS for signing
     */
    public PTInstallerSign(Properties config, String platform) {
        this.mConfiguration = config;
        this.targetPlatform = platform;
    }

    /**
     * Sign the installation
     * @throws Exception
     */
    public void signInstaller() throws Exception {
        Trace.info("Sign {0} installer", new Object[]{targetPlatform});
        RemoteSignerMain signer = new RemoteSignerMain();
        signer.setTargetDescription(mConfiguration.getProperty("signing.description"));
        signer.setTargetFile(mConfiguration.getProperty("swins.build.target.exefile"));
        signer.sign();
        Trace.info("Signed {0} installer", new Object[]{targetPlatform});
    }

    /**
     * Signer test
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        config.setProperty("signing.description", "Personal token install");
        config.setProperty("swins.build.target.exefile", "./Personal_token_install.exe");
        String platform = "Windows";

        PTInstallerSign signer = new PTInstallerSign(config, platform);
        signer.signInstaller();
    }
}
