/*
 * Defines a pluggable handler for action commands: the execution manager asks canExecute() first,
 * then calls execute() on that same instance, and may call cancel() from another thread.
 */
package com.renretec.aggregate.common.action.execution;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;

/**
 * Carries out the commands of one kind that actions send (shows the data, asks the question, ...)
 * and gives the answer.
 */
public interface CommandExecutor
{
  boolean canExecute(ActionCommand command);
  
  ActionResponse execute(ActionCommand command);
  
  /**
   * Stops a command being carried out, e.g. when the session ends.
   */
  void cancel();
}
