package com.ellaria.installation.installer.runtime;

import com.ellaria.installation.base.MultiLineLabel;
import com.ellaria.installation.installer.model.project.Wizard;
import com.ellaria.installation.installer.statemachine.RunnableState;
import com.ellaria.installation.installer.statemachine.StateMachine;
import com.ellaria.installation.logging.InstallationLog;
import com.ellaria.installation.logging.SwLogger;
import com.ellaria.installation.services.ResourceServiceFactory;
import com.ellaria.installation.util.BootstrapUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Swing implementation of the installation wizard. Used by the various actions to
 * display themselves.
 */

public class GraphicalWizard extends JFrame implements StartableWizard, WindowListener {

    /**
     * copy of the wizard.
     */
    protected Wizard mWizard;

    /**
     * Pane where the branding image is displayed (left side).
     */
    protected JPanel mBrandingPane;

    /**
     * Pane where the panels are displayed.
     */
    protected JPanel mPanelPane;

    /**
     * Pane where navigation buttons are displayed.
     */
    protected JPanel mButtonPane;

    /**
     * displayed when a long task is running.
     */
    protected JPanel mProgressPane;

    /**
     * Cancel button.
     */
    protected JButton mCancelButton;

    /**
     * Next button.
     */
    protected JButton mNextButton;

    /**
     * Previous button.
     */
    protected JButton mPreviousButton;

    /**
     * state machine around which the wizard is structured.
     */
    protected StateMachine mStateMachine;

    /**
     * title label.
     */
    protected MultiLineLabel mTitleLabel;

    /**
     * label used to describe the task being executed.
     */
    protected MultiLineLabel mProgressDescription;

    /**
     * label used to display details on the task being executed.
     */
    protected MultiLineLabel mProgressDetails;

    /**
     * progress bar.
     */
    protected JProgressBar mProgressBar;

    /**
     * a long task is currently being executed.
     */
    protected boolean mDisplayingProgress;

    /**
     * the current state is the final state.
     */
    protected boolean mInFinalState;

    /**
     * the start state.
     */
    protected RunnableState mInitialState;

    /**
     * the final state.
     */
    protected RunnableState mFinalState;

    /**
     * a panel is displayed.
     */
    protected boolean mPanelDisplayed = true;

    /**
     * runnable used when cancelling the installation.
     */
    protected Runnable mCancelHandler;

    /**
     * internal serial version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Next button label.
     */
    private String NEXT_BUTTON = "Next";

    /**
     * Previous button label.
     */
    private String PREVIOUS_BUTTON = "Previous";

    /**
     * Cancel button label.
     */
    private String CANCEL_BUTTON = "Cancel";

    /**
     * Creates a new GraphicalWizard object.
     *
     * @param pWizard the wizard model
     */
    public GraphicalWizard(Wizard pWizard) {
        mWizard = pWizard;
        createUI();
        // Must run after createUI, since pack() there gives the frame its size; before that the
        // width and height are zero and the window would not be centred.
        centerOnScreen();

        // Closing the window is handled by windowClosing
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Set the window icon
        URL url = ResourceServiceFactory.getResourceService()
                .getResource("_internal_/swift.png");
        Toolkit kit = Toolkit.getDefaultToolkit();
        Image img = kit.createImage(url);
        setIconImage(img);
        addWindowListener(this);
    }

    /**
     * Sets the initial state.
     *
     * @param pInitialState the new initial state
     */
    public void setInitialState(RunnableState pInitialState) {
        mInitialState = pInitialState;
    }

    /**
     * Sets the final state.
     *
     * @param pFinalState the new final state
     */
    public void setFinalState(RunnableState pFinalState) {
        mFinalState = pFinalState;
    }

