/*
 * Builds the destination panel's Swing view: a label with an editable path field, a Browse button
 * that opens a directory chooser, and a read-only field showing the token driver location. entered
 * creates the chooser, so it must run before Browse is clicked. entered also shows the token row
 * only when safenet.install is true. The typed path leaves the view through getUserInput under
 * directoryName, and setProperties stores it in InitState.dataRegistry as
 * application.installLocation.
 */
package com.ellaria.lite.installer.panel;

import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.gui.DestinationPanelSwingImpl;
import com.ellaria.installation.gui.DirectoryChooser;
import com.ellaria.lite.installer.util.InitState;
import com.ellaria.util.GenUtil;

import java.awt.BorderLayout;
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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PDIDestinationPanelSwingImpl extends DestinationPanelSwingImpl {
    protected JTextField tokenDestField;
    protected JLabel tokenDestLabel;

    @Override
    public void initialize() {
        JLabel label = new JLabel(getCustomPanel().resolveApplicationMessage("destinationPanel.label"));
        JPanel inner1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        inner1.setOpaque(false);
        inner1.add(label);
        Box box = Box.createVerticalBox();
        box.add(inner1);
        box.add(Box.createVerticalStrut(8));
        // Assigns the inherited field, which getUserInput, setUserInput, setProperties and the
        // Browse handler all read or write.
        field = new JTextField();
        box.add(field);
        box.add(Box.createVerticalStrut(8));

        JButton b = new JButton(getCustomPanel().resolveApplicationMessage("destinationPanel.browse"));
        JPanel inner2 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        inner2.setOpaque(false);
        inner2.add(b);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                File file = new File(field.getText());
                // When the typed text is not an existing directory, the chooser starts under the
                // system drive on platform 1 and at the file-system root elsewhere. Otherwise it
                // opens at the typed directory.
                if (!file.exists() || !file.isDirectory()) {
                    // platform 1 is Windows
                    if (getCustomPanel().getPlatform() == 1) {
                        chooser.setCurrentDirectory(new File(getCustomPanel().retrieveValue("system.drive")
                                + "\\__SWINS__NO__DIR__"));
                    } else {
                        chooser.setCurrentDirectory(new File(System.getProperty("file.separator")));
                    }
                } else {
                    chooser.setCurrentDirectory(file);
                }
                int returnVal = chooser.showOpenDialog(getContentPane());
                // Change program based on return value.
                if ((returnVal == JFileChooser.APPROVE_OPTION) && (chooser.getSelectedFile() != null)) {
                    // The field is overwritten only when the user approves with a selection.
                    // Cancelling keeps the typed text.
                    field.setText(chooser.getSelectedFile().toString());
                }
            }
        });

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            }
        });

        box.add(inner2);

        // The token location is read once here and the field is read-only, so this panel never
        // changes it.
        String tokenDir = GenUtil.getSafenetLocation();
        tokenDestLabel = new JLabel(getCustomPanel().resolveApplicationMessage("destinationPanel.token.label"));
        JPanel innerT = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        innerT.setOpaque(false);
        innerT.add(tokenDestLabel);
        box.add(innerT);
        box.add(Box.createVerticalStrut(8));
        tokenDestField = new JTextField();
        tokenDestField.setEditable(false);
        tokenDestField.setText(tokenDir);
        box.add(tokenDestField);
        box.add(Box.createVerticalStrut(8));
        JPanel inner3 = new JPanel(new BorderLayout());
        inner3.add(box, BorderLayout.NORTH);
        inner3.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        inner3.setOpaque(false);
        getContentPane().add(inner3);
    }

    @Override
    public Object getUserInput(String name) {
        // The name is matched ignoring case, and any other name yields null.
        if ("directoryName".equalsIgnoreCase(name)) {
            return field.getText();
        }
        return null;
    }

    @Override
    public void setUserInput(String name, Object value) {
        if ("directoryName".equalsIgnoreCase(name)) {
            field.setText(value.toString());
        }
    }

    @Override
    public void entered() {
        chooser = new DirectoryChooser(getCustomPanel().resolveApplicationMessage("destinationPanel.chooser.title"));
        chooser.setDialogTitle(getCustomPanel().resolveApplicationMessage("destinationPanel.chooser.title"));
        field.requestFocus();

        DataRegistry dr = InitState.dataRegistry;
        // parseBoolean is true only for "true" in any case, so a missing value hides the token
        // label and field.
        boolean showToken = Boolean.parseBoolean(dr.retrieveValue("safenet.install"));

        tokenDestField.setVisible(showToken);
        tokenDestLabel.setVisible(showToken);
    }

    public void setProperties() {
        DataRegistry dr = InitState.dataRegistry;

        String location = field.getText();
        // Only one trailing separator is cut, and trimming happens afterwards. So " C:\App\ "
        // keeps its separator and becomes "C:\App\", while "C:\App\" becomes "C:\App".
        if (location.endsWith("/") || location.endsWith("\\"))
            location = location.substring(0, location.length() - 1);

        location = location.trim();

        dr.storeValue("application.installLocation", location);
    }
}
