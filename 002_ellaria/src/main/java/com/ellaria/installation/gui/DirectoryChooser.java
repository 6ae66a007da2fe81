package com.ellaria.installation.gui;

import javax.swing.JFileChooser;

/**
 * A file chooser that lets the user select a directory.
 */
public class DirectoryChooser extends JFileChooser {

	/**
	 * Creates a chooser that only accepts directories.
	 *
	 * @param pTitle the title of the dialog
	 */
	public DirectoryChooser(String pTitle) {
		super();
		setDialogTitle(pTitle);
		setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	}
}
