package com.ellaria.installation.installer.adapters;

import com.ellaria.installation.base.DataRegistry;
import com.ellaria.installation.base.DataRegistryFactory;
import com.ellaria.installation.installer.model.project.AbstractCondition;
import com.ellaria.installation.installer.model.project.BaseItem;
import com.ellaria.installation.installer.model.project.Property;
import com.ellaria.installation.installer.model.project.Sequence;
import com.ellaria.installation.installer.model.project.SequencedItem;
import com.ellaria.installation.installer.statemachine.RunnableContainer;
import com.ellaria.installation.installer.statemachine.RunnableState;
import com.ellaria.installation.installer.statemachine.StateMachine;
import com.ellaria.installation.logging.SwLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An adapter executing a sequence item.
 */
public class SequenceAdapter implements RunnableContainer {
  
  /**
   * The sequence to be executed by the adapter.
   */
  protected Sequence mSequence;
  
  /**
   * The translations of the actions included in the sequence.
   */
  protected List<RunnableState> mRunnableStates;

  /** The state machine executing the threads prepared by the adapter. */
  protected StateMachine mStateMachine;
  
  /** The registry where installer variables and application messages are stored. */
  protected DataRegistry mRegistry;
  
  /** The conditions for entry into the sequence. */
  protected AbstractCondition mConditions;
  
  /**
   * Creates the adapter bound to a sequence.
   * @param pSequence the sequence this adapter is generated for.
   */
  public SequenceAdapter(final Sequence pSequence) {
    try {
      mSequence = pSequence;
      mRegistry = DataRegistryFactory.getDataRegistry();
      SwLogger.fine("Creating states for " + pSequence.getId());
      List<SequencedItem> items = pSequence.getSequencedItems();
      AbstractCondition perElemCond = null;
      // The per-element condition applies only when both the wrapper and its abstract condition
      // are non-null. Otherwise the sequence's own item list is used as it is.
      if(pSequence.getPerElementCondition() != null)
        perElemCond = pSequence.getPerElementCondition().getAbstractCondition();
      if(perElemCond != null) {
        // Each item is copied before the per-element condition is added, so the condition goes on
        // the copies and the items held by the sequence are left unchanged.
        items = new ArrayList<SequencedItem>(items.size());
        for(SequencedItem si : pSequence.getSequencedItems()) {
          SequencedItem newItem = (SequencedItem) AdapterUtilities.serialisedCopy(si);
          AdapterUtilities.addCondition(newItem, perElemCond);
          items.add(newItem);
        }
      }
      mRunnableStates = AdapterFactory.getInstance().createRunnableStates(items);
      SwLogger.fine(mRunnableStates.size() + " states created");
      mConditions = AdapterUtilities.getEntryCondition(mSequence);
    } catch(final Exception e) {
      SwLogger.warning("Failed to instantiate sequence " + pSequence.getId() 
          + ". The action will not be executed. Set Java log level to FINE to see the exception.");
      SwLogger.fine("Exception caught:", e);
      // States built before the failure are kept. Otherwise an empty list stands in, so run and
      // getRunnableStates never see null. mConditions may still be null if the failure came
      // earlier.
      if(mRunnableStates == null)
        mRunnableStates = new ArrayList<RunnableState>();
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // A sequence without an id falls back to the default Object text.
    return mSequence.getId() != null ? mSequence.getId() : super.toString();
  }

  /**
   * {@inheritDoc}
   */
  public boolean canContinue() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public boolean shouldExecute() {
    // Any failure while evaluating counts as "do not execute", so a broken condition skips the
    // sequence instead of stopping the caller.
    try {
      return AdapterUtilities.evaluate(mConditions);
    } catch(final Exception e) {
      SwLogger.warning("Failed to evaluate conditions for " + mSequence.getId());
      SwLogger.fine("Exception caught:", e);
      return false;
    }
  }

  /**
   * {@inheritDoc} If a state machine has already been instantiated, re-uses it, otherwise instantiates it.
   */
  public void run() {
    try {
      // The machine is built on the first run only and reused after that. Its parent is whatever
      // getCurrentMachine returns at that first call.
      if(mStateMachine == null)  
        mStateMachine = new StateMachine(mSequence.getId(), 
            StateMachine.getCurrentMachine(), mRunnableStates);
      mStateMachine.run();
    } catch(final Exception e) {
      SwLogger.warning("Failed to execute sequence " + mSequence.getId());
      SwLogger.fine("Exception caught:", e);
    }
  }

  /**
   * {@inheritDoc} This returns the sequence this adapter covers.
   */
  public BaseItem getBaseItem() {
    return mSequence;
  }

  /**
   * {@inheritDoc} Always returns <code>false</code>.
   */
  public boolean isAtomic() {
    return false;
  }

  /**
   * {@inheritDoc} Always returns -1.
   */
  public int getExpectedTimeToComplete() {
    return -1;
  }

  /**
   * {@inheritDoc}
   */
  public String getTitle() {
    // The first property named "title" wins. Its value is resolved as an application message, and
    // null is returned when no such property exists.
    for(final Property p : mSequence.getProperties()) {
      if(p.getName().equals("title"))
        return mRegistry.resolveApplicationMessage(p.getValue());
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * @return the list of direct sub-states.
   */
  public List<RunnableState> getRunnableStates() {
    return mRunnableStates;
  }

  /**
   * {@inheritDoc} Always returns <code>false</code>.
   */
  public boolean cancel(final boolean mayInterruptIfRunning) {
    return false;
  }

  /**
   * {@inheritDoc} Always returns <code>null</code>.
   */
  public Object get() throws InterruptedException, ExecutionException {
    return null;
  }

  /**
   * {@inheritDoc} Always returns <code>null</code>.
   */
  public Object get(final long timeout, final TimeUnit unit) throws InterruptedException,
      ExecutionException, TimeoutException {
    return null;
  }

  /**
   * {@inheritDoc} Always returns <code>false</code>.
   */
  public boolean isCancelled() {
    return false;
  }

  /**
   * {@inheritDoc} Always returns <code>false</code>.
   */
  public boolean isDone() {
    return false;
  }

  /**
   * {@inheritDoc} Always returns <code>false</code>.
   */
  public boolean isInteractive() {
    return false;
  }

  /**
   * {@inheritDoc}
   * @return the state machine executing this thread, <code>null</code> if the sequence hasn't been run yet.
   */
  public StateMachine getStateMachine() {
    return mStateMachine;
  }
}
