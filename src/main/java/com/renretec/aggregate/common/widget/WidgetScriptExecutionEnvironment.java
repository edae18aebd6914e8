/*
 * Defines what a widget script can reach while it runs: the engine, the reference that triggered
 * the run, and components and their contexts looked up by name.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

public interface WidgetScriptExecutionEnvironment
{

    WidgetEngine getEngine();

    Reference getCause();

    WComponent getComponent(String componentName);

    WComponentContext getComponentContext(String componentName);

}
