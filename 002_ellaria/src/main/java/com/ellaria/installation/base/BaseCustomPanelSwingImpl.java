package com.ellaria.installation.base;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The base Swing implementation of Swift panels.
 */
public abstract class BaseCustomPanelSwingImpl implements CustomPanelUIImpl {

	private CustomPanel mCustomPanel;
	private JComponent mContentPane;
	private JPanel mOuterPanel;
	private MultiLineLabel mDescriptionPanel;

    /**
	 * Called to associate this custom panel with its parent.
	 *
	 * @param pCustomPanel This custom panel's parent.
	 */
	public void setCustomPanel(CustomPanel pCustomPanel) {
		mCustomPanel = pCustomPanel;
	}
	
	/**
	 * Returns the parent instance this panel is associated with
	 * @return The parent custom panel.
	 */
	public CustomPanel getCustomPanel() {
		return mCustomPanel;
	}
	
	// Used to return user input when components implement the API
	public Object getUserInput(String pID) {
		return null;
	}
	
	// No-op by default. 
	// Provided for any extended implementation.
	
	public void setUserInput(String pID, Object pValue){
		
	}
	
	// Override the next methods to perform initialize,entering,exiting,etc.
	public abstract void initialize();	
	public void entering() { }
	public void entered() { } 
	public void exiting() { }

    /**
     * Sets a content pane to be displayed below the panel's description.
     *
     * @param pContentPane The content pane to display
     */
	public void setContentPane(JComponent pContentPane) {
		// Builds the outer panel lazily. The previous content is removed first, so CENTER holds
		// only one component.
		if (mOuterPanel == null) {
			createUI();
		}
		if (mContentPane != null) {
			mOuterPanel.remove(mContentPane);
		}
		mContentPane = pContentPane;
		mOuterPanel.add(mContentPane, BorderLayout.CENTER);
	}
	
	protected void createUI() {
		mOuterPanel = new JPanel();
		mOuterPanel.setLayout(new BorderLayout());
		mOuterPanel.setOpaque(false);
		mOuterPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Requires setCustomPanel to have been called first. The description label is added only
		// if one exists when the UI is built.
		if (mCustomPanel.getDescription() != null) {
			addDescriptionPanel(mCustomPanel.getDescription());
		}
	}

	private void addDescriptionPanel(String pDescription) {
		mDescriptionPanel = new MultiLineLabel(pDescription);
		mDescriptionPanel.setOpaque(false);
		mDescriptionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mDescriptionPanel.setFont(new Font("Dialog", Font.PLAIN, 12));

		mOuterPanel.add(mDescriptionPanel, BorderLayout.NORTH);
	}

	@Override
	public JComponent getContentPane() {
		if (mOuterPanel == null) {
			createUI();
		}
		return mOuterPanel;
	}

	public void updateDescription(String pDescription) {
		// The parent is updated first, so a UI built later picks the text up in createUI. An
		// existing label is updated in place, and a missing one is added only once the UI exists.
		this.setDescription(pDescription);
		if (this.mDescriptionPanel != null) {
			this.mDescriptionPanel.setText(pDescription);
		} else if (mOuterPanel != null && pDescription != null) {
			addDescriptionPanel(pDescription);
			mOuterPanel.revalidate();
		}
	}

    public void updateTitle(String pTitle) {
        this.getCustomPanel().updateTitle(pTitle);
    }
	
	protected String htmlify(String pText) {
		// The prefix check ignores case. "Hello" becomes "<html><body>Hello</body></html>". A null
		// pText throws.
		if (!pText.toLowerCase().startsWith("<html>")) {
			pText = "<html><body>" + pText + "</body></html>";
		}
		return pText;
	}

    protected void setTitle(String pTitle) {
        CustomPanel parent = getCustomPanel();
        // Without a parent panel the title is silently dropped.
        if (parent != null) {
            parent.setTitle(pTitle);
        }
    }

    protected void setDescription(String pDescription) {
        CustomPanel parent = getCustomPanel();
        if (parent != null) {
            parent.setDescription(pDescription);
        }
    }
}
