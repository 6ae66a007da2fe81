/*
 * Builds the welcome form: a label, four option checkboxes and two read-only text areas.
 * initComponents first fills every text with a message key and sets fixed default selections.
 * setTextAndBackground then swaps each key for the text resolved through the shared
 * InitState.dataRegistry. It also picks the selection and enabled state from the token-software
 * state, the Swift flag and whether a CA certificate exists. setProperties writes the four final
 * choices back into the same registry as "true" or "false" strings, so it has to run after the
 * user has finished with the boxes.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.DataRegistry;
import com.ellaria.lite.installer.test.CheckSacInstalled;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.lite.installer.util.PDICACertificate;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * A plain Swing panel. It gets its texts from InitState.dataRegistry only when
 * setTextAndBackground is called, so until then the widgets show raw keys such as
 * "welcomePanel.reboot".
 */
public class WelcomeJPAnel extends javax.swing.JPanel {

    private static final long serialVersionUID = 1L;

	/** Creates new form WelcomeJPAnel */
    public WelcomeJPAnel() {
        // Every widget exists once the constructor returns, which is what lets the accessors below
        // be called right away.
        initComponents();
    }


    /**
     * cl may be null, which keeps the default grey backgrounds. sacInstalled decides the text,
     * enabled state and selection of the token-software box, and swiftTokenInstalled only picks
     * between the upgrade and install texts for the Swift box.
     */
    public void setTextAndBackground(java.awt.Color cl, CheckSacInstalled.sacState sacInstalled , boolean swiftTokenInstalled) {


        // InitState.dataRegistry is static shared state, so it must be set before this method
        // runs.
        DataRegistry dr=InitState.dataRegistry;

        // Each widget's current text is used as the lookup key. That works because initComponents
        // left the keys in place, and a second call would look up the already-resolved text
        // instead.
        noteTextArea.setText(dr.resolveApplicationMessage(noteTextArea.getText()));
        actionsPerformedLabel.setText(dr.resolveApplicationMessage(actionsPerformedLabel.getText()));
        configureBrowserCheckBox.setText(dr.resolveApplicationMessage(configureBrowserCheckBox.getText()));
        // On every call this forces the browser box to selected, overwriting any earlier
        // setConfigureBrowserSettings.
        configureBrowserCheckBox.setSelected(true);

        // Text depends if the Swift Token was already installed.
        configureSwiftTokenCheckBox.setText(dr.resolveApplicationMessage(swiftTokenInstalled ? "welcomePanel.upgradeSWIFTsoftware"	: "welcomePanel.installSWIFTsoftware"));

        importCACertCheckBox.setText(dr.resolveApplicationMessage(importCACertCheckBox.getText()));
        // The box is checked only when PDICACertificate.certExist() returns false. If a
        // certificate is already found, the import starts unchecked, although the user can still
        // tick it.
        importCACertCheckBox.setSelected(!PDICACertificate.certExist());

        // A null sacInstalled makes this switch throw NullPointerException. A value with no case
        // below leaves the box as initComponents set it: selected, disabled and showing the raw
        // install key.
        switch (sacInstalled)
        {
            case sacNotInstalled:
                installSACCheckBox.setText(dr.resolveApplicationMessage("welcomePanel.installTokenSoftware"));
                installSACCheckBox.setEnabled(true);
                installSACCheckBox.setSelected(true);
                break;

            // Both states fall through to the same branch, so either one shows the upgrade text
            // and leaves the box checked and editable.
            case aladdinInstalled:
            case sacOldVersionInstalled:
                //upgrade Safenet client

                installSACCheckBox.setText(dr.resolveApplicationMessage("welcomePanel.upgradeTokenSoftware"));
                installSACCheckBox.setEnabled(true);
                installSACCheckBox.setSelected(true);
                break;
            case sacCurrentVersionInstalled:
            case sacNewerVersionInstalled:

                //safenet client already at the current or a newer version
                installSACCheckBox.setText(dr.resolveApplicationMessage("welcomePanel.sacInstalled"));
                // The box is disabled and cleared, so setProperties will store "false" under
                // safenet.install and the user cannot change that.
                installSACCheckBox.setEnabled(false);
                installSACCheckBox.setSelected(false);

                break;

        }

        // This empties the plugin area, so the "welcomePanel.javaPlugin" key from initComponents
        // is never shown or resolved.
        javaPluginTextArea.setText("");

        if (cl!=null) {
            // Color(int) treats the value as opaque, so a translucent cl gives an opaque copy
            // here. Both areas get their own Color instance.
            javaPluginTextArea.setBackground(new java.awt.Color(cl.getRGB()));
            noteTextArea.setBackground(new java.awt.Color(cl.getRGB()));
        }
    }

