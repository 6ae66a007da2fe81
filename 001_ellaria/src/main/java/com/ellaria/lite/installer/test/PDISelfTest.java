/*
 * Runs the PDI self-test as a standalone program rather than inside the installer. It opens a
 * Swing frame, refuses to continue without administrator rights, loads the native services library
 * and checks PDI_HOME. It then sets up logging in a per-user temp subdirectory. Next it fills a
 * PDISelfTestActionCmd with the private values its run reads: install location, separator, message
 * bundles, checkhost location, and a requirements file chosen from the OS version. These values
 * must be stored before execute is called, and the HTML report path is taken from the command
 * afterwards to build the second panel.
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
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class PDISelfTest
{
    private PDISelfTest ()
    {
    }
    
    /**
     * Initialize checkhost base file name depending on Operating system.
     * 
     * @return String : return Checkhost Base File name.
     */
    public static String getCheckhostBaseFilename ()
    {
        // Matching is exact on the lower-cased version string, so "6.1" gives base_win7.dat, while
        // "6.1.7601", "10.1" or any unlisted version falls through to base.dat.
        String osVersion = System.getProperty ("os.version")
                .toLowerCase ();
        
        InstallationLog.debug ("PDISelfTest : osVersion: " + osVersion + " System.getProperty: "
                + System.getProperty ("os.version").toLowerCase ());
        
        // Printed to standard output as well, since file logging is not set up yet when main calls
        // this.
        System.out.println ("OSVERSION: " + osVersion);
        
        if ("6.0".equals (osVersion))
            {
                return "base_win2008.dat";
            }
        else if ("6.1".equals (osVersion))
            {
                return "base_win7.dat";
            }
        else if ("6.2".equals (osVersion))
            {
                return "base_win8.dat";
            }
        else if ("6.3".equals (osVersion))
        {
            return "base_win2012.dat";
        }
        else if ("10.0".equals (osVersion))
            {
                return "base_win10.dat";
            }
        else
            {
                return "base.dat";
            }
    }

    /**
     * Arguments to the method are ignored. 
     * Log file (selftest.log) will be generated in  %tmp%\swifttokenclient directory 
     * 
     * Steps to run PDI selftest. 
     * 1. Define ${PDI_HOME} System environment variable.
     * 2. Run main method to run PDISelfTest and log file will get generated. 
     *  
     * @param args Arguments to the main method are ignored.
     */
    public static void main (String[] args)
    {
        /**
         * Set mandatory swing options.
         */

        JFrame frame = new JFrame ("SWIFT Token Client_v4.2.1 selftest report");
        // The fixed frame size, in pixels, that is used both to size and to centre the window.
        int width = 648;
        int height = 445;

        Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
        
        // The icon is looked up on the classpath through the context class loader.
        URL urlIcon = Thread.currentThread ()
                .getContextClassLoader ()
                .getResource ("_internal_/swift.png");
        
        Toolkit kit = Toolkit.getDefaultToolkit ();
        Image img = kit.createImage (urlIcon);
        
        frame.setIconImage (img);
        // Centres the frame: on a 1920x1080 screen x = 960 - 324 = 636 and y = 540 - 222 = 318,
        // since 445 / 2 truncates to 222.
        frame.setLocation (screenSize.width / 2 - ((int) (width / 2)), (screenSize.height / 2 - (height / 2)));
        frame.setSize (width, height);
        frame.getAccessibleContext ()
                .setAccessibleDescription ("PDI selftest report");
        
        // This first panel is shown before any checks run, and the error dialogs below use this
        // frame as their parent.
        PDISelfTestDisplayPanel psd = new PDISelfTestDisplayPanel ();
        psd.initialize ();
        
        frame.setContentPane (psd.getScrollPane ());
        frame.setVisible (true);
        
        if (!PDISelfTestActionCmd.isUserAdmin ())
            {
                JOptionPane.showMessageDialog (frame,
                        "Self test cannot proceed. Please make sure the windows user has "
                                + "Local administrator privilege.",
                        "ERROR",
                        JOptionPane.ERROR_MESSAGE);
                // Exits with status -1 before the library is loaded or any logging is configured.
                System.exit (-1);
            }
        
        /* STEP -1 Do the sanity check. 
         * 
         * All the required mandatory variables has
         * been defined or not. 
         */
        // Load library needed for the checkhost operations.
        com.ellaria.installation.services.ResourceService rs = 
                ResourceServiceFactory.getResourceService ();
        
        // The native library is loaded before the PDI_HOME checks and before the command runs.
        rs.loadLibrary ("libwin_services");
        
        String installLocation;
        String pdiHome = System.getenv ("PDI_HOME");
        
        // A missing PDI_HOME and a PDI_HOME that is not a directory each end the program with
        // status -1 after a dialog.
        if (pdiHome == null)
            {
                JOptionPane.showMessageDialog (frame,
                        "Env variable PDI_HOME is not defined.",
                        "ERROR",
                        JOptionPane.ERROR_MESSAGE);
                System.exit (-1);
            }
        
        if (!new File (pdiHome).isDirectory ())
            {
                JOptionPane.showMessageDialog (frame,
                        "Unable to find directory PDI_HOME.",
                        "ERROR",
                        JOptionPane.ERROR_MESSAGE);
                System.exit (-1);
            }
        
        // The install location is the parent of PDI_HOME, so C:\PDI\home gives C:\PDI.
        installLocation = new File (pdiHome).getParent ();
        try
            {
                // A temp file is created only so that the temp directory can be read from its
                // parent.
                File tempDir = File.createTempFile ("pdiselftesttmp", ".txt")
                        .getParentFile ();
                
                File logDir = new File (tempDir.getPath () + File.separator + "swifttokenclient");
                
                // If the swifttokenclient directory neither exists nor can be made, logging stays
                // unconfigured and the run still continues.
                if (logDir.isDirectory () || logDir.mkdir ())
                    {
                        /*
                         * STEP 0- Start logging.
                         */
                        // Initialize the log level.
                        InstallationLog.initializeLogLevel ("DEBUG");
                        
                        // Initialize the log file.
                        String logFile = logDir.getPath () + File.separator + "selftest.log";
                        InstallationLog.initializeLogFile (logFile);
                        
                        // Opened in append mode, so repeated runs add to the same selftest.log.
                        FileOutputStream fos = new FileOutputStream (logFile, true);
                        
                        PrintStream debugPrintStream = new PrintStream (fos, true, "utf-8");
                        // SwLogger output, at every level, goes to the same log file in UTF-8 with
                        // auto-flush.
                        SwLogger.setDefaultLogLevel (SwLogger.Level.ALL);
                        SwLogger.setPrintStream (debugPrintStream);
                    }
            }
        catch (IOException ioException)
            {
                // A logging setup failure is only printed; the self-test still runs.
                ioException.printStackTrace ();
            }
        
        /* STEP 1 Main starting point. */
        PDISelfTestActionCmd inst = new PDISelfTestActionCmd ();
        // The command is given itself as its installer proxy.
        inst.injectInstallerProxy (inst);
        inst.setActiveSections ("self-tests");

        inst.storePrivateValue ("application.installLocation", installLocation);
        
        // Use '\' as the file separator.
        inst.storePrivateValue ("/", "\\");
        inst.storePrivateValue ("system.resources.messages", "com.ellaria.installation.resources.Messages");
        inst.storePrivateValue ("application.resources.messages", "com.ellaria.lite.installer.resources.Messages");
        
        // Checkhost is expected below PDI_HOME.
        String checkHostLocation = pdiHome + File.separator + "checkhost";
        // With PDI_HOME C:\PDI\home and os.version "10.0", this location becomes
        // C:\PDI\home\checkhost. The requirements file then becomes
        // C:\PDI\home\checkhost\base_win10.dat.
        inst.storePrivateValue ("systemTest.checkhost.location", checkHostLocation);
        
        inst.storePrivateValue ("systemTest.checkhost.requirementsFile",
                checkHostLocation + File.separator + getCheckhostBaseFilename ());
        
        inst.execute ();

        //Display results in UI
        
        PDISelfTestDisplayPanel disp = new PDISelfTestDisplayPanel ();
        disp.initialize ();
        // The report panel receives the HTML file path from the finished run under the key "file".
        disp.setUserInput ("file", inst.getHtmlFile ());
        
        frame.setDefaultCloseOperation (javax.swing.JFrame.DISPOSE_ON_CLOSE);
        // Closing the window ends the JVM with status 0 rather than only disposing the frame.
        WindowListener l = new WindowAdapter ()
        {
            public void windowClosing (WindowEvent e)
            {
                System.exit (0);
            }
        };
        
        frame.addWindowListener (l);
        frame.getAccessibleContext ()
                .setAccessibleDescription ("PDI selftest report");
        
        frame.setContentPane (disp.getScrollPane ());
        
        // Later JOptionPane dialogs that are shown without a parent use this frame.
        JOptionPane.setRootFrame (frame);
        frame.setVisible (true);
    }
    
}
