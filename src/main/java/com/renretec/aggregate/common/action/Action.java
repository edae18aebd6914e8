/*
 * Contract for one execution of an action. init is called once. service is then called repeatedly,
 * each time with the answer to the previous command, until it returns null or isFinished is true.
 * destroy ends the run early.
 */
package com.renretec.aggregate.common.action;

/**
 * One run of an action. It is initialized once with its context and input, then stepped: each step
 * hands over the caller's answer to the previous command and returns the next command, or null
 * when the action has ended.
 */
public interface Action
{
  void init(ActionContext actionContext, ServerActionInput input, ActionExecutionMode mode);
  
  ActionCommand service(ActionResponse response);
  
  boolean isFinished();
  
  /**
   * Stops the action; a command waiting for an answer gets none.
   */
  void destroy();
}
