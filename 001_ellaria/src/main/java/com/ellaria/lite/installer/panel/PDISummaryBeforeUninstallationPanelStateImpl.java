package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.CustomPanelUIImpl;
import com.ellaria.installation.executor.Executor;
import com.ellaria.installation.executor.SimpleCommand;
import com.ellaria.installation.gui.DeinstallWelcomePanelStateImpl;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.lite.installer.action.CreatePdiIniActions;
import com.ellaria.lite.installer.test.CheckSacInstalled;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.util.FileUtils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

public class PDISummaryBeforeUninstallationPanelStateImpl extends
                                                        DeinstallWelcomePanelStateImpl {
    private static final String BYPASS = "installer.lite.bypassTokenCheck";
    private int mTokenErrorLevel;
    private boolean mUserAgreed;

    @Override
	public boolean queryEnter()
    {
        mUserAgreed = false;
        SwLogger.fine("PDISummaryBeforeUninstallationPanelStateImpl.queryEnter()");
       return  super.queryEnter();
    }
    @Override
    public void execute() {
        super.execute();
    };
    @Override
    public boolean queryExit() {
        // once the user has agreed, the base check is not asked again
        if (!mUserAgreed) {
            mUserAgreed = super.queryExit();
        }
        if (mUserAgreed) {
            return true;
        }
        return false;
    }
    public void setCustomPanelUIImpl(CustomPanelUIImpl uiImpl) {
        super.setCustomPanelUIImpl(uiImpl);
         String sacInstalled = CheckSacInstalled.sacVersionInstalled();
    	 String inclToken = InitState.dataRegistry.retrieveValue("safenet.install");
    	 String strSac = "";
    	 String[] options = null;
    	 if ("true".compareToIgnoreCase(inclToken) == 0)
    	 {
    		 strSac = (String) getCustomPanel().resolveApplicationMessage(
                      "deinstallWelcomePanel.uninstallSAC", sacInstalled);
              SwLogger.fine("DEINSTALL_SAC = "+strSac);
              InstallationLog.info("DEINSTALL_SAC = "+strSac);
    	 
    	  options = new String[] {
                (String) getCustomPanel().resolveApplicationMessage(
                        "deinstallWelcomePanel.baseOption"), strSac};
    	 }
    	 else
    	 {
    	  options = new String[] {
                (String) getCustomPanel().resolveApplicationMessage(
                        "deinstallWelcomePanel.baseOption"), };
    	 }
        uiImpl.setUserInput("options", options);
        SwLogger.fine("setCustomPanelUIImpl: " + strSac);
    }

    protected Component findTopLevel(Component pComponent) {
        Component c = pComponent;
        while (c.getParent() != null) {
            c = c.getParent();
        }
        return c;
    }

    protected boolean tokenPresent() {
        // Path to token present utility

        String exe = getCustomPanel().resolve("?{application.installLocation}?/_uninst/TokenPresent.exe");
        SwLogger.fine("TokenPresent path = "+exe);
        if (new File(exe).exists())
        {
            Executor e = new Executor();
            e.execute(new SimpleCommand(exe));
            int rc = e.getExitCode();
            SwLogger.fine("TokenPresent exit code = "+rc);
            if ((rc == 1) || (rc == 2)) {    
                mTokenErrorLevel = 0; 
            }             
            else if (rc != 0) {
                InstallationLog.warning("Unknown error from TokenPresent.exe");
                mTokenErrorLevel = 2;  // unknown?
            }
            // any non-zero exit code is reported as a token being present
           
            return e.getExitCode() != 0; 
        }
        else
        {
            InstallationLog.warning("TokenPresent.exe not present (" + exe + ") - token check not run");
            SwLogger.fine("TokenPresent not present. Path = "+exe);
            mTokenErrorLevel = 2; // 2 = error
            return true; // do not check for token; pretend there is one there
      
        }
    }

    protected boolean tokenCheckBypassed() {
        String bypass = System.getenv(BYPASS);
        if (bypass != null) {
            return bypass.equalsIgnoreCase("true");
        }
        return false;
    }

    // return true if the SwiftToken files are "in use"
    protected boolean checkSwiftTokenFilesInUse() throws IOException {
        boolean rc = false;
        // check the PDI_HOME if it exists
        String pdiHomePath = CreatePdiIniActions.getPdi_home();
        if (pdiHomePath != null) {
            File pdiHomeFolder = new File( pdiHomePath );
            if (pdiHomeFolder.isDirectory()) {
                if (checkFilesInUse( pdiHomeFolder.getAbsolutePath() ) == true) {
                    InstallationLog.warning( "Check Swift Token Directory ("+ pdiHomeFolder.getAbsolutePath() +") has files in use" );
                    rc = true;
                }
                else {
                    InstallationLog.warning( "Check Swift Token Directory ("+ pdiHomeFolder.getAbsolutePath() +") has no files in use" );
                    rc = false;
                }
            }
            else {
                InstallationLog.warning( "Check Swift Token Directory ("+ pdiHomeFolder.getAbsolutePath() +") is not a folder" );
            }
        }
        else {
             InstallationLog.warning("PDI_HOME is not defined");
        }
        // if we didn't find any files to be "in use", then not "in use"
        return rc;
    }

    /**
     * Check if a file is in use by the Swift Token
     * @param fileName path to check
     * @return true is "in use"; false means not "in use"
     */
    protected boolean checkFilesInUse(String fileName) throws IOException {
        boolean rc = false;
        // if there is an exception, sleep and retry a few times
        final int MAXRETRIES = 5;
        for (int i = 0; i < MAXRETRIES; i++) {
            try {
                rc = FileUtils.checkIfFileInUse(fileName);
                InstallationLog.debug ( "The checking file in use returned: " + rc);
                return rc;
            }
            catch (IOException xerr) {
                try {
                    Thread.sleep(1000, 0);
                }
                catch (Exception e) {
                    // we will retry; really that is all
                }
            }
        } // end retry limit loop
        throw new IOException ("Internal error. The checking file in use could not create temporary file");    
    } // end checkFilesInUse

} // end public class PDISummaryBeforeUninstallationPanelStateImpl extends DeinstallWelcomePanelStateImpl
