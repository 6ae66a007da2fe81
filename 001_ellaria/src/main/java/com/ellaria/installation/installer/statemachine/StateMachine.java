package com.ellaria.installation.installer.statemachine;

import com.ellaria.installation.logging.SwLogger;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * This class is the core of the Installer behavior. It represents a list of
 * Runnable state that must be executed sequentially. When a state is not
 * Atomic, that means that this state is a container of sub-states, and so a
 * StateMachine must be run to process these sub-sates.<br>
 * <br>
 * Because a StateMachine can be forced to have a direct jump to a specified
 * state, some states contain conditional statements in their execution (a state
 * can have this condition returning false, in this case the state can be jumped
 * quickly over).<br>
 */
public class StateMachine extends Thread
  {
    // Lock used in case of data collecting by the panel
    protected static final Object msLock = new Object();

    // State machine currently running
    protected static StateMachine msCurrentMachine;
    public static StateMachine getCurrentMachine()
      {
        return msCurrentMachine;
      }

    // State
    protected String mName;
    protected boolean mCurrentStateOverridden;

    // States to manage
    protected List<RunnableState> mStates;
    protected int mCurrentState;
    protected StateMachine mParentMachine;
    protected boolean mRunning;
    protected static String goToID = null;

    // To handle the Timing of the atomic states
    protected TimingRunnable mTimingRunnable;


    /**
     * Constructs a state machine out of a list of RunnableState and a name. The
     * parent state machine is asked to go back when going back from the first state.
     */
    public StateMachine(String pName, StateMachine pParentMachine, List<RunnableState> pStates)
      {
        mName = pName;
        mStates = pStates;
        mCurrentState = 0;
        mRunning = true;
        mCurrentStateOverridden = false;
        mParentMachine = pParentMachine;
      }

    /**
     * Request the StateMachine to reprocess the previous state.
     */
    public void back()
      {
        SwLogger.finer("[[" + mName + "]] Entering back()");

        mCurrentStateOverridden = true;
        SwLogger.finer("[[" + mName + "]]  " + mName + ".mCurrentStateOverridden = true");

        SwLogger.finer("[[" + mName + "]]  " + mName + ".mCurrentState == " + mCurrentState + "["
                + ((mCurrentState < mStates.size()) ? (mStates.get(mCurrentState).getBaseItem().getId()) : "") + "]");

        // At the beginning of the list
        if (mCurrentState == 0)
          {
            SwLogger.finer("[[" + mName + "]]  " + mName + ".mParentMachine == "
                    + ((mParentMachine == null) ? "null" : mParentMachine.mName));
            // If there is a parent machine
            if (mParentMachine != null)
              {
                // Ask the caller to go back
                mRunning = false;
                SwLogger.finer("[[" + mName + "]]  " + mName + ".mRunning = false");
                mParentMachine.back();
              }
          } // else If there is at least 1 state before
        else
          {
            mCurrentState--;
            SwLogger.finer("[[" + mName + "]]  " + mName + ".mCurrentState = " + mCurrentState + "["
                         + mStates.get(mCurrentState).getBaseItem().getId() + "]");

            // If the new state is null, go back further
            if (mStates.get(mCurrentState) == null) {
                back();
            }
            // Else, if it is not atomic,
            else if (!mStates.get(mCurrentState).isAtomic())
              {
                // Cast and retrieve the sub-state machine of this state

                StateMachine sm = ((RunnableContainer)mStates.get(mCurrentState)).getStateMachine();
                // If the sub-state machine is null
                if (sm == null) {
                    back();
                } // else run the back() on that machine
                else {
                    sm.back();
                }
              }
            else
              {
                // If the new state can be run (displayed)
                if ((mStates.get(mCurrentState).isInteractive()) &&
                    (mStates.get(mCurrentState).shouldExecute()))
                
                  {
                    SwLogger.finer("[[" + mName + "]]  " + mName + ".mRunning = true");
                    mRunning = true;
                    SwLogger.fine("[[" + mName + "]]  Found new target state: " +
                            mStates.get(mCurrentState).getBaseItem().getId());
                  } // else forward back() to previous state
                else
                  {
                    back();
                  }
              }
          }
      }

    /**
     * Force the StateMachine to run the specified state
     */
    public static void goTo(String ID)
      {
        SwLogger.info("Goto state " + ID);

    	goToID = ID;
        // Warn every current machine to stop running
        StateMachine sm = msCurrentMachine;
        while (sm != null)
          {
            if (sm.mParentMachine != null) {
                sm.mRunning = false;
            }
            sm.mCurrentState = 0;
            sm.mCurrentStateOverridden = true;
            sm = sm.mParentMachine;
          }
      }

    /**
     * Returns the list of the states contained in this StateMachine
     */
    public List<RunnableState> getStates()
      {
        return mStates;
      }

    /**
     * Entry point of the Thread. Executes the states of this machine in order.
     * Interactive states are run on the EDT and the machine blocks until they
     * allow it to continue.
     * When a GOTO is pending, states are skipped until the target state is reached.
     * For atomic non-interactive states, a timer is started to show a progress bar
     * to the UI while the state is running.
     */
    public void run()
      {
        // Set the current machine
        msCurrentMachine = this;

        // Reset the current state to the beginning of the list if needed
        if (mCurrentState >= mStates.size()) {
            mCurrentState = 0;
        }

        mCurrentStateOverridden = false;
        mRunning = true;

        // Execute the states while it should
        SwLogger.fine("[[" + mName + "]]  " + mStates.size() + " runnable states to execute");
        if (mStates.size() == 0){
            return;
        }

        while (mRunning)
          {
            RunnableState state = mStates.get(mCurrentState);

            String stateID = state.getBaseItem().getId();

            // Debug (before newState by newState execution)
            SwLogger.fine("[[" + mName + "]]  Checking " + mCurrentState + "[" + stateID + "]");

            // While a GOTO is pending, only containers are entered until the target is found
            boolean shouldExecuteState = false;

            if (goToID != null){
            	if (goToID.equals(stateID)) {
            		goToID = null;
                	shouldExecuteState = state.shouldExecute();
                    // Debug
                    SwLogger.fine("[[" + mName + "]]  " +
                                  (shouldExecuteState ? "Running [" : "Skipping [") +
                                  stateID + "]");
            	} else {
            		shouldExecuteState = !state.isAtomic();
            	}
            } else {
            	shouldExecuteState = state.shouldExecute();
            	 // Debug
                SwLogger.fine("[[" + mName + "]]  " +
                              (shouldExecuteState ? "Running [" : "Skipping [") +
                              stateID + "]");
            }

            if (shouldExecuteState)
              {
                // Execute the state on its own thread if it is a Panel.
                if (state.isInteractive())
                  {
                    // Debug
                    SwLogger.fine("[[" + mName + "]]  ExecuteOnEDT [" + stateID + "]");

                    // Panel must be executed on the Event
                    // Dispatch Thread and this thread must
                    // be
                    // blocked until the Panel is not finished
                    executeOnEDT(state);

                    // Check if we should block until the
                    // mutex is unlocked
                    boolean canContinue = false;
                    do
                      {
                        // Debug
                        SwLogger.fine("[[" + mName + "]]  Waiting for user input  [" + stateID + "]");

                        // Block
                        block();

                        // Debug
                        SwLogger.fine("[[" + mName + "]]  Unblocked  [" + stateID + "]");

                        // Check the condition to continue or to unblock the machine
                        canContinue = (mCurrentStateOverridden) ? true : state.canContinue();
                      }
                    while (!canContinue);
                  }
                // Execute the state normally
                else
                  {
                    // If the state is NOT containing any sub-state, the operation takes some time,
                    // so the timer may pop-up the progress bar and progress text
                    if (state.isAtomic())
                      {
                        String title = null;

                        // Start the timer
                        startTimer(state);

                        // Erase the panel to prevent user to select or
                        // unselect something during the install
                        title = state.getTitle();
                        StateMachine sm = mParentMachine;
                        while (title == null && sm != null)
                          {
                            title = sm.mStates.get(sm.mCurrentState).getTitle();
                            sm = sm.mParentMachine;
                          }

                        SwLogger.fine("[[" + mName + "]]  Title for  [" + stateID + "] is [" + title + "]");
                        com.ellaria.installation.installer.runtime.Runtime.getRuntime().getWizard().clearPanel(title);
                      }

                    // Go executing the State
                    state.run();

                    // When the state is atomic
                    if (state.isAtomic())
                      {
                        // Stop the progress text panel
                    	com.ellaria.installation.installer.runtime.Runtime.getRuntime().getWizard().undisplayProgress();
                        // Stop the working timer
                        stopTimer();
                      }
                  }
              }

            if (mRunning)
              {

                // Debug
                SwLogger.fine("[[" + mName + "]]  mCurrentStateOverridden ==  " + mCurrentStateOverridden);

                // If the current state does not have been
                // explicitly changed, go next in the list.
                // Else reiterate on the same state
                if (mCurrentStateOverridden)
                  {
                    mCurrentStateOverridden = false;

                    // Debug
                    SwLogger.fine("[[" + mName + "]]  mCurrentStateOverridden = " + mCurrentStateOverridden);
                  }
                else
                  {
                    mCurrentState++;

                    mRunning = (mCurrentState != mStates.size()) ? true : false;
                    SwLogger.finer("[[" + mName + "]]  " + mName + ".mRunning = " + mRunning);
                    SwLogger.finer("[[" + mName + "]]  " + mName + ".mCurrentState = "
                            + mCurrentState + "["
                            + ((mCurrentState < mStates.size()) ? (mStates.get(mCurrentState).getBaseItem().getId()) : "") + "]");
                  }
              }
          }

        // Debug
        SwLogger.fine("[[" + mName + "]]  mCurrentStateOverridden ==  " + mCurrentStateOverridden);

        // Now this machine is over, go back to the parent one
        msCurrentMachine = mParentMachine;
      }

    /**
     * Initialize the Timer for the passed state, with expected duration
     * @param pState
     */
    protected void startTimer(RunnableState pState)
      {
        if (mTimingRunnable != null) {
            mTimingRunnable.stopTiming();
        }

        mTimingRunnable = new TimingRunnable(pState.getExpectedTimeToComplete());
        (new Thread(mTimingRunnable)).start();
      }

    /**
     * Stops the timer
     */
    protected void stopTimer()
      {
        mTimingRunnable.stopTiming();
      }

    /**
     * Execute the mentioned Runnable on the EDT
     */
    protected void executeOnEDT(RunnableState pState)
      {
        try
          {
            SwingUtilities.invokeAndWait(pState);
          }
        catch (Exception e)
          {
            SwLogger.severe("[[" + mName + "]]  Exception in executeOnEDT()", e);
          }
      }

    /**
     * Blocks the machine
     */
    public void block()
      {
        synchronized (msLock)
          {
            try
              {
                SwLogger.fine("[[" + mName + "]]  State machine thread blocking (" + msLock + ")");
                msLock.wait();
                SwLogger.fine("[[" + mName + "]]  State machine thread unblocked");
              }
            catch (Exception e)
              {
                SwLogger.severe("[[" + mName + "]]  Exception in block()", e);
              }
          }
      }

    /**
     * UnBlocks the machine
     */
    public void unblock()
      {

        SwLogger.fine("[[" + mName + "]]  State machine thread unblocking (" + msLock + ")");
        synchronized (msLock)
          {
            try
              {
                msLock.notify();
              }
            catch (Exception e)
              {
                SwLogger.severe("[[" + mName + "]]  Exception in unblock()", e);
              }
          }
      }

    public String getGoToId(){
    	return goToID;
    }

    /**
     * Timing runnable checking every 100 ms the task delay. If the delay > 1s,
     * or an expected duration is given, then display the progress panel
     */
    private class TimingRunnable implements Runnable
      {
        private boolean mStopping;

        private int mElapsed;

        private int mEstimatedDuration;

        /**
         * Constructs the timing runnable with the expected duration.
         */
        public TimingRunnable(int pEstimatedDuration)
          {
            mEstimatedDuration = pEstimatedDuration;
          }
        public void run()
          {
            mStopping = false;
            mElapsed = 0;
            while (!mStopping)
              {
                try
                  {
                    // If at least 1 sec elapsed unstopped, or there is an
                    // expected duration > 0, then turn the progress bar on
                    if ((mElapsed > 10) || (mEstimatedDuration > 0))
                      {
                        SwLogger.info("[[" + mName + "]]  " + "Action delayed more than 1 sec, start progress bar: " + mEstimatedDuration);
                        com.ellaria.installation.installer.runtime.Runtime.getRuntime().getWizard().displayProgress(mEstimatedDuration);
                        mStopping = true;
                      }
                    Thread.sleep(100);
                    mElapsed++;
                  }
                catch (Exception e)
                  {
                    mStopping = true;
                  }
              }
          }

        /**
         * Stops the timer
         */
        public void stopTiming()
          {
            mStopping = true;
          }
      }
  }
