/*
 * Lets a running widget script reach the engine, the reference that caused the run, and components
 * or their contexts looked up by name.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

public interface WidgetScriptExecutionEnvironment {

  public WidgetEngine getEngine();

  public Reference getCause();

  public WComponent getComponent(String source);

  public WComponentContext getComponentContext(String name);
}
