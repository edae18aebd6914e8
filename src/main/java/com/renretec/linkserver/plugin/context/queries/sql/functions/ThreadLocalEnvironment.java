/*
 * Holds a ContextManager and a CallerController together in final fields. EvaluationFunctions
 * reads both from SQLSubsystem.getEnvironment() to build evaluators, and the constructor takes
 * either one without a null check.
 */
package com.renretec.linkserver.plugin.context.queries.sql.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;

public class ThreadLocalEnvironment
{
  private final ContextManager contextManager;
  private final CallerController callerController;

  public ThreadLocalEnvironment(ContextManager contextManager, CallerController callerController)
  {
    this.contextManager = contextManager;
    this.callerController = callerController;
  }

  public ContextManager getContextManager()
  {
    return contextManager;
  }

  public CallerController getCallerController()
  {
    return callerController;
  }
}
