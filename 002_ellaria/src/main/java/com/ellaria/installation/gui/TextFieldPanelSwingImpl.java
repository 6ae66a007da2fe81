/*
 * Builds the Swing view of the text field panel: a label and a 20-column text field side by side,
 * left-aligned with 16-pixel gaps below a 16-pixel top strut. It exposes the field's text as the
 * value input.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldPanelSwingImpl extends BaseCustomPanelSwingImpl {
    protected JTextField field;

    public void initialize() {
        TextFieldPanel parent = (TextFieldPanel) getCustomPanel();

        JPanel inner = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 16));
        inner.setOpaque(false);

        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);

        // The label text passes through message lookup and then variable resolution.
        JLabel l = new JLabel(parent.resolve(parent.resolveApplicationMessage(parent.getLabel())));
        inner.add(l);

        field = new JTextField(20);
        // Pre-fills the field with the stored value, with its variables resolved for display.
        if (parent.getTargetKey() != null && parent.isValueStored(parent.getTargetKey())) {
            field.setText(parent.resolve(parent.retrieveValue(parent.getTargetKey())));
        }
        inner.add(field);

        p.add("North", Box.createVerticalStrut(16));
        p.add("Center", inner);
        setContentPane(p);
    }

    public Object getUserInput(String name) {
        if (name.equals("value")) {
            return field.getText();
        }
        return null;
    }
}
