/*
 * Base of the drawing components. It hides them from the normal component group, makes each
 * subclass size itself from a polygon, and holds a stroke whose changes fire a property change
 * under V_STROKE.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;

import java.awt.BasicStroke;
import java.awt.Polygon;

/**
 * Base class for drawing widget components.
 */
public abstract class WDrawing extends WAbstractComponent {

    public static final String V_STROKE = "stroke";

    private BasicStroke stroke;

    public WDrawing(String name, String key, Class contextType, String description, String iconId, String helpId) {
        super(name, key, contextType, description, iconId, helpId);
        // The default stroke is 1 wide with butt caps and miter joins; going through the setter
        // fires an event with a null old value during construction.
        setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
    }

    public abstract void buildFromPolygon(Polygon polygon);

    @Override
    public WidgetComponentFactory.ComponentGroup getComponentGroup() {
        return WidgetComponentFactory.ComponentGroup.HIDDEN;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public void setStroke(BasicStroke stroke) {
        Object oldValue = this.stroke;
        this.stroke = stroke;
        firePropertyChange(V_STROKE, oldValue, stroke);
    }
}
