/*
 * Gives the code serving a session its ActionManager and a cleanup hook; CallerController exposes
 * it through getCallerData, typed by its own parameter.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.action.ActionManager;

/**
 * Per-session data a caller controller carries for the code that serves it, including the actions
 * the session runs.
 */
public interface CallerData
{
  ActionManager getActionManager();
  
  /**
   * Drops what the session kept (its session variables and open views); called on logout.
   */
  void cleanup();
}
