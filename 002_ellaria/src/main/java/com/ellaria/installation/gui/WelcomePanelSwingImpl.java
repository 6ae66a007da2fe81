package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.base.ServiceType;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.WizardService;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * This class is the Swing user interface for the Custom panel. Override this
 * class if you create a new, out-of-the-box implementation of custom panel.
 */
public class WelcomePanelSwingImpl extends BaseCustomPanelSwingImpl {

	/**
	 * The current choice.
	 */
	protected int mChosen = 0;

	/**
	 * The option selected when the options are first displayed; -1 once used.
	 */
	protected int mInitial;

	/**
	 * Reference to the box containing things.
	 */
	protected Box mBox;

	/**
	 * The options to choose from.
	 */
	protected String[] mOptions = null;

	/**
	 * References to the buttons.
	 */
	protected AbstractButton[] mButtons = null;

	public WelcomePanelSwingImpl()  {
		mInitial = 0;
	}

	/**
	 * Initialize the panel.
	 */
	public void initialize() {
		updateUI();
	}

	/**
	 * Rebuild the content before the panel is shown.
	 */
	public void entering() {
		updateUI();
	}

	/**
	 * If there are no options, only the cancel button stays enabled.
	 */
	public void entered() {
		if (mOptions ==null) {

			try {
				WizardService w = (WizardService)getCustomPanel().getInstallerProxy().getService(ServiceType.WIZARD_SERVICE);
				w.setCancelButtonEnabled(true);
				w.setNextButtonEnabled(false);
				w.setPrevButtonEnabled(false);
			} catch (Exception e) {
				SwLogger.severe("An error occured while disabling button <Previous> and <Next>. \n"+e.getMessage());
			}
		}
	}

	public void updateUI() {
		if (mOptions == null) {
			SwLogger.fine("options is null");
		} else {
			SwLogger.fine("options.length == " + mOptions.length);
		}
		mBox = Box.createVerticalBox();
		mBox.setOpaque(false);
		mBox.setBorder(new EmptyBorder(0, 10, 0, 0));

		if (mOptions != null) {
			if (mOptions.length == 1) {
				mBox.add(Box.createVerticalStrut(32));
				JLabel label = new JLabel(mOptions[0]);
				mBox.add(label);
			} else {
				mBox.add(Box.createVerticalStrut(32));
				displayOptions(mOptions);
			}
		}
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BorderLayout());
		p.add(mBox, "West");

		setContentPane(p);
	}

	public Object getUserInput(String description) {
		if (description.equals("chosen")) {
			return new Integer(mChosen);
		} else {
			return null;
		}
	}

	public void setUserInput(String description, Object selected) {
		if (description.equals("description")) {
			updateDescription(selected.toString());
		} else if (description.equals("options")) {
			mOptions = (String[]) (String[]) selected;
		} else if (description.equals("initial")) {
			mInitial = ((Integer) selected).intValue();
		}
	}

	protected void displayOptions(String[] options) {
		SwLogger.fine("Options : " + options.length);
		for (int i = 0; i < options.length; i++) {
			SwLogger.fine("  " + options[i]);
		}

		ButtonGroup bg = new ButtonGroup();

		mButtons = new JRadioButton[options.length];
		for (int i = 0; i < options.length; i++) {
			mButtons[i] = createOption(i, options[i], bg);
			mBox.add(mButtons[i]);
		}

		if (mInitial >= 0) {
			mButtons[mInitial].setSelected(true);
			mChosen = mInitial;
			mInitial = -1;
		} else {
			mButtons[mChosen].setSelected(true);
		}
	}

	protected AbstractButton createOption(final int i, String label, ButtonGroup bg) {
		JRadioButton rb = new JRadioButton(label);
		rb.setOpaque(false);
		bg.add(rb);
		rb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (((JRadioButton) ae.getSource()).isSelected()) {
					mChosen = i;
				}
			}
		});
		return rb;
	}
}
