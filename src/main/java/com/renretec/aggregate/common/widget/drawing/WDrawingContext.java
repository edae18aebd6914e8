/*
 * Base context of drawing components, adding the stroke property on top of the base component
 * variables.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

public abstract class WDrawingContext<C extends WComponentContext, T extends WDrawing> extends WAbstractContext<C, T> {

    public WDrawingContext(T component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        // Subclasses call super first, so stroke is defined before their own properties, which are
        // added after it.
        addComponentPropertyDefinition(WDrawing.V_STROKE,
                Res.get().getString("chStroke"),
                FCStroke.FORMAT);
    }
}
