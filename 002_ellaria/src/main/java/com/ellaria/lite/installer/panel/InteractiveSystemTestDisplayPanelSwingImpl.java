/*
 * Shows an HTML file in a read-only Swing editor pane and hands clicked links to the desktop
 * browser. initialize builds the pane. setUserInput with the name "file" loads the file on the
 * event dispatch thread and blocks the caller until it is done. entered disables the previous and
 * cancel buttons through the wizard service when the custom panel reports post-install. When
 * loading, opening a link or disabling buttons fails, the panel shows the error text, a message,
 * or a log line instead of throwing.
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

/**
 * Interactive system test panel. 
 */
public class InteractiveSystemTestDisplayPanelSwingImpl extends
        BaseCustomPanelSwingImpl {
    /** the HTML file shown in the browser component. */
	private String htmlFile = null;
    /**
     * browser component.
     */
    private JEditorPane browser;

    /** @see com.ellaria.installation.base.BaseCustomPanelSwingImpl */
    @Override
    public void initialize() {
        JPanel p = new JPanel(new BorderLayout());

        // The pane is set non-editable because a JEditorPane only fires hyperlink events for HTML
        // links when it is not editable.
        browser = new JEditorPane();
        browser.setEditable(false);
        browser.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent pEvent) {
                // Only clicks are handled; ENTERED and EXITED hover events fall through and do
                // nothing.
                if (pEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        // Desktop throws UnsupportedOperationException on platforms without browse
                        // support, and a link with no valid URL gives a null URL; both land in the
                        // catch below.
                        Desktop.getDesktop().browse(pEvent.getURL().toURI());
                    } catch (Exception e) {
                        try {
                            // The failure is shown to the user through the interaction service; if
                            // the service itself cannot be obtained, the error is dropped.
                            InteractionService service = (InteractionService) getCustomPanel().getInstallerProxy()
                                    .getService(ServiceType.INTERACTION_SERVICE);

                            service.showMessage("Failed to open link", e.getMessage());
                        } catch (ServiceException ex) {
                            // Ignore
                        }
                    }
                }
            }
        });
        JScrollPane sp = new JScrollPane(browser);
        p.add(BorderLayout.CENTER, sp);

        setContentPane(p);
    }

    
    /** @see com.ellaria.installation.base.BaseCustomPanelSwingImpl#setUserInput */
    public void setUserInput(String pName, Object pValue) {
    	// Input names other than "file" are ignored.
    	if ("file".equals(pName)) {
	    	final String name = pName;
	        final Object value = pValue;
	        // Runs directly when already on the event dispatch thread, since invokeAndWait from
	        // that thread throws an Error.
	        if (SwingUtilities.isEventDispatchThread()) {
	        	setUserInputInEDT(name, value);
	        } else {
		        try {
					// invokeAndWait returns only after the page has been set. An interrupt, or an
					// exception thrown inside run, is logged as a warning and not rethrown.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							setUserInputInEDT(name, value);
						}
					});
				} catch (Exception e) {
					SwLogger.warning("Exception while setting user input value", e);
				} 
	        }
    	}
    }
    
    /** Loads the given HTML file into the browser; must run on the event dispatch thread. */
    private void setUserInputInEDT(String name, Object value) {
        // The value must be a String, or the cast throws ClassCastException.
        htmlFile = (String)value;
        // The name goes through the custom panel's resolve before it becomes a File path.
        File f = new File(getCustomPanel().resolve(htmlFile));
        if(f.exists()){
            try {
                browser.setPage(f.toURI().toURL());
            } catch (IOException e) {
                // On a read error the pane shows the exception message in place of the page.
                browser.setText(e.getMessage());
            }
        } else{
            browser.setText("File " + f + " not found");
        }

    }
    
    /** @see com.ellaria.installation.base.BaseCustomPanelSwingImpl#entered */
    public void entered() {
        try {
            CustomPanel cp = getCustomPanel();
            if(cp!=null){
                SwLogger.fine("CustomPanel class = "+cp.getClass().toString());
            	// The custom panel must be an InteractiveSystemTestDisplayPanel; otherwise the
            	// cast fails and the catch below logs it.
            	boolean postinstall = ((InteractiveSystemTestDisplayPanel)cp).isPostinstall();
                SwLogger.fine("postinstall = "+postinstall);
            	if(postinstall && cp.getInstallerProxy() != null){
	            	// Post installation of an interactive panel:
	            	// Disable the previous and cancel buttons from within
	            	WizardService ws = (WizardService) cp.getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
	            	ws.setPrevButtonEnabled(false);
	            	ws.setCancelButtonEnabled(false);
	            	SwLogger.fine("Previous and cancel buttons disabled.");
            	}
            }
        } catch (Exception e) {
        	// Any exception, including a failed wizard service lookup, is only logged, so entering
        	// the panel never fails.
        	LogUtil.log(1,"Exception="+e);
        }
    }

}
