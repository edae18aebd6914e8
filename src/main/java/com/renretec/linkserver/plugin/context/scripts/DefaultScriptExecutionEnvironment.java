/*
 * Carries the caller controller and the context handed to a compiled script. ScriptContext builds
 * one per run from the calling controller and itself, and the script reads both through the
 * getters.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

public class DefaultScriptExecutionEnvironment implements ScriptExecutionEnvironment
{

  private CallerController callerController;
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

  /**
   * The fields stay mutable after construction, and nothing here guards them against changes from
   * other threads.
   */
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
