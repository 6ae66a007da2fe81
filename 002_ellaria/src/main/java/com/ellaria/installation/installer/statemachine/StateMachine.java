/*
 * Runs a list of states in order on its own thread, descending into child machines through
 * container states and handing control back up when a child finishes or is told to step back.
 * Interactive states run on the Swing event thread while this thread waits on the shared static
 * lock until some caller invokes unblock. Atomic background states get a timer thread that shows a
 * progress display if they run long. back() and the static goTo() redirect the loop by changing
 * indexes and setting the override flag. The static current-machine pointer and pending goTo id
 * are shared by every machine in the chain.
 */
package com.ellaria.installation.installer.statemachine;

import com.ellaria.installation.installer.runtime.Runtime;
import com.ellaria.installation.logging.SwLogger;

import java.util.List;

import javax.swing.SwingUtilities;

public class StateMachine extends Thread {
  /** Class level object to handle the blocking of the currently executing
   * thread, and subsequent unblocking. */
  protected static final Object msLock = new Object();
  
  /** Class level state machine instance, the currently running one */
  protected static StateMachine msCurrentMachine;
  
  /** Indicates to which state to goto, loop through each state from the first
   * state until the given ID is found or the end of the list is reached. */
  protected static String goToID = null;
  
  public static StateMachine getCurrentMachine() {
    return msCurrentMachine;
  }
  
  /**
   * Machine that owns the container state this one runs under; null for the top-level machine,
   * which is why back() at its first state stays put.
   */
  protected StateMachine mParentMachine;
  protected List<RunnableState> mStates;
  /**
   * Index into mStates of the state being run; back() and goTo() rewrite it from outside the loop.
   */
  protected int mCurrentState;
  /**
   * Set by back() and goTo() so the run loop neither advances past the index they chose nor keeps
   * waiting on an interactive state.
   */
  protected boolean mCurrentStateOverridden;
  protected TimingRunnable mTimingRunnable;
  
  protected String mName;
  /**
   * Loop condition for run(); it is cleared when the index reaches the end of the list, or by
   * back() and goTo() in a child machine so that control returns to the parent.
   */
  protected boolean mRunning;

  public StateMachine(String pName, StateMachine pParentMachine, List<RunnableState> pStates) {
    mName = pName;
    mStates = pStates;
    mCurrentState = 0;
    mRunning = true;
    mCurrentStateOverridden = false;
    mParentMachine = pParentMachine;
  }
  
  /**
   * Moves to the nearest earlier state that can take the user's focus, passing over null entries,
   * non-interactive states and states whose shouldExecute() is false. It recurses once per state
   * passed over. A container state hands the step back to its child machine. At the first state it
   * stops this machine and asks the parent to step back; with no parent the index stays 0, so
   * run() repeats the first state.
   */
  public void back() {
    SwLogger.finer("[[" + mName + "]] Entering back()");
    mCurrentStateOverridden = true;
    
    SwLogger.finer("[[" + mName + "]]  " + mName + ".mCurrentStateOverridden = true");
    SwLogger.finer("[[" + mName + "]]  " + mName + ".mCurrentState == " 
                   + mCurrentState + "[" + (mCurrentState < mStates.size() ? mStates.get(mCurrentState).getBaseItem().getId() : "") + "]");
    
    if (mCurrentState == 0) {
      SwLogger.finer("[[" + mName + "]]  " + mName + ".mParentMachine == " + 
                     (mParentMachine == null ? "null" : mParentMachine.mName));
      
      if (mParentMachine != null) {
        mRunning = false;
        SwLogger.finer("[[" + mName + "]]  " + mName + ".mRunning = false");
        mParentMachine.back();
      }
    }
    else {
      mCurrentState--;
      SwLogger.finer("[[" + mName + "]]  " + mName + ".mCurrentState = " + mCurrentState + "["
                         + mStates.get(mCurrentState).getBaseItem().getId() + "]");

      if (mStates.get(mCurrentState) == null)
        back();
      else
        if (!mStates.get(mCurrentState).isAtomic()) {
          StateMachine sm = ((RunnableContainer)mStates.get(mCurrentState)).
                                                         getStateMachine();
          if (sm == null)
            back();
          else
            sm.back();
        }
        else
          if (!mStates.get(mCurrentState).isInteractive() ||
              !mStates.get(mCurrentState).shouldExecute()) {
            back();
          }
          else {
            SwLogger.finer("[[" + mName + "]]  " + mName + ".mRunning = true");
            // Re-arms the loop in case an earlier call stopped this machine.
            mRunning = true;
            SwLogger.fine("[[" + mName + "]]  " + 
                "Found new target state: " + 
                mStates.get(mCurrentState).getBaseItem().getId());
          }
    }
  }
  
