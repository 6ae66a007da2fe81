/*
 * Builds a wizard page for a license agreement. It loads the license text into a read-only editor
 * pane and offers agree and disagree radio buttons. The wizard's Next button is enabled only while
 * agree is selected. initialize must run first, because it sets the button, pane, scroller and
 * wizard-service fields that the other methods read. Both button listeners and entered drive the
 * Next button from the same selection, and getUserInput reports that selection as the string
 * "true" or "false".
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.base.MultiLineLabel;
import com.ellaria.installation.base.ServiceException;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ResourceService;
import com.ellaria.installation.services.WizardService;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The Swing implementation for the license agreement panel.
 */
public class LicensePanelSwingImpl extends BaseCustomPanelSwingImpl {

    public LicensePanelSwingImpl() {
    }

    /**
     * Overrides the initialization method of the BaseCustomPanelSwingImpl.
     */
    public void initialize() {
        try {
            // The wizard service is looked up before any components are built because the
            // radio-button listeners and the initial Next-button setup below call it.
            mWizardService = (WizardService) getCustomPanel().
                    getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
        }
        catch (ServiceException e) {
            SwLogger.severe("ServiceException in initialize()", e);
        }

        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);

        p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mPane = new JEditorPane();

        try {
            ResourceService rs = (ResourceService) getCustomPanel()
                    .getInstallerProxy().getService(ServiceType.RESOURCE_SERVICE);
            // The panel's license file name is turned into a URL by the resource service, and
            // setPage loads that URL into the pane; if loading throws IOException, the pane
            // instead shows a message naming the file.
            mPane.setPage(rs.getResource(((LicensePanel) getCustomPanel()).getLicenseFile()));
        } catch (ServiceException e) {
            SwLogger.severe("Service exception", e);
        } catch (IOException e) {
            mPane.setText("URL for license file not found: " + ((LicensePanel) getCustomPanel()).getLicenseFile());
        }
        mPane.setEditable(false);
        mPane.setOpaque(false);

        mScroller = new JScrollPane(mPane);

        p.add("Center", mScroller);

        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setOpaque(false);
        // Adding both buttons to one group makes them mutually exclusive, so selecting one
        // deselects the other and exactly one choice stands once a default is set below.
        ButtonGroup bg = new ButtonGroup();

        JPanel agreePanel = new JPanel(new BorderLayout());
        agreePanel.setOpaque(false);

        // The button carries only a space as its text; the visible wording is the multi-line label
        // placed beside it.
        mAgreeButton = new JRadioButton(" ");
        mAgreeButton.setFocusPainted(false);
        mAgreeButton.setOpaque(false);
        mAgreeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mWizardService.setNextButtonEnabled(true);
            }
        });
        bg.add(mAgreeButton);
        agreePanel.add(Box.createVerticalStrut(5), BorderLayout.NORTH);
        agreePanel.add(mAgreeButton, BorderLayout.WEST);
        MultiLineLabel mll = new MultiLineLabel(getCustomPanel().
                resolveApplicationMessage("licensePanel.agreeLabel"));
        // Clicking the label calls doClick on the agree button, which selects it and fires the
        // listener above, just as clicking the button itself would.
        mll.addMouseListener(new ButtonPusher(mAgreeButton));
        agreePanel.add(mll, BorderLayout.CENTER);

        JPanel disagreePanel = new JPanel(new BorderLayout());
        disagreePanel.setOpaque(false);
        mDisagreeButton = new JRadioButton(" ");
        mDisagreeButton.setFocusPainted(false);
        mDisagreeButton.setOpaque(false);
        mDisagreeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mWizardService.setNextButtonEnabled(false);
            }
        });
        bg.add(mDisagreeButton);
        disagreePanel.add(mDisagreeButton, BorderLayout.WEST);
        mll = new MultiLineLabel(getCustomPanel().
                resolveApplicationMessage("licensePanel.disagreeLabel"));
        mll.addMouseListener(new ButtonPusher(mDisagreeButton));
        disagreePanel.add(mll, BorderLayout.CENTER);

        // The default choice comes from the panel's configuration. setSelected does not fire
        // action events, so the listeners stay silent here and the Next button is set explicitly
        // just below.
        if (((LicensePanel) getCustomPanel()).isDefaultIsNotAgree()) {
            mDisagreeButton.setSelected(true);
            mAgreeButton.setSelected(false);
        } else {
            mAgreeButton.setSelected(true);
            mDisagreeButton.setSelected(false);
        }
        if (mAgreeButton.isSelected()) {
            mWizardService.setNextButtonEnabled(true);
        }
        else {
            mWizardService.setNextButtonEnabled(false);
        }

        buttons.add(agreePanel, BorderLayout.NORTH);
        buttons.add(Box.createVerticalStrut(5), BorderLayout.CENTER);
        buttons.add(disagreePanel, BorderLayout.SOUTH);

        p.add(buttons, BorderLayout.SOUTH);
        p.add(Box.createVerticalStrut(5), BorderLayout.NORTH);
        getContentPane().add(p);
    }

    /**
     * Sets the source of the EULA.
     *
     * @param source The source of the EULA.
     */
    public void setEulaSource(final URL source) {
        // The page change is queued onto the Swing event thread, so callers on any thread can use
        // this method; a load failure is only logged at debug level.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    try {
                        mPane.setPage(source);
                        mScroller.setViewportView(mPane);
                    } catch (Exception e) {
                        InstallationLog.debug(e);
                    }
                }
            }
        );
    }

    /**
     * This method returns the radio button on which the user has clicked.
     *
     * @param name the input name; only "agreed" can yield "true".
     *
     * @return a <code>String</code>, indicating the radio button the user made a selection on.
     */
    public Object getUserInput(String name) {
        // For example, "agreed" with agree selected yields "true", while "agreed" with disagree
        // selected, or any other name, yields "false"; a null name throws NullPointerException.
        if ((name.equals("agreed")) && (mAgreeButton.isSelected())) {
            return "true";
        }
        else {
            return "false";
        }
    }

    /**
     * This panel does not support this operation.
     *
     * @param pName Ignored.
     * @param pValue Ignored.
     */
    public void setUserInput(String pName, Object pValue) {
    }

    /**
     * If the agree button was selected, the function enables the Next/Ok button.
     * If the mDisagreeButton was selected, the function disables the Next/Ok button.
     */
    public void entered() {
        // The Next button is set again from the current selection each time the page is entered,
        // so it reflects this page's choice rather than whatever state it had before.
        if (mAgreeButton.isSelected()) {
            mWizardService.setNextButtonEnabled(true);
        }
        else {
            mWizardService.setNextButtonEnabled(false);
        }
    }


    /**
     * Swing user interface components.
     */
    private JRadioButton mAgreeButton;
    private JRadioButton mDisagreeButton;
    private JScrollPane mScroller;
    private JEditorPane mPane;

    /**
     * The wizard service is shared by initialize, entered and both listeners to toggle the Next
     * button.
     */
    private WizardService mWizardService;

    /**
     * Forwards mouse clicks on a label to its radio button, so the button's own selection and
     * listener logic runs.
     */
    private class ButtonPusher extends MouseAdapter {
        private AbstractButton mTarget;

        public ButtonPusher(AbstractButton pTarget) {
            mTarget = pTarget;
        }

        public void mouseClicked(MouseEvent mouseEvent) {
            mTarget.doClick();
        }
    }
}
