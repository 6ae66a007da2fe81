package com.ellaria.installation.installer.statemachine;

import java.util.List;

/**
 * Interface implemented by all containers, i.e. classes that contain
 * other runnable items.
 */
public interface RunnableContainer extends RunnableState {
  /**
   * Method that returns a container's internal list of runnable items
   */
  public List<RunnableState> getRunnableStates();

  /**
   * Method that returns a container's internal StateMachine
   */
  public StateMachine getStateMachine();
}