  /**
   * Method that will goto and execute the state if indicated by the given id.
   */
  public static void goTo(String ID) {
    // Resets every machine from the current one up to the top to index 0 and marks it overridden.
    // Child machines are stopped so control unwinds to the top, which rescans from its first state
    // while run() looks for the stored id.
    SwLogger.info("Goto state " + ID);
    goToID = ID;
    StateMachine sm = msCurrentMachine;
    while (sm != null) {
      if (sm.mParentMachine != null)
        sm.mRunning = false;
      
      sm.mCurrentState = 0;
      sm.mCurrentStateOverridden = true;
      sm = sm.mParentMachine;
    }
  }
  
  public List<RunnableState> getStates() {
    return mStates;
  }
  
  public void run() {
    msCurrentMachine = this;
    // A machine that finished its list earlier starts again from the beginning when rerun.
    if (mCurrentState >= mStates.size())
      mCurrentState = 0;

    mCurrentStateOverridden = false;
    mRunning = true;
    SwLogger.fine("[[" + mName + "]]  " + "" + mStates.size() + " runnable states to execute");
    
    if (mStates.size() == 0)
      return;
    
    while (mRunning) {
      RunnableState state = mStates.get(mCurrentState);
      String stateID = state.getBaseItem().getId();
      SwLogger.fine("[[" + mName + "]]  " + "Checking " + mCurrentState + "[" + stateID + "]");
      
      boolean shouldExecute;
      // While a goTo target is pending, only container states are entered so their child machines
      // can search for it. Atomic states are skipped until the id matches, and then the target
      // goes back to its own shouldExecute().
      if (goToID != null) {
        if (goToID.equals(stateID)) {
          goToID = null;
          shouldExecute = state.shouldExecute();
          SwLogger.fine("[[" + mName + "]]  " + 
              (shouldExecute ? "Running [" : "Skipping [") + stateID + "]");
        }
        else
          shouldExecute = !state.isAtomic();
      }
      else {
        shouldExecute = state.shouldExecute();
        SwLogger.fine("[[" + mName + "]]  " + 
            (shouldExecute ? "Running [" : "Skipping [") + stateID + "]");
      }
      
      if (shouldExecute) {
        if (state.isInteractive()) {
          SwLogger.fine("[[" + mName + "]]  " + "ExecuteOnEDT [" + stateID + "]");
          // invokeAndWait returns once the state has run on the event thread. This thread then
          // sleeps on the shared lock, and it waits again after each wake-up until the state
          // allows continuing or back()/goTo() has redirected the machine.
          executeOnEDT(state);
          do {
            SwLogger.fine("[[" + mName + "]]  " + "Waiting for user input  [" + stateID + "]");
            block();
            SwLogger.fine("[[" + mName + "]]  " + "Unblocked  [" + stateID + "]");
          } while (!mCurrentStateOverridden && !state.canContinue());
        } else {
          if (state.isAtomic()) {
            // The timer starts before the state runs, so a progress display appears only if the
            // work lasts long.
            startTimer(state);
          
            String title = state.getTitle();
            StateMachine sm = mParentMachine;
            // A state with no title borrows the title of the state each ancestor is currently on,
            // nearest ancestor first.
            while (title == null && sm != null) {
              title = sm.mStates.get(sm.mCurrentState).getTitle();
              sm = sm.mParentMachine;
            }
          
            SwLogger.fine("[[" + mName + "]]  " + "Title for  [" + stateID + "] is [" + title + "]");
          
            Runtime.getRuntime().getWizard().clearPanel(title);
          }
          
          state.run();
          
          if (state.isAtomic()) {
            Runtime.getRuntime().getWizard().undisplayProgress();
            stopTimer();
          }
        }
      }
      
      if (mRunning) {
        SwLogger.fine("[[" + mName + "]]  " + 
                      "mCurrentStateOverridden ==  " + mCurrentStateOverridden);
        // An overridden index was already placed by back() or goTo(), so it is kept. Otherwise the
        // index advances, and with 3 states the step after index 2 gives 3, which ends the loop.
        if (mCurrentStateOverridden) {
          mCurrentStateOverridden = false;
          SwLogger.fine("[[" + mName + "]]  " + "mCurrentStateOverridden = false");
        }
        else {
          mCurrentState++;
          mRunning = mCurrentState != mStates.size();
          SwLogger.finer("[[" + mName + "]]  " + mName + ".mRunning = " + mRunning);
          SwLogger.finer("[[" + mName + "]]  " + mName + ".mCurrentState = " + mCurrentState
                             + "[" + 
                    (mCurrentState < mStates.size() ? mStates.get(mCurrentState).getBaseItem().getId() : "")
                    + "]");
        }
      }
    }

    SwLogger.fine("[[" + mName + "]]  " + 
             "mCurrentStateOverridden ==  " + mCurrentStateOverridden);
    // Hands the current-machine role back to the parent once this list is finished or stopped.
    msCurrentMachine = mParentMachine;
  }
  
