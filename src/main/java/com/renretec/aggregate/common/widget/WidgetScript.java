/*
 * Runs a widget script in an execution environment with variable arguments.
 */
package com.renretec.aggregate.common.widget;

public interface WidgetScript {

  public Object execute(WidgetScriptExecutionEnvironment env, Object... arguments);
}
