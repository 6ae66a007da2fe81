package com.ellaria.installation.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Swing implementation of the MergedPanel UI: the user name (and, if required, its password)
 * above the installation directory of the destination panel.
 */
public class MergedPanelSwingImpl extends DestinationPanelSwingImpl {
    private static final String BROWSE = "destinationPanel.browse";

    protected JTextField userField;
    protected JPasswordField passwordField;

    /**
     * Build the swing components.
     */
    public void initialize() {
        MergedPanel parent = (MergedPanel) getCustomPanel();
        Box box = Box.createVerticalBox();

        // User name
        box.add(createLabel(parent.resolve(parent.resolveApplicationMessage(parent.getUserDescription())),
                parent.isToolTipNeeded()));
        box.add(Box.createVerticalStrut(8));
        userField = new JTextField();
        if (parent.getUserKey() != null && parent.isValueStored(parent.getUserKey())) {
            userField.setText(parent.resolve(parent.retrieveValue(parent.getUserKey())));
        }
        box.add(userField);
        box.add(Box.createVerticalStrut(8));

        // Password of the user
        if (parent.isPasswordRequired()) {
            box.add(createLabel("Password:", parent.isToolTipNeeded()));
            box.add(Box.createVerticalStrut(8));
            passwordField = new JPasswordField();
            box.add(passwordField);
            box.add(Box.createVerticalStrut(8));
        }

        // Installation directory
        box.add(Box.createVerticalStrut(8));
        box.add(createLabel(parent.resolve(parent.resolveApplicationMessage(parent.getLocationDescription())), false));
        box.add(Box.createVerticalStrut(8));
        field = new JTextField();
        field.setEnabled(parent.isLocationEnabled());
        box.add(field);
        box.add(Box.createVerticalStrut(8));

        JButton browseButton = new JButton(parent.resolveApplicationMessage(BROWSE));
        browseButton.setEnabled(parent.isLocationEnabled());
        JPanel inner2 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        inner2.setOpaque(false);
        inner2.add(browseButton);
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                File file = new File(field.getText());
                if (file.exists() && file.isDirectory()) {
                    chooser.setCurrentDirectory(file);
                } else {
                    // platform 1 is Windows: start from the system drive
                    if (getCustomPanel().getPlatform() == 1) {
                        chooser.setCurrentDirectory(new File(
                                getCustomPanel().retrieveValue("system.drive") + "\\__SWINS__NO__DIR__"));
                    } else {
                        chooser.setCurrentDirectory(new File("/"));
                    }
                }

                int returnVal = chooser.showOpenDialog(getContentPane());
                if ((returnVal == JFileChooser.APPROVE_OPTION) && (chooser.getSelectedFile() != null)) {
                    field.setText(chooser.getSelectedFile().toString());
                }
            }
        });
        box.add(inner2);

        JPanel inner3 = new JPanel(new BorderLayout());
        inner3.add(box, BorderLayout.NORTH);
        inner3.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        inner3.setOpaque(false);

        getContentPane().add(inner3);
    }

    /**
     * The user name cannot be changed when the panel says so (a non-administrator installs as himself).
     */
    public void entering() {
        if (!((MergedPanel) getCustomPanel()).isTextFieldEnabled()) {
            userField.setEditable(false);
        }
    }

    /**
     * @see UIImpl#getUserInput(String)
     */
    public Object getUserInput(String name) {
        if (name.equals("userName")) {
            return userField.getText();
        } else if (name.equals("password")) {
            if (passwordField != null) {
                return new String(passwordField.getPassword());
            }
            return null;
        }
        return super.getUserInput(name);
    }

    // A left-aligned label, followed by a red star when the field is required and tooltips are asked for.
    private JPanel createLabel(String text, boolean required) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.setOpaque(false);
        p.add(new JLabel(text));
        if (required) {
            JLabel star = new JLabel(" *");
            star.setForeground(Color.RED);
            star.setToolTipText("This field is required");
            p.add(star);
        }
        return p;
    }
}
