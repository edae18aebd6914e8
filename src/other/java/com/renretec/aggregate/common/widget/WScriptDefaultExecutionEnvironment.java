/*
 * Script execution environment holding a widget engine and the Reference that caused the run; both
 * can be replaced through setters. Name lookups go through the engine: getComponent searches the
 * engine's widget with WidgetComponentUtils, while getComponentContext asks the engine's viewer.
 * Both lookups dereference the engine, so it must be set before they are called.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

public class WScriptDefaultExecutionEnvironment implements WidgetScriptExecutionEnvironment
{

  private WidgetEngine engine;
  private Reference cause;
  
  public WScriptDefaultExecutionEnvironment(WidgetEngine engine, Reference cause)
  {
    this.engine = engine;
    this.cause = cause;
  }

  @Override
  public WidgetEngine getEngine()
  {
    return engine;
  }
  
  public void setEngine(WidgetEngine engine)
  {
    this.engine = engine;
  }
  
  @Override
  public Reference getCause()
  {
    return cause;
  }
  
  public void setCause(Reference cause)
  {
    this.cause = cause;
  }

  @Override
  public WComponent getComponent(String componentName)
  {
    // The engine is read on each call, so after setEngine, later lookups search the new engine's
    // widget.
    return WidgetComponentUtils.getComponentByName(engine.getWidget(), componentName);
  }

  @Override
  public WComponentContext getComponentContext(String componentName)
  {
    return engine.getViewer().getComponentContextByName(componentName);
  }

}
