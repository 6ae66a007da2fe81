package com.ellaria.installation.gui;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Swing implementation of the MergedPanel UI: the user name (and, if required, its password)
 * above the installation directory of the destination panel.
 */
public class MergedPanelSwingImpl extends DestinationPanelSwingImpl {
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
        addDirectoryField(box, parent.isLocationEnabled());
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
