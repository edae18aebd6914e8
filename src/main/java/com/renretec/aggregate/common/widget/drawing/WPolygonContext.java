/*
 * Context of WPolygon that adds, after the stroke, a points property holding a list of
 * Point2D.Float values.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCPoint;

import java.awt.geom.Point2D;

public class WPolygonContext extends WDrawingContext<WPolygonContext, WPolygon> {

    public WPolygonContext(WPolygon component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        // The list format wraps FCPoint.FORMAT, one entry per normalized point of the polygon.
        addComponentPropertyDefinition(WPolygon.V_POINTS, Res.get().getString("chPoints"), createListFormat(FCPoint.FORMAT), Point2D.Float.class);
    }
}
