package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.base.CustomPanel;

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

/**
 * Swing implementation of the DestinationPanel UI: the installation directory
 * in a text field, with a button to browse for it.
 */
public class DestinationPanelSwingImpl extends BaseCustomPanelSwingImpl {
	private static final String LABEL = "destinationPanel.label";
	private static final String BROWSE = "destinationPanel.browse";
	protected static final String CHOOSE_DIR = "destinationPanel.chooser.title";

	protected JTextField field;
	protected DirectoryChooser chooser = null;

	/**
	 * Build the swing components.
	 */
	public void initialize() {
		JLabel label = new JLabel(getCustomPanel().resolveApplicationMessage(LABEL));
		JPanel inner1 = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		inner1.setOpaque(false);
		inner1.add(label);

		Box box = Box.createVerticalBox();
		box.add(inner1);
		box.add(Box.createVerticalStrut(12));

		// Passing false instead shows the directory read-only, with Browse disabled.
		addDirectoryField(box, true);
	}

	/**
	 * Adds the directory field and its Browse button below the given box's
	 * contents, then puts the box on the panel.
	 *
	 * @param pBox the components above the directory field
	 * @param pEnabled whether the directory can be changed
	 */
	protected void addDirectoryField(Box pBox, boolean pEnabled) {
		// The field exists only from here on, so getUserInput and setUserInput must not run before
		// initialize.
		field = new JTextField();
		field.setEnabled(pEnabled);
		pBox.add(field);
		pBox.add(Box.createVerticalStrut(8));

		JButton browseButton = new JButton(getCustomPanel().resolveApplicationMessage(BROWSE));
		browseButton.setEnabled(pEnabled);
		JPanel inner2 = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
		inner2.setOpaque(false);
		inner2.add(browseButton);
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The chooser is created in entered(), so Browse works only once the panel has
				// been entered.
				File file = new File(field.getText());
				if (file.exists() && file.isDirectory()) {
					chooser.setCurrentDirectory(file);
				}
				else {
					// Windows: start from the system drive
					if (getCustomPanel().getPlatform() == CustomPanel.WINDOWS) {
						chooser.setCurrentDirectory(new File(
								getCustomPanel().retrieveValue("system.drive") + "\\__SWINS__NO__DIR__"));
					}
					else chooser.setCurrentDirectory(new File("/"));
				}

				// The field changes only on approval with a selection; cancelling keeps the typed
				// text.
				if (chooser.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
					if (chooser.getSelectedFile() != null)
						field.setText(chooser.getSelectedFile().toString());
				}
			}
		});
		pBox.add(inner2);

		JPanel inner3 = new JPanel(new BorderLayout());
		inner3.add(pBox,BorderLayout.NORTH);
		inner3.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		inner3.setOpaque(false);

		getContentPane().add(inner3);
	}

	/**
	 * @see UIImpl#getUserInput(String)
	 */
	public Object getUserInput(String name) {
		// Only "directoryName" is known; any other name gives null.
		if (name.equals("directoryName")) {
			return field.getText();
		} else {
			return null;
		}
	}

	/**
	 * @see UIImpl#setUserInput(String, Object)
	 */
	public void setUserInput(String name, Object value) {
		if (name.equals("directoryName")) {
			// Every value is resolved before it is displayed. A null value throws
			// NullPointerException at toString.
			field.setText(getCustomPanel().resolve(value.toString()));
		}
	}

	public void entered() {
		// A new chooser is built each time the panel is entered.
		chooser = new DirectoryChooser(getCustomPanel().resolveApplicationMessage(CHOOSE_DIR));
		chooser.setDialogTitle(getCustomPanel().resolveApplicationMessage(CHOOSE_DIR));

		field.requestFocus();
	}
}
