/*
 * Swing panel that lets the user pick one option to de-install from a list of labels. Values
 * arrive through setUserInput: "options" rebuilds the radio buttons in a vertical box, and
 * "chosen" sets the index to preselect. getUserInput("chosen") returns the current index as an
 * Integer. Each button's listener writes its index into the shared chosen field, so "chosen" must
 * be set before "options" for the preselection to apply.
 */
package com.ellaria.installation.gui;

import com.ellaria.installation.base.BaseCustomPanelSwingImpl;
import com.ellaria.installation.productregistry.ProductUtilities;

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
 * Implementation for the de-install panel.
 *
 */
public class DeinstallWelcomePanelSwingImpl extends BaseCustomPanelSwingImpl {

	/**
	 * Zero-based option index, shared by setUserInput, the button listeners and getUserInput.
	 */
	protected int chosen = 0;

	/**
	 * Created lazily by initialize or displayOptions, whichever runs first, so options can be
	 * shown before initialize.
	 */
	protected Box box = null;

	public DeinstallWelcomePanelSwingImpl() {
		super();
	}

	/**
	 * Dispatch parameters
	 */
	@Override
	public void setUserInput(String name, Object value) {
		// A "chosen" value that is not numeric throws NumberFormatException.
		if (name.equals("options"))
			displayOptions((String[]) value);
		else if (name.equals("chosen")) chosen = new Integer((String) value).intValue();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellaria.installation.base.CustomPanelUIImpl#getUserInput(java.lang.String)
	 */
	@Override
	public Object getUserInput(String name) {
		if (name.equals("chosen")) {
			return new Integer(chosen);
		}
		return null;
	}

	/**
	 * Initializes the panel.
	 */
	@Override
	public void initialize() {
		if (box == null)
			box = Box.createVerticalBox();
		
		box.setOpaque(false);
		box.setBorder(new EmptyBorder(0, 10, 0, 0));
		
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BorderLayout());
		p.add(box, BorderLayout.WEST);

		setContentPane(p);

	}

	/**
	 * Display options
	 */
	protected void displayOptions(String[] options) {
		if (box == null)
			box = Box.createVerticalBox();
		// Clearing first lets repeated "options" calls replace the buttons rather than add to
		// them.
		box.removeAll();
		
		// Separator
		box.add(Box.createVerticalStrut(32));
		
		if (options.length > 1) {// Multiple options
			AbstractButton[] buttons = new AbstractButton[options.length];
			ButtonGroup bg = new ButtonGroup();
			for (int i = 0; i < options.length; i++) {
				buttons[i] = createOption(i, options[i], bg);
				// Only the base and the last patch can be selected
				if ((i == 0)|| (i == options.length - 1)) {
					// With four options, index 0 is enabled, 1 and 2 are disabled, and 3 depends
					// on ProductUtilities.lastPatchDeinstallable.
					if ((i == options.length - 1) && !ProductUtilities.lastPatchDeinstallable(getCustomPanel().getAllValues())) {
						buttons[i].setEnabled(false);
					}
				} else {
					buttons[i].setEnabled(false);
				}
				box.add(buttons[i]);
			}
			// chosen must lie in 0..length-1, otherwise this throws
			// ArrayIndexOutOfBoundsException.
			buttons[chosen].setSelected(true);
		} else if (options.length == 1) {// Only option
			// A single option is shown as a label with no button, so chosen keeps its earlier
			// value.
			box.add(new JLabel(options[0]));
		}
	}

	/**
	 * Create a radio button for an option.
	 */
	protected AbstractButton createOption(final int i, String label,
			ButtonGroup bg) {
		JRadioButton rb = new JRadioButton(label);
		rb.setOpaque(false);
		bg.add(rb);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (((JRadioButton) ae.getSource()).isSelected()) {
					chosen = i;
				}
			}
		});
		return rb;
	}

}
