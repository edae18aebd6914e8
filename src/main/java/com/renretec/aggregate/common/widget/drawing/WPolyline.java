/*
 * Open line drawing built on WPolygon's normalized point list, adding optional arrowheads at the
 * start and end and three arrowhead sizes. Every setter stores the value and fires a property
 * change with the boxed old value, under the name from the matching V_ constant.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.Cres;

public class WPolyline extends WPolygon {

    public static final String V_OUTER_RADIUS = "outerRadius";
    public static final String V_INNER_RADIUS = "innerRadius";
    public static final String V_ANGLE = "angle";
    public static final String V_START_ARROW = "startArrow";
    public static final String V_END_ARROW = "endArrow";
    /**
     * Same string as WPolygon.V_POINTS, so events and variable names for the inherited list stay
     * the same.
     */
    public static final String V_POINTS = "points";

    /**
     * Arrowhead defaults are outer radius 10, inner radius 7 and angle 15; both arrowhead flags
     * start false as boolean fields.
     */
    private float outerRadius = 10;
    private float innerRadius = 7;
    private float angle = 15;
    private boolean startArrow;
    private boolean endArrow;

    public WPolyline(String name) {
        // Only a name can be given; there is no constructor taking a key or context type for
        // subclasses.
        super(name, "polyline", WPolylineContext.class, Cres.get().getString("wPolyline"), "gb_tool_line", "ls_widgets_vector_drawing");
    }

    public float getOuterRadius() {
        return outerRadius;
    }

    public void setOuterRadius(float outerRadius) {
        Object oldValue = this.outerRadius;
        this.outerRadius = outerRadius;
        firePropertyChange(V_OUTER_RADIUS, oldValue, outerRadius);
    }

    public float getInnerRadius() {
        return innerRadius;
    }

    public void setInnerRadius(float innerRadius) {
        Object oldValue = this.innerRadius;
        this.innerRadius = innerRadius;
        firePropertyChange(V_INNER_RADIUS, oldValue, innerRadius);
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        Object oldValue = this.angle;
        this.angle = angle;
        firePropertyChange(V_ANGLE, oldValue, angle);
    }

    public boolean isStartArrow() {
        return startArrow;
    }

    public void setStartArrow(boolean startArrow) {
        Object oldValue = this.startArrow;
        this.startArrow = startArrow;
        firePropertyChange(V_START_ARROW, oldValue, startArrow);
    }

    public boolean isEndArrow() {
        return endArrow;
    }

    public void setEndArrow(boolean endArrow) {
        Object oldValue = this.endArrow;
        this.endArrow = endArrow;
        firePropertyChange(V_END_ARROW, oldValue, endArrow);
    }
}
