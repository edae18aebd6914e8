/*
 * Base of a simple state machine. Subclasses override nextState to map an event number to another
 * State, and enter/exit for side effects. Callers keep the returned object as the current state.
 */
package com.renretec.aggregate.client.util;

/**
 * State of a component's state machine. An event leads to the next state; on a change the old
 * state is exited and the new one entered.
 */
public class State
{
  /**
   * The state an event leads to; this state by default.
   */
  public State nextState(int event)
  {
    return this;
  }
  
  public void enter()
  {
  }
  
  public void exit()
  {
  }
  
  /**
   * Moves to the state the event leads to and returns it.
   */
  public State processEvent(int event)
  {
    State next = nextState(event);
    
    // A null result, or this same state, means no transition: neither exit nor enter runs and the
    // current state is returned. A subclass may therefore return null for events it ignores.
    if (next != null && next != this)
    {
      exit();
      next.enter();
      return next;
    }
    
    return this;
  }
}
