/*
 * Gives widget scripts the running widget engine, the reference that caused the run, and lookup of
 * components and their contexts by name. Lookups use whichever engine is set at call time, so
 * setEngine changes later results.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.component.WComponent;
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
        // Searches the engine's current widget on each call, so components present at call time
        // are found even if added after construction.
        return WidgetUtils.getComponentByName(engine.getWidget(), componentName);
    }

    @Override
    public WComponentContext getComponentContext(String componentName)
    {
        return engine.getViewer().getComponentContextByName(componentName);
    }
}
