/*
 * Shows the self-test result in a standalone Swing window. main builds a frame centred on the
 * screen and calls initialize, which creates the HTML editor and then createUI to lay out an
 * optional sidebar image on the left, a progress bar in the centre and the buttons along the
 * bottom. A later setUserInput call naming a "file" replaces the progress bar with the editor
 * showing that HTML report, and always does the work on the event dispatch thread. One button
 * opens the self-test log folder and the other exits the application.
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

public class PDISelfTestDisplayPanel
{
	/**
	 * Set only when setUserInput receives a "file" value.
	 */
	private String			htmlFile	= null;
	private JEditorPane		browser;
	private JPanel			panel;
	private JScrollPane		scrollPane;
	protected JPanel		mBrandingPane;
	protected JPanel		mProgressPane;
	protected JButton		mNextButton;
	protected JButton		mPreviousButton;
	/**
	 * Static, so every instance shares one bar and the latest createUI call replaces it.
	 */
	static JProgressBar		progressBar;

	/**
	 * @return the main panel
	 */
	public JPanel getScrollPane()
	{
		return panel;
	}

	public PDISelfTestDisplayPanel()
	{
	}

	/**
	 * Must be called before getScrollPane or setUserInput, which rely on the panel and editor
	 * created here.
	 */
	public void initialize()
	{
		panel = new JPanel(new BorderLayout());
		browser = new JEditorPane();
		browser.setEditable(false);
		browser.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent pEvent)
			{
				// Only clicks open links in the desktop browser; hover events are ignored, as is
				// any failure such as missing desktop support.
				if (pEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
					try
					{
						Desktop.getDesktop().browse(pEvent.getURL().toURI());
					}
					catch (Exception e)
					{
						// ignored
					}
				}
			}
		});
		// Replaced in createUI by a scroll pane around the progress bar; the editor is shown only
		// after a report loads.
		scrollPane = new JScrollPane(browser);
		createUI();

	}

	/**
	 * Creates the user interface
	 */
	protected void createUI()
	{
		mBrandingPane = new JPanel(new BorderLayout());
		mProgressPane = new JPanel(new BorderLayout());
		JLabel l = null;
		// The sidebar image is optional and found through the context class loader; without it the
		// left side stays empty.
		URL url = Thread.currentThread().getContextClassLoader().getResource("_internal_/sidebarImage");

		Integer width = null;
		Integer height = null;

		// Width and height are null here, so the defaults 640 x 386 apply. A sidebar image narrows
		// the width by its own width, so a 160-pixel-wide image leaves 480.
		Dimension d = new Dimension(width != null ? width : 640, height != null ? height : 386);

		if (url != null)
		{
			l = new JLabel(new ImageIcon(url));
			mBrandingPane.add(l, BorderLayout.NORTH);

			d.width -= l.getIcon().getIconWidth();
		}

		progressBar = new JProgressBar();
		progressBar.setValue(0);

		// The text is painted over the bar, which stays at 0 because nothing here updates it.
		progressBar.setString("Please wait while running system tests");

		progressBar.setStringPainted(true);
		mProgressPane.add(progressBar);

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

	protected JButton createNextButton()
	{
		// The forward navigation slot becomes a Close button that ends the whole JVM with status
		// 0.
		JButton b = new JButton("Close");
		b.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.exit(0);
			}
		});
		return b;
	}

	protected JButton createPreviousButton()
	{
		JButton logFolderButton = new JButton("Open self test log folder");

		// Computed once for the tooltip; a click calls getLogFolder again, which creates another
		// temporary file.
		String logFolder = PDISelfTestActionCmd.getLogFolder();
		logFolderButton.setToolTipText(logFolder);

		logFolderButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{				
				openWebpage();
			}
		});

		return logFolderButton;
	}

	/**
	 * Opens the log folder with the platform's default handler. It does nothing when Desktop or
	 * its BROWSE action is unsupported, and prints any exception.
	 */
	public static void openWebpage()
	{
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE))
		{
			try
			{
				Desktop.getDesktop().open(new File(PDISelfTestActionCmd.getLogFolder()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets user input
	 * @param pName
	 * @param pValue
	 */
	public void setUserInput(String pName, Object pValue)
	{

		if ("file".equals(pName))
		{
			final String name = pName;
			final Object value = pValue;

			if (SwingUtilities.isEventDispatchThread())
			{
				setUserInputInEDT(name, value);
			}
			else
			{
				try
				{
					// Blocks the caller until the report is loaded. Any exception thrown on the
					// event thread, such as a non-String value, arrives wrapped and is logged as a
					// warning.
					SwingUtilities.invokeAndWait(new Runnable()
					{

						@Override
						public void run()
						{
							setUserInputInEDT(name, value);
						}
					});
				}
				catch (Exception e)
				{
					SwLogger.warning("Exception while setting user input value", e);
				}

			}

		}
	}

	/**
	 * The center scroll pane is swapped only when the file exists and loads; otherwise the message
	 * is written into the editor.
	 */
	private void setUserInputInEDT(String name, Object value)
	{
		htmlFile = (String) value;
		File f = new File(htmlFile);
		if (f.exists())
		{
			try
			{
				browser.setPage(f.toURI().toURL());
				// The old center component is removed first so BorderLayout holds one center
				// child. revalidate and repaint make Swing lay out and redraw after the change.
				panel.remove(scrollPane);
				scrollPane = new JScrollPane(browser);
				panel.add(scrollPane, BorderLayout.CENTER);
				panel.revalidate();
				panel.repaint();
			}
			catch (IOException e)
			{
				browser.setText(e.getMessage());
			}
		}
		else
		{
			browser.setText("File " + f + " not found");
		}
	}

	public static void main(String[] args)
	{
		JFrame frame = new JFrame("SWIFT Token Client_v4.1.0 selftest report");
		int width = 648;
		int height = 445;
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		URL urlIcon = Thread.currentThread().getContextClassLoader().getResource("_internal_/swift.png");
		Toolkit kit = Toolkit.getDefaultToolkit();
		Image img = kit.createImage(urlIcon);
		frame.setIconImage(img); //set application window icon
		// Centres the 648 x 445 frame: on a 1920 x 1080 screen the top left corner is (960 - 324,
		// 540 - 222) = (636, 318).
		frame.setLocation((int) (d.width / 2 - width / 2), (int) (d.height / 2 - height / 2));
		frame.setSize(width, height);
		frame.getAccessibleContext().setAccessibleDescription("PDI selftest report");

		PDISelfTestDisplayPanel psd = new PDISelfTestDisplayPanel();
		psd.initialize();
		frame.setContentPane(psd.getScrollPane());
		// Makes this frame the default parent for option dialogs shown without an explicit owner.
		JOptionPane.setRootFrame(frame);
		frame.setVisible(true);
	}

}
