/*
 * Oval drawing component, also the base of WArrow and WRectangle, sized from the bounding box of a
 * given polygon.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.widget.Res;

import java.awt.Polygon;
import java.awt.Rectangle;

public class WEllipse extends WDrawing {

    public WEllipse(String name) {
        super(name, "ellipse", WEllipseContext.class, Res.get().getString("chEllipse"), "gb_tool_ellipse", "ls_widgets_vector_drawing");
    }

    public WEllipse(String name, String key, Class contextType, String description, String iconId, String helpId) {
        super(name, key, contextType, description, iconId, helpId);
    }

    @Override
    public void buildFromPolygon(Polygon polygon) {
        // Only width and height are taken from the bounds; the box's x and y are not applied here.
        Rectangle bounds = polygon.getBounds();
        setWidth(bounds.width);
        setHeight(bounds.height);
    }
}