  protected void startTimer(RunnableState pState) {
    // Stops any earlier timer so that two timers never drive the progress display at once.
    if (mTimingRunnable != null)
      mTimingRunnable.stopTiming();

    mTimingRunnable = new TimingRunnable(pState.getExpectedTimeToComplete());
    new Thread(mTimingRunnable).start();
  }
  
  /**
   * Only called after startTimer() in run(), so a timer exists at that point.
   */
  protected void stopTimer() {
    mTimingRunnable.stopTiming();
  }
  
  protected void executeOnEDT(RunnableState pState) {
    try {
      // Failures are logged and swallowed, and the caller still goes on to block for user input.
      SwingUtilities.invokeAndWait(pState);
    }
    catch (Exception e) {
      SwLogger.severe("[[" + mName + "]]  " + "Exception in executeOnEDT()", e);
    }
  }
  
  /**
   * Waits on the class-wide lock, so a call to unblock() on any machine can wake this thread.
   */
  public void block() {
    synchronized (msLock) {
      try {
        SwLogger.fine("[[" + mName + "]]  " + "State machine thread blocking (" + msLock + ")");
        msLock.wait();
        SwLogger.fine("[[" + mName + "]]  " + "State machine thread unblocked");
      }
      catch (Exception e) {
        SwLogger.severe("[[" + mName + "]]  " + "Exception in block()", e);
      }
    }
  }
  
  public void unblock() {
    SwLogger.fine("[[" + mName + "]]  " + "State machine thread unblocking (" + msLock + ")");
    
    synchronized (msLock) {
      try {
        // notify() wakes a single thread waiting in block(); nothing is recorded if none is
        // waiting.
        msLock.notify();
      }
      catch (Exception e) {
        SwLogger.severe("[[" + mName + "]]  " + "Exception in unblock()", e);
      }
    }
  }

  public String getGoToId() {
    // Returns the static target shared by all machines, not a per-instance value.
    return goToID;
  }

  /**
   * Polls in 100 ms ticks and shows the progress display at most once, then stops. With a positive
   * estimate it shows on the first pass. With an estimate of 0 it shows once the tick count passes
   * 10, after about 1.1 s.
   */
  private class TimingRunnable implements Runnable {
    private boolean mStopping;
    private int mElapsed;
    private int mEstimatedDuration;
    
    public TimingRunnable(int pEstimatedDuration) {
      mEstimatedDuration = pEstimatedDuration;
    }
    
    public void run() {
      mStopping = false;
      mElapsed = 0;
      while (!mStopping) {
        try {
          if (mElapsed > 10 || mEstimatedDuration > 0) {
            SwLogger.info("[[" + mName + "]]  " + "Action delayed more than 1 sec, start progress bar: " + mEstimatedDuration);
            Runtime.getRuntime().getWizard().displayProgress(mEstimatedDuration);
            mStopping = true;
          }
          Thread.sleep(100);
          mElapsed++;
        }
        catch (Exception e) {
          // An interrupted sleep or a failed display ends the timer.
          mStopping = true;
        }
      }
    }
    
    public void stopTiming() {
      mStopping = true;
    }
    
  }
}
