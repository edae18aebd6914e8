package com.renretec.linkserver.script;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;

/**
 * This interface represents an environment in which scripts are executed
 */
public interface ScriptExecutionEnvironment
{
  /**
   * Returns controller through which the script is executed
   */
  public CallerController getCallerController();
  
  /**
   * Returns context which this script is invoked on.
   */
  public Context getScriptContext();
}
