/*
 * Swing window that shows a progress bar while system tests run, then swaps in the HTML report.
 * main builds a centred frame and calls initialize, which creates the outer panel and report
 * viewer and then createUI, which lays out a sidebar image on the west, the progress pane in the
 * centre and two buttons along the bottom. initialize must run before getScrollPane or
 * setUserInput, since panel and browser are null until then. setUserInput with the name "file"
 * replaces the centre view with the report, always on the event dispatch thread.
 */
package com.ellaria.lite.installer.test;

import com.ellaria.installation.logging.SwLogger;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class PDISelfTestDisplayPanel {

	private String htmlFile = null;
	private JEditorPane browser;
	private JPanel panel;
	private JScrollPane scrollPane;
	
	// The branding pane - this panel has the sidebar image
	protected JPanel mBrandingPane;

	// The progress pane - this panel has the progress bar
	protected JPanel mProgressPane;

	// The next button
	protected JButton mNextButton;

	// The previous button
	protected JButton mPreviousButton;

	/**
	 * Static, so only the bar of the most recently built panel is reachable through this field; it
	 * starts at 0 and only shows its text.
	 */
	static JProgressBar progressBar; 

	/**
	 * Returns the outer panel holding all three areas, not the scroll pane.
	 */
	public JPanel getScrollPane() {
		return panel;
	}

	public void initialize() {

		panel = new JPanel(new BorderLayout());

		browser = new JEditorPane();
		browser.setEditable(false);
		// Activated links open in the desktop's default browser; any failure there is silently
		// ignored.
		browser.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent pEvent) {
				if (pEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						Desktop.getDesktop().browse(pEvent.getURL().toURI());
					} catch (Exception e) {
					}
				}
			}
		});
		
		// createUI replaces this with a scroll pane around the progress pane, so the viewer only
		// appears once a report is loaded.
		scrollPane = new JScrollPane(browser);
		createUI();
		
	}
	
	
	protected void createUI() {
		mBrandingPane = new JPanel(new BorderLayout());
		mProgressPane = new JPanel(new BorderLayout());
		
		
		JLabel iconLabel = null;
		URL url = Thread.currentThread().getContextClassLoader()
		.getResource("_internal_/sidebarImage");
		Integer width = null;
		Integer height = null;
		// Both sizes are always null here, so the size starts at 640 by 386; a 160-pixel-wide
		// sidebar image would reduce the width to 480.
		Dimension size = new Dimension(width != null ? width.intValue()
				: 640, height != null ? height.intValue() : 386);

		if (url != null) {
			iconLabel = new JLabel(new ImageIcon(url));
			mBrandingPane.add(iconLabel, BorderLayout.NORTH);
			size.width -= (iconLabel.getIcon().getIconWidth());

		}
		
		progressBar =  new JProgressBar();
		progressBar.setValue(0);
		progressBar.setString("Please wait while running system tests");
		progressBar.setStringPainted(true);
		        
        mProgressPane.add(progressBar);

		// The button pane - this has a separator line and the navigation control buttons
		JPanel mButtonPane = new JPanel(new BorderLayout());
		mButtonPane.add(new JSeparator(), BorderLayout.NORTH);

		JPanel navContainer = new JPanel(new FlowLayout());
		mPreviousButton = createPreviousButton();
		mNextButton = createNextButton();
				
		navContainer.add(mPreviousButton);   
		navContainer.add(mNextButton);

		mButtonPane.add(navContainer, BorderLayout.EAST);	
		
		panel.add(mButtonPane, BorderLayout.SOUTH);
		panel.add(mBrandingPane, BorderLayout.WEST);
		
		
		scrollPane = new JScrollPane(mProgressPane);

		
		panel.add(scrollPane, BorderLayout.CENTER);
	
	}
	

	/**
	 * Labelled "Close"; pressing it ends the whole JVM.
	 */
	protected JButton createNextButton() {
		final JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		return closeButton;
	}
	
	/**
	 * The tooltip holds the folder path computed once here; each click recomputes it through
	 * getLogFolder, which also creates the folder if needed.
	 */
	protected JButton createPreviousButton() {
		final JButton logFolderButton = new JButton("Open self test log folder");
		String logFolder = PDISelfTestActionCmd.getLogFolder();
		logFolderButton.setToolTipText(logFolder);
		logFolderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openWebpage();
			}
		});
		return logFolderButton;
	}
	
    /**
     * Opens the log folder with the desktop's default handler; on a platform without desktop
     * support, or without BROWSE support, nothing happens, and errors are only printed.
     */
    public static void openWebpage() {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
            	Desktop.getDesktop().open(new File(PDISelfTestActionCmd.getLogFolder()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } 
	
	
	/**
	 * Other names are ignored. invokeAndWait blocks the calling thread until the report has been
	 * loaded.
	 */
	public void setUserInput(String pName, Object pValue) {

		if ("file".equals(pName)) { 
			
			final String name = pName;
			final Object value = pValue;
			if (SwingUtilities.isEventDispatchThread()) {
				setUserInputInEDT(name, value);
			} else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							setUserInputInEDT(name, value);
						}
					});
				} catch (Exception e) {
					SwLogger
							.warning("Exception while setting user input value",
									e);
				}
			}
			
		}
	}
	
	/**
	 * The value must be a String path or the cast throws. On success the progress view is removed
	 * and a new scroll pane around the viewer takes the centre, with revalidate and repaint so the
	 * layout updates; if the file is missing or loading fails, the message goes into the viewer
	 * but the progress view stays on screen.
	 */
	private void setUserInputInEDT(String name, Object value)
	{
		htmlFile = (String) value;
		
		File file = new File(htmlFile);

		if (file.exists()) {
			try {
				browser.setPage(file.toURI().toURL());
				panel.remove(scrollPane);
				scrollPane = new JScrollPane(browser);
				panel.add(scrollPane, BorderLayout.CENTER);
				panel.revalidate();
				panel.repaint();
			} catch (IOException e) {
				browser.setText(e.getMessage());
			}
		} else {
			browser.setText("File " + file + " not found");

		}
	}

	/**
	 * Shows the self test report window.
	 */
	public static void main(String args[]) {

		JFrame frame = new JFrame("SWIFT Token Client_v4.2.1 selftest report");
		int width = 648;
		int height =  445;
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		URL urlIcon = Thread.currentThread().getContextClassLoader()
		.getResource("_internal_/swift.png");
		Toolkit kit = Toolkit.getDefaultToolkit();
		Image img = kit.createImage(urlIcon);
		frame.setIconImage(img);       
		// Centres the 648 by 445 frame: on a 1920 by 1080 screen it is placed at 960-324=636 and
		// 540-222=318.
		frame.setLocation(d.width / 2 - width/2, d.height / 2 - height/2);
	    frame.setSize(648, 445);
	    
		frame.getAccessibleContext().setAccessibleDescription(
				"PDI selftest report");
		PDISelfTestDisplayPanel displayPanel = new PDISelfTestDisplayPanel();
		displayPanel.initialize();


		frame.setContentPane(displayPanel.getScrollPane());

		JOptionPane.setRootFrame(frame);
		frame.setVisible(true);
	}
}