    /**
     * Sets the normal state.
     */
    protected void setNormalState() {
        mPreviousButton.setText(PREVIOUS_BUTTON);
        mNextButton.setText(NEXT_BUTTON);
        mCancelButton.setText(CANCEL_BUTTON);
        mPreviousButton.setEnabled(true);
        mNextButton.setEnabled(true);
        mCancelButton.setEnabled(true);
        mNextButton.grabFocus();
        mInFinalState = false;
    }

    /**
     * Sets the initial state.
     */
    protected void setInitialState() {
        mPreviousButton.setText(PREVIOUS_BUTTON);
        mNextButton.setText(NEXT_BUTTON);
        mCancelButton.setText(CANCEL_BUTTON);
        // Previous is disabled because there is no earlier state to go back to.
        mPreviousButton.setEnabled(false);
        mNextButton.setEnabled(true);
        mCancelButton.setEnabled(true);
        mNextButton.grabFocus();
        mInFinalState = false;
    }

    /**
     * Sets the final state.
     */
    protected void setFinalState() {
        // In the final state only Finish is enabled; Previous and Cancel are disabled.
        mNextButton.setText("Finish");
        mPreviousButton.setText(PREVIOUS_BUTTON);
        mCancelButton.setText(CANCEL_BUTTON);
        mPreviousButton.setEnabled(false);
        mNextButton.setEnabled(true);
        mCancelButton.setEnabled(false);
        mNextButton.grabFocus();
        mInFinalState = true;
    }

