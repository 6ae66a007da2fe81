/*
 * Shows an HTML file read-only in a scrolling editor pane. initialize builds the pane.
 * setUserInput reacts only to the "file" key and passes the path to setUserInputInEDT on the Swing
 * event thread. That method resolves the path, then loads the page or writes an error text into
 * the pane.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.logging.SwLogger;

public class BrowserPanelSwingImpl 
    extends BaseCustomPanelSwingImpl {
    private String htmlFile = null;
    private javax.swing.JEditorPane browser;

    public void initialize() {
        javax.swing.JPanel p = new  javax.swing.JPanel(new  java.awt.BorderLayout());
        browser = new javax.swing.JEditorPane();
        browser.setEditable(false);
        javax.swing.JScrollPane sp = new  javax.swing.JScrollPane(browser);
        p.add("Center", sp);
        setContentPane(p);
    }
     
    /**
     * Names other than "file" are ignored. Off the event thread the call blocks in invokeAndWait
     * until the page is set, and any failure there is only logged.
     */
    public void setUserInput(String pName, Object pValue) {
            if(pName.equals("file")) {
                final String name = pName;
                final Object value = pValue;
                if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                  setUserInputInEDT(name,value);
                }
                else {
                  try
                  {
                    javax.swing.SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            setUserInputInEDT(name,value);
                        }
                    });
                  }
                  catch(Exception eInvokeEDT)
                  {
                      SwLogger.warning("Exception while setting user input value", eInvokeEDT);
                  } //End of Catch
                } //End of Else
            }
    }
 
    private void setUserInputInEDT(String pName, Object pValue) {
            // The value must be a String, and initialize must already have run because browser is
            // used below.
            htmlFile = (String)pValue;
            java.io.File f = new java.io.File(getCustomPanel().resolve(htmlFile));
            if(f.exists()){
                try {
                    // Clear the stream property so the page is reloaded.
                    javax.swing.text.Document doc = browser.getDocument();
                    doc.putProperty("stream", null);

                    browser.setPage(f.toURI().toURL());
                } catch (java.io.IOException e) {
                    // An unreadable file puts the exception message in the pane in place of the
                    // page.
                    browser.setText(e.getMessage());
                }
            }else{
                // A missing file is reported as text, so the panel still shows something.
                browser.setText("File "+f+ " not found");
            }
    }
    }
