/*
 * Holds the caller and context given to a running script, as plain fields that can be replaced
 * through setters.
 */
package com.renretec.linkserver.script;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;

public class DefaultScriptExecutionEnvironment implements ScriptExecutionEnvironment
{
  /**
   * The caller the script runs on behalf of, for permission checks.
   */
  private CallerController callerController;
  /**
   * The context that owns the running script.
   */
  private Context scriptContext;
  
  public DefaultScriptExecutionEnvironment(CallerController callerController, Context scriptContext)
  {
    this.callerController = callerController;
    this.scriptContext = scriptContext;
  }

  @Override
  public CallerController getCallerController()
  {
    return callerController;
  }
  
  public void setCallerController(CallerController callerController)
  {
    this.callerController = callerController;
  }

  @Override
  public Context getScriptContext()
  {
    return scriptContext;
  }
  
  public void setScriptContext(Context scriptContext)
  {
    this.scriptContext = scriptContext;
  }
  
  
}