    /**
     * Each key gets the string "true" or "false" from the box's state at the moment of the call,
     * so later clicks are not recorded unless this runs again.
     */
    public void setProperties() {
    	
    	//Installer's Safenet option
        InitState.dataRegistry.storeValue("safenet.install", installSACCheckBox.isSelected() ? "true" : "false");

        //Configure Browser option
        InitState.dataRegistry.storeValue("configure.browser", configureBrowserCheckBox.isSelected() ? "true" : "false");

        //Installer's Swift Token option
        InitState.dataRegistry.storeValue("swift.install", configureSwiftTokenCheckBox.isSelected() ? "true" : "false");

        //Installer's Certificate option
        InitState.dataRegistry.storeValue("import.ca.cert", importCACertCheckBox.isSelected() ? "true" : "false");
    }

    /**
     * These accessors read and change the checkboxes directly and never touch the registry. A
     * value set here reaches the registry only through setProperties.
     */
    public boolean getInstallSAC() {
        return installSACCheckBox.isSelected();
    }

    public void setInstallSAC(boolean newValue) {
        installSACCheckBox.setSelected(newValue);
    }

    public boolean getImportCACertificate() {
        return importCACertCheckBox.isSelected();
    }

    public void setImportCACertificate(boolean newValue) {
        importCACertCheckBox.setSelected(newValue);
    }

    public boolean getConfigureBrowserSettings() {
        return configureBrowserCheckBox.isSelected();
    }

    public void setConfigureBrowserSettings(boolean newValue) {
        configureBrowserCheckBox.setSelected(newValue);
    }
    public boolean getConfigureSwiftToken() {
        return configureSwiftTokenCheckBox.isSelected();
    }