    /**
     * Creates the UI.
     */
    protected void createUI() {
        setLayout(new BorderLayout());

        mBrandingPane = new JPanel(new BorderLayout());

        // Get the window title
        com.ellaria.installation.installer.model.project.GraphicalWizard gw = mWizard.getGraphicalWizard();

        // Get the branding image
        // if any
        JLabel l = null;
        // Without this resource no branding image is added and the panel pane keeps the full
        // width.
        URL url = Thread.currentThread().getContextClassLoader().getResource("_internal_/sidebarImage");
        Integer width = null;
        Integer height = null;
        if (mWizard.getGraphicalWizard() != null) {
            width = mWizard.getGraphicalWizard().getWindowWidth();
            height = mWizard.getGraphicalWizard().getWindowHeight();
        }
        // Falls back to 640 by 386 for whichever window dimension the project model leaves null;
        // this is the size of the whole content area, not just the panel pane.
        Dimension d = new Dimension(width != null ? width : 640, height != null ? height : 386);
        if (url != null) {
            l = new JLabel(new ImageIcon(url));
            mBrandingPane.add(l, BorderLayout.CENTER);
            // The branding image takes its width out of the panel pane so the window keeps the
            // configured width. For example, a 640 wide window with a 160 px sidebar image leaves
            // 480 px for the panels.
            d.width -= l.getIcon().getIconWidth();
        }

        if (gw != null) {
            String title = gw.getTitle();
            if (title != null) {
                // Set the window title
                this.setTitle(title);
            }
        }

        add(mBrandingPane, BorderLayout.WEST);

        mPanelPane = new JPanel(new BorderLayout());
        mPanelPane.setPreferredSize(d);

        add(mPanelPane, BorderLayout.CENTER);

        // By default, the title is empty but we will update it when
        // the panel is displayed. Set an empty border by default.

        mTitleLabel = new MultiLineLabel();
        mTitleLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        mTitleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));

        mPanelPane.add(mTitleLabel, BorderLayout.NORTH);

        mProgressPane = createProgressPanel();

        mButtonPane = new JPanel(new BorderLayout());
        mButtonPane.add(new JSeparator(), BorderLayout.NORTH);

        JPanel cancelContainer = new JPanel(new FlowLayout());
        mCancelButton = createCancelButton();
        // All three buttons stay disabled until the first showPanel enables them.
        mCancelButton.setEnabled(false);
        cancelContainer.add(mCancelButton);
        mButtonPane.add(cancelContainer, BorderLayout.WEST);

        JPanel navContainer = new JPanel(new FlowLayout());
        mPreviousButton = createPreviousButton();
        mPreviousButton.setEnabled(false);
        mNextButton = createNextButton();
        mNextButton.setEnabled(false);
        navContainer.add(mPreviousButton);
        navContainer.add(mNextButton);
        mButtonPane.add(navContainer, BorderLayout.EAST);
        add(mButtonPane, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Start.
     *
     * @param pStateMachine the state machine
     */
    public void start(StateMachine pStateMachine) {
        mStateMachine = pStateMachine;
        mStateMachine.run();
    }

    /**
     * Show panel.
     *
     * @param pState the state
     * @param pPanel the panel
     * @param pTitle the title
     */
    public void showPanel(final RunnableState pState, final Component pPanel, final String pTitle) {
        // Release the input block set while no panel was displayed
        if (!mPanelDisplayed) {
            // Undoes the glass pane and wait cursor set by clearPanel; blockInput alone does not
            // clear mPanelDisplayed, so its block is not released here.
            getGlassPane().setVisible(false);
            setCursor(Cursor.getDefaultCursor());
        }

        mPanelDisplayed = true;
        // This also removes the title label and any progress pane, which is why undisplayProgress
        // has nothing to do. The title is re-added only for a non-empty title, so a null or empty
        // title leaves the panel without one.
        mPanelPane.removeAll();
        mPanelPane.add(pPanel, BorderLayout.CENTER);

        // Automatically update the panel title
        if (pTitle != null && pTitle.length() > 0) {
            mTitleLabel.setText(pTitle);
            mPanelPane.add(mTitleLabel, BorderLayout.NORTH);
        }
        // When no initial state was set, or goTo cleared it, the first state shown becomes the
        // initial one and gets Previous disabled.
        if (mInitialState == null) {
            mInitialState = pState;
        }
        // The final state is checked first, so a state that is both initial and final shows
        // Finish.
        if (pState == mFinalState) {
            setFinalState();
        } else if (pState == mInitialState) {
            setInitialState();
        } else {
            setNormalState();
        }
        validate();
        repaint();
    }

    /**
     * Update title.
     *
     * @param pTitle the title
     */
    public void updateTitle(String pTitle) {
        mTitleLabel.setText(pTitle);
        validate();
        repaint();
    }

    /**
     * Clear panel.
     *
     * @param pTitle the title
     */
    public void clearPanel(final String pTitle) {
        try {
            // invokeAndWait throws an Error when called on the event dispatch thread, and the
            // catch below handles only Exception, so this must be called from another thread. The
            // same holds for the other invokeAndWait calls.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Only the first clear after a panel blocks input. A further clear while no
                    // panel is shown just resets the progress texts and the title.
                    if (mPanelDisplayed) {
                        mPanelPane.removeAll();
                        mPanelPane.add(mTitleLabel, BorderLayout.NORTH);
                        // Display the glass pane (prevents user click)
                        getGlassPane().setVisible(true);
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        mNextButton.setEnabled(false);
                        mPreviousButton.setEnabled(false);
                        mCancelButton.setEnabled(false);
                        mPanelDisplayed = false;
                    } else {
                        mProgressDescription.setText("");
                        mProgressDetails.setText("");
                    }
                    // A null title is shown as an empty one.
                    mTitleLabel.setText(pTitle != null ? pTitle : "");
                    validate();
                    repaint();
                }
            });
        } catch (Exception e) {
            SwLogger.warning("Exception while clearing panel", e);
        }
    }

    /**
     * Block input.
     */
    public void blockInput() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Display the glass pane (prevents user click)
                    getGlassPane().setVisible(true);
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    mNextButton.setEnabled(false);
                    mPreviousButton.setEnabled(false);
                    mCancelButton.setEnabled(false);
                }
            });
        } catch (Exception e) {
            SwLogger.warning("Exception while clearing panel", e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.ellaria.installation.installer.runtime.InstallationWizard#unblockInput()
     */
    public void unblockInput() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Hide the glass pane (allows user clicks again)
                    getGlassPane().setVisible(false);
                    setCursor(Cursor.getDefaultCursor());
                    mNextButton.setEnabled(true);
                    mPreviousButton.setEnabled(true);
                    mCancelButton.setEnabled(true);
                }
            });
        } catch (Exception e) {
            SwLogger.warning("Exception while clearing panel", e);
        }
    }

    /**
     * Display progress.
     *
     * @param pEstimatedTimeToExecute the estimated time to execute
     */
    public void displayProgress(final int pEstimatedTimeToExecute) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Progress is shown only after clearPanel has removed the panel; calls while a
                    // panel is displayed are ignored.
                    if (!mPanelDisplayed) {
                        mDisplayingProgress = true;
                        // An estimate of zero or less gives an indeterminate bar.
                        if (pEstimatedTimeToExecute > 0) {
                            mProgressBar.setIndeterminate(false);
                        } else {
                            mProgressBar.setIndeterminate(true);
                        }
                        mPanelPane.add(mProgressPane, BorderLayout.CENTER);

                        // Need to revalidate and repaint
                        validate();
                        repaint();
                    }
                }
            });
        } catch (Exception e) {
            SwLogger.warning("Exception while displaying progress", e);
        }
    }

    /**
     * Undisplay progress.
     */
    public void undisplayProgress() {
        // The progress pane is removed when the next panel is displayed
    }

    /**
     * Center the window on the screen.
     */
    protected void centerOnScreen() {
        int x = (Toolkit.getDefaultToolkit().getScreenSize().width - this.getWidth()) / 2;
        int y = (Toolkit.getDefaultToolkit().getScreenSize().height - this.getHeight()) / 2;
        this.setLocation(x, y);
    }

    /**
     * Accessor for the 'Cancel' button.
     *
     * @return the 'Cancel' button (nominally of type JButton)
     */
    public JButton getCancelButton() {
        return mCancelButton;
    }

    /**
     * Accessor for the 'Next' button.
     *
     * @return the 'Next' button (nominally of type JButton)
     */
    public JButton getNextButton() {
        return mNextButton;
    }

    /**
     * Accessor for the 'Previous' button.
     *
     * @return the 'Previous' button (nominally of type JButton)
     */
    public JButton getPreviousButton() {
        return mPreviousButton;
    }

    /**
     * Create the 'Next' button.
     *
     * @return the 'Next' button (nominally of type JButton)
     */
    protected JButton createNextButton() {
        JButton b = new JButton("Next");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                // Previous is enabled as soon as the user leaves the current state, except on
                // Finish. unblock then lets the state machine continue.
                if (!mInFinalState) {
                    mPreviousButton.setEnabled(true);
                }
                mStateMachine.unblock();
            }
        });
        return b;
    }

    /**
     * Create the 'Previous' button.
     *
     * @return the 'Previous' button (nominally of type JButton)
     */

    protected JButton createPreviousButton() {
        JButton b = new JButton("Previous");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                // back() must come before unblock() so that the state machine, once released,
                // moves to the previous state rather than the next one.
                StateMachine.getCurrentMachine().back();
                StateMachine.getCurrentMachine().unblock();
            }
        });
        return b;
    }

    /**
     * Create the 'Cancel' button.
     *
     * @return the 'Cancel' button (nominally of type JButton)
     */
    protected JButton createCancelButton() {
        JButton b = new JButton("Cancel");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                SwLogger.fine("Cancel button pressed");
                cancel();
            }
        });
        return b;
    }

    /**
     * Creates the JPanel object.
     *
     * @return the progress panel
     */
    protected JPanel createProgressPanel() {
        JPanel p = new JPanel(new BorderLayout());
        // Not opaque, so the panel pane's background shows through behind the progress display.
        p.setOpaque(false);

        mProgressDescription = new MultiLineLabel("");
        p.add(mProgressDescription, BorderLayout.NORTH);

        Box b = Box.createVerticalBox();
        b.setBorder(new EmptyBorder(10, 10, 10, 10));

        // The 100 px strut pushes the bar down into the panel. The details label is created here
        // but added after the bar so it appears below it.
        b.add(Box.createVerticalStrut(100));
        mProgressDetails = new MultiLineLabel("");

        mProgressBar = new JProgressBar(0, 100);
        b.add(mProgressBar);

        b.add(Box.createVerticalStrut(10));
        b.add(mProgressDetails);
        p.add(b, BorderLayout.CENTER);
        return p;
    }

    /**
     * Update progress.
     *
     * @param pDetails the details
     * @param pProgress the progress
     */
    @Override
    public void updateProgress(final String pDetails, final int pProgress) {
        // Updates sent before displayProgress are dropped. No shown code resets this flag once it
        // is set.
        if (mDisplayingProgress) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        mProgressDetails.setText(pDetails);
                        // A negative progress keeps the last value and switches the bar to
                        // indeterminate; a value from 0 to 100 makes it determinate again, since
                        // the bar's range is 0 to 100.
                        if (pProgress >= 0) {
                            mProgressBar.setValue(pProgress);
                        }
                        mProgressBar.setIndeterminate(pProgress < 0);
                    }
                });
            } catch (Exception e) {
                SwLogger.warning("exception while updating progress", e);
            }
        }
    }

    public void goTo(String pID) {
        if (pID != null) {
            // Clearing the initial state makes the target state count as initial when it is shown,
            // so Previous is disabled there.
            mInitialState = null;
            StateMachine.goTo(pID);
        }
    }

    /**
     * Gets the cancel handler.
     *
     * @return the cancel handler
     */
    public Runnable getCancelHandler() {
        return mCancelHandler;
    }

    /**
     * Sets the cancel handler.
     *
     * @param pCancelHandler the new cancel handler
     */
    public void setCancelHandler(Runnable pCancelHandler) {
        mCancelHandler = pCancelHandler;
    }

    /**
     * Cancel the installation. Runs the cancel handler, if any
     */
    protected void cancel() {
        // Answering No leaves the installation running untouched.
        if (JOptionPane.showConfirmDialog(this, "Are you sure you want to cancel ?", "Confirm",
                                          JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            InstallationLog.info("Operation cancelled by user");
            if (mCancelHandler != null) {
                try {
                    // Keep a return code of 1 if it has already been set
                    if (BootstrapUtilities.getReturnCode() != 1) {
                        BootstrapUtilities.setReturnCode(BootstrapUtilities.EXIT_CANCELED);
                    }
                    mCancelHandler.run();
                } catch (Exception e) {
                    InstallationLog.error("Exception while running the cancel handler");
                    InstallationLog.error(e);
                    // A failing cancel handler ends the process with code 2, as does cancelling
                    // with no handler set.
                    BootstrapUtilities.exit(2);
                }
            } else {
                BootstrapUtilities.exit(2);
            }
        }
    }

    /**
     * Window activated.
     *
     * @param e the e
     */
    public void windowActivated(WindowEvent e) {
    }

    /**
     * Window closed.
     *
     * @param e the e
     */
    public void windowClosed(WindowEvent e) {
    }

    /**
     * Window deactivated.
     *
     * @param e the e
     */
    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Window deiconified.
     *
     * @param e the e
     */
    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * Window iconified.
     *
     * @param e the e
     */
    public void windowIconified(WindowEvent e) {
    }

    /**
     * Window opened.
     *
     * @param e the e
     */
    public void windowOpened(WindowEvent e) {
    }

    /**
     * Window closing.
     *
     * @param e the e
     */
    public void windowClosing(WindowEvent e) {
        // Closing is ignored while Cancel is disabled, for example while input is blocked or in
        // the final state, so the window cannot be closed mid-task that way.
        if (mCancelButton.isEnabled()) {
            cancel();
        }
    }
}
