package com.ellaria.installation.installer.statemachine;

import com.ellaria.installation.installer.model.project.BaseItem;

/**
 * Represents runnable items in a project.
 */
public interface RunnableState extends Runnable {
  /** Returns true if this state requires user intervention to go to next step. */
  public boolean isInteractive();

  public boolean canContinue();

  /** Returns the underlying BaseItem for this state. */
  public BaseItem getBaseItem();

  /** Returns true if this state is a single item rather than a container.
   * Indicates whether performance timing  should be implemented for this state.
   */
  public boolean isAtomic();

  public boolean shouldExecute();

  public String getTitle();

  public int getExpectedTimeToComplete();
}