    public void setConfigureSwiftToken(boolean newValue) {
        configureSwiftTokenCheckBox.setSelected(newValue);
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jLabel1 = new javax.swing.JLabel();
        commonPanel = new javax.swing.JPanel();
        installSACCheckBox = new javax.swing.JCheckBox();
        importCACertCheckBox = new javax.swing.JCheckBox();
        configureBrowserCheckBox = new javax.swing.JCheckBox();
        configureSwiftTokenCheckBox = new javax.swing.JCheckBox();
        noteTextArea = new javax.swing.JTextArea();
        javaPluginTextArea = new javax.swing.JTextArea();
        actionsPerformedLabel = new javax.swing.JLabel();

        jLabel1.setText("jLabel1");

        // The font style 0 is Font.PLAIN. This box starts checked but disabled, and only
        // setTextAndBackground turns it on, for the not-installed, Aladdin and old-version states.
        installSACCheckBox.setFont(new java.awt.Font("Times New Roman", 0, 14));
        installSACCheckBox.setSelected(true);
        installSACCheckBox.setText("welcomePanel.installTokenSoftware");
        installSACCheckBox.setEnabled(false);
        installSACCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installSACCheckBoxActionPerformed(evt);
            }
        });

        importCACertCheckBox.setFont(new java.awt.Font("Times New Roman", 0, 14));
        // The certificate box starts unchecked, and setTextAndBackground resets it from certExist.
        importCACertCheckBox.setText("welcomePanel.importCACert");
        importCACertCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importCACertCheckBoxActionPerformed(evt);
            }
        });

        configureBrowserCheckBox.setFont(new java.awt.Font("Times New Roman", 0, 14));
        configureBrowserCheckBox.setText("welcomePanel.configBrowser");
        configureBrowserCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                configureBrowserCheckBoxActionPerformed(evt);
            }
        });

        configureSwiftTokenCheckBox.setFont(new java.awt.Font("Times New Roman", 0, 14));
        // The Swift box starts checked and disabled, and no code in this class enables it. So
        // swift.install is stored as "true" unless setConfigureSwiftToken(false) is called.
        configureSwiftTokenCheckBox.setSelected(true);
        configureSwiftTokenCheckBox.setText("welcomePanel.installSWIFTsoftware");
        configureSwiftTokenCheckBox.setEnabled(false);
        configureSwiftTokenCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                configureSwiftTokenCheckBoxActionPerformed(evt);
            }
        });

        noteTextArea.setEditable(false);
        // The grey 238,238,238 is kept only when setTextAndBackground gets a null colour.
        noteTextArea.setBackground(new java.awt.Color(238, 238, 238));
        noteTextArea.setColumns(20);
        noteTextArea.setFont(new java.awt.Font("Times New Roman", 0, 14));
        noteTextArea.setLineWrap(true);
        // With only one row and line wrap on, a longer resolved note wraps into the 44-pixel
        // height the vertical layout gives it.
        noteTextArea.setRows(1);
        noteTextArea.setText("welcomePanel.reboot");
        noteTextArea.setWrapStyleWord(true);
        noteTextArea.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(181, 170, 156)));

        javaPluginTextArea.setEditable(false);
        javaPluginTextArea.setBackground(new java.awt.Color(238, 238, 238));
        javaPluginTextArea.setColumns(20);
        javaPluginTextArea.setFont(new java.awt.Font("Times New Roman", 0, 14));
        javaPluginTextArea.setLineWrap(true);
        javaPluginTextArea.setRows(4);
        javaPluginTextArea.setText("welcomePanel.javaPlugin");
        javaPluginTextArea.setWrapStyleWord(true);
        javaPluginTextArea.setAutoscrolls(false);
        javaPluginTextArea.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // Focus is turned off so Tab moves past this read-only area.
        javaPluginTextArea.setFocusable(false);
        javaPluginTextArea.setRequestFocusEnabled(false);
        javaPluginTextArea.setVerifyInputWhenFocusTarget(false);

        actionsPerformedLabel.setFont(new java.awt.Font("Times New Roman", 0, 14));
        actionsPerformedLabel.setText("welcomePanel.description");

        // The four checkboxes are fixed at 404 pixels wide and the label at 424, all aligned on
        // their trailing edge. The trailing gap takes up extra width, while the two text areas
        // stretch to the panel width minus a container gap.
        javax.swing.GroupLayout commonPanelLayout = new javax.swing.GroupLayout(commonPanel);
        commonPanel.setLayout(commonPanelLayout);
        commonPanelLayout.setHorizontalGroup(
            commonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(commonPanelLayout.createSequentialGroup()
                    .addGroup(commonPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(configureBrowserCheckBox, GroupLayout.PREFERRED_SIZE, 404, GroupLayout.PREFERRED_SIZE)
                        .addComponent(importCACertCheckBox, GroupLayout.PREFERRED_SIZE, 404, GroupLayout.PREFERRED_SIZE)
                        .addComponent(configureSwiftTokenCheckBox, GroupLayout.PREFERRED_SIZE, 404, GroupLayout.PREFERRED_SIZE)
                        .addComponent(installSACCheckBox, GroupLayout.PREFERRED_SIZE, 404, GroupLayout.PREFERRED_SIZE)
                        .addComponent(actionsPerformedLabel, GroupLayout.PREFERRED_SIZE, 424, GroupLayout.PREFERRED_SIZE))
                    .addGap(0, 0, Short.MAX_VALUE))
                .addGroup(commonPanelLayout.createSequentialGroup()
                    .addGroup(commonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(javaPluginTextArea)
                        .addComponent(noteTextArea))
                    .addContainerGap())
        );
        // From top to bottom: label, token software, Swift, certificate, then browser box. After
        // them come the plugin area at 123 pixels, an 18-pixel gap and the 44-pixel note.
        commonPanelLayout.setVerticalGroup(
            commonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(commonPanelLayout.createSequentialGroup()
                    .addComponent(actionsPerformedLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(installSACCheckBox, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(configureSwiftTokenCheckBox, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(importCACertCheckBox, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(configureBrowserCheckBox, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(javaPluginTextArea, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(noteTextArea, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

        // The outer layout makes commonPanel fill the whole form in both directions.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(commonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(commonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }

    /**
     * These handlers have empty bodies, so a click only toggles the box itself. The choice is
     * picked up later by the getters or by setProperties.
     */
    private void installSACCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void importCACertCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void configureBrowserCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void configureSwiftTokenCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }


    // Variables declaration
    private javax.swing.JLabel actionsPerformedLabel;
    private javax.swing.JPanel commonPanel;
    private javax.swing.JCheckBox configureBrowserCheckBox;
    private javax.swing.JCheckBox configureSwiftTokenCheckBox;
    private javax.swing.JCheckBox importCACertCheckBox;
    private javax.swing.JCheckBox installSACCheckBox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextArea javaPluginTextArea;
    private javax.swing.JTextArea noteTextArea;
    // End of variables declaration

}
