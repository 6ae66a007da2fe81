/*
 * A read-only Swing panel that shows an HTML file and opens any clicked link in the desktop
 * browser, reporting a failure through the installer's interaction service. The "file" user input
 * resolves a path through the owning custom panel and loads it on the Swing event thread, showing
 * an error text if the file is missing or cannot be read. When the panel is entered as a
 * post-install step, the wizard's previous and cancel buttons are disabled.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.base.CustomPanel;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.InteractionService;
import com.ellaria.installation.services.WizardService;
import com.ellaria.util.LogUtil;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class InteractiveSystemTestDisplayPanelSwingImpl extends
		BaseCustomPanelSwingImpl {
	private String htmlFile = null;
	private JEditorPane browser;

	@Override
	public void initialize() {
		JPanel p = new JPanel(new BorderLayout());
		browser = new JEditorPane();
		browser.setEditable(false);
		browser.addHyperlinkListener(new HyperlinkListener() {

			public void hyperlinkUpdate(HyperlinkEvent pEvent) {
				// Only ACTIVATED (clicked) events act; hover enter and exit events are ignored.
				if (pEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						// Any exception here, for example from a platform without Desktop support,
						// falls through to the message dialog below.
						Desktop.getDesktop().browse(pEvent.getURL().toURI());
					} catch (Exception e) {
						try {
							// If the interaction service cannot be obtained, the link failure is
							// not shown to the user or logged.
							InteractionService is = (InteractionService) getCustomPanel()
									.getInstallerProxy()
									.getService(ServiceType.INTERACTION_SERVICE);
							is.showMessage("Failed to open link", e
									.getMessage());

						} catch (ServiceException se) {
						}
					}
				}
			}
		});

		JScrollPane sp = new JScrollPane(browser);
		// "Center" is the BorderLayout centre constraint, so the scroll pane fills the panel.
		p.add("Center", sp);
		setContentPane(p);
	}

	public void setUserInput(String name, Object value) {
		// Input names other than "file" are ignored.
		if ("file".equals(name)) {
			final String name1 = name;
			final Object value1 = value;
			// invokeAndWait throws if called on the event thread itself, so that case runs
			// directly.
			if (SwingUtilities.isEventDispatchThread()) {
				setUserInputInEDT(name1, value1);
			} else {
				try {
					// Blocks the caller until the page is set; any failure is only logged, not
					// passed back.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							setUserInputInEDT(name1, value1);
						}
					});
				} catch (Exception e) {
					SwLogger.warning("Exception while setting user input value",
							e);
				}
			}

		}

	}

	/**
	 * Set browser content. This method has to be used from within the EDT.
	 */
	private void setUserInputInEDT(String name, Object value) {
		htmlFile = (String) value;
		// resolve maps the given value to a real path before the existence check.
		File f = new File(getCustomPanel().resolve(htmlFile));
		if (f.exists()) {
			try {
				browser.setPage(f.toURI().toURL());
			} catch (IOException e) {
				browser.setText(e.getMessage());
			}
		} else {
			// A missing file is shown as text in the pane instead of throwing.
			browser.setText("File " + f + " not found");
		}
	}

	@Override
	public void entered() {
		try {
			CustomPanel cp = getCustomPanel();
			if (cp != null) {
				SwLogger.fine("CustomPanel class = "
						+ cp.getClass().toString());

				// The cast requires the owning panel to be an InteractiveSystemTestDisplayPanel;
				// otherwise the outer catch logs the exception.
				final boolean postinstall = ((InteractiveSystemTestDisplayPanel) cp)
						.isPostinstall();
				SwLogger.fine("postinstall = " + postinstall);
				if (postinstall) {
					if (cp.getInstallerProxy() != null) {
						WizardService ws = (WizardService) cp.getInstallerProxy().getService(
								ServiceType.WIZARD_SERVICE);
						ws.setPrevButtonEnabled(false);
						ws.setCancelButtonEnabled(false);
						SwLogger.fine("Previous and cancel buttons disabled.");
					}
				}
			}
		} catch (Exception e) {
			LogUtil.log(1, "Exception=" + e);
		}
	}
}
