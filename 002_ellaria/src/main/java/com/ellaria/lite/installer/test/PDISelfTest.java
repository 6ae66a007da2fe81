/*
 * Runs the self-test outside the installer as a standalone program. It opens a report window,
 * exits when the user lacks admin rights or PDI_HOME is unset or is not a directory, and may
 * redirect logging to a file in the temp directory. It then seeds a PDISelfTestActionCmd with the
 * install location, the path separator, the message bundles and the checkhost location and
 * requirements file, runs it, and swaps the window's content for a panel showing the HTML report.
 * getCheckhostBaseFilename picks the baseline data file from the OS version.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ResourceServiceFactory;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class PDISelfTest {
    private PDISelfTest() {
    }

    /**
     * Matches the lower-cased os.version exactly: "6.1" gives "base_win7.dat" and "10.0" gives
     * "base_win10.dat"; any value not listed, such as "5.1", falls back to "base.dat".
     */
    public static String getCheckhostBaseFilename() {
         final String osVersion =  System.getProperty("os.version").toLowerCase();
         InstallationLog.debug("PDISelfTest : osVersion: " + osVersion +" System.getProperty: "+ System.getProperty("os.version").toLowerCase() );
         System.out.println("OSVERSION: " + osVersion );
         if ( "6.0".equals( osVersion ) ) {
            return "base_win2008.dat";
         } else if ( "6.1".equals( osVersion ) ) {
            return "base_win7.dat";
         } else if ( "6.2".equals( osVersion ) ) {
            return "base_win8.dat";
         } else if ( "6.3".equals( osVersion ) ) { // Server2012/Server2012R2/Win8.1
            return "base_win2012.dat";
         } else if ( "10.0".equals( osVersion ) ) { // Server2016/Win10
            return "base_win10.dat";
         }
         return "base.dat";
    }

    /**
     * @param args
     * 1. Get the install location: parent of PDI_HOME
     * 2. Create a temp dir to write selftest outputs.
     * 3. Call PDISelfTestActionCmd.execute
     * 4. Display contents of checkhost html
     */
    public static void main(String[] args)
    {
         final JFrame frame = new JFrame("SWIFT Token Client_v4.1.0 selftest report");
         int width = 648;
         int height = 445;
         Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
         URL url = Thread.currentThread().getContextClassLoader().getResource("_internal_/swift.png");
         Toolkit kit = Toolkit.getDefaultToolkit();
         Image img = kit.createImage(url);

         frame.setIconImage(img);
         // Centres the 648x445 window: on a 1920x1080 screen it is placed at (960-324, 540-222) =
         // (636, 318).
         frame.setLocation(d.width/2 - width/2, d.height/2 - height/2 );
         frame.setSize(648,445);
         frame.getAccessibleContext().setAccessibleDescription("PDI selftest report");

         // This first panel is given no report file; it fills the window while the checks run and
         // is replaced at the end of main.
         final PDISelfTestDisplayPanel psd = new PDISelfTestDisplayPanel();
         psd.initialize();
         frame.setContentPane(psd.getScrollPane());
         frame.setVisible(true);

         // Each failed precondition shows an error dialog over the frame and ends the JVM with
         // status -1 before any test runs.
         if(!PDISelfTestActionCmd.isUserAdmin())
         {
                JOptionPane.showMessageDialog(frame,
                "Self test cannot proceed. Please make sure the windows user has Local administrator privilege.",
                "ERROR",  JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
         }

         ResourceServiceFactory.getResourceService().loadLibrary("libwin_services");

         String pdiHome = System.getenv("PDI_HOME");
         if(pdiHome == null )
         {
            JOptionPane.showMessageDialog(frame,
                        "Env variable PDI_HOME is not defined.",
                        "ERROR",  JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
         }
         if(!new File(pdiHome).isDirectory())
         {
            JOptionPane.showMessageDialog(frame,
                    "Unable to find directory PDI_HOME.",
                    "ERROR",  JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
         }

         // The install location is the parent of PDI_HOME: for C:\app\pdi it is C:\app.
         final String installLocation = new File(pdiHome).getParent();
         try {
                 // The temp file serves only to locate the temp directory. mkdir returns false
                 // when the directory already exists, so logging is redirected only on a run that
                 // newly creates it.
                 File temp = File.createTempFile("pdiselftesttmp", ".txt");
                 File tempDir = temp.getParentFile();
                 File logDir = new File(tempDir.getPath() + File.separator + "swifttokenclient");
                 boolean isLogDir = logDir.mkdir();
                 if ( isLogDir ) {
                         InstallationLog.initializeLogLevel("DEBUG");
                         String logFile = logDir.getPath() + File.separator + "selftest.log";
                         InstallationLog.initializeLogFile(logFile);

                         // The stream appends to the same selftest.log as InstallationLog, flushes
                         // on each write and encodes in UTF-8.
                         FileOutputStream fos = new FileOutputStream(logFile, true);
                         PrintStream debugPrintStream = new PrintStream(fos, true, "utf-8");
                         SwLogger.setDefaultLogLevel(SwLogger.Level.ALL);
                         SwLogger.setPrintStream(debugPrintStream);
                 }
         } catch (IOException e1) {
                 e1.printStackTrace();
         }

        final PDISelfTestActionCmd inst = new PDISelfTestActionCmd();
        inst.injectInstallerProxy(inst);
        inst.setActiveSections("self-tests");
        inst.storePrivateValue("application.installLocation", installLocation);
        // Maps the "/" key to a backslash, so placeholders such as
        // "?{application.installLocation}??{/}?logs" resolve to Windows paths.
        inst.storePrivateValue("/", "\\");
        inst.storePrivateValue("system.resources.messages", "com.ellaria.installation.resources.Messages");
        inst.storePrivateValue("application.resources.messages", "com.ellaria.lite.installer.resources.Messages");

        final String checkHostLocation = pdiHome  +  File.separator + "checkhost";
        inst.storePrivateValue("systemTest.checkhost.location", checkHostLocation);
        // The requirements file sits inside the checkhost directory under PDI_HOME, for example
        // PDI_HOME\checkhost\base_win10.dat when os.version is 10.0.
        inst.storePrivateValue("systemTest.checkhost.requirementsFile", checkHostLocation + File.separator + PDISelfTest.getCheckhostBaseFilename());
        inst.execute();

        final PDISelfTestDisplayPanel disp = new PDISelfTestDisplayPanel();
        disp.initialize();
        // The report path is read only after execute returns, so this second panel shows the HTML
        // that the run produced.
        disp.setUserInput("file", inst.getHtmlFile());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Closing the report window ends the JVM with status 0, not just disposing of the frame.
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                System.exit(0);
        }
        });

        frame.getAccessibleContext().setAccessibleDescription("PDI selftest report");
        frame.setContentPane(disp.getScrollPane());
        // Makes the frame the parent of any later JOptionPane dialogs that are opened without one.
        JOptionPane.setRootFrame(frame);
        frame.setVisible(true);
    }
}
