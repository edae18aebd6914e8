package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.Cres;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * A polygon subclass with optional arrowheads at either end, sized by outer radius, inner radius
 * and angle.
 */
public class WPolyline extends WPolygon {

    public static final String V_OUTER_RADIUS = "outerRadius";
    public static final String V_INNER_RADIUS = "innerRadius";
    public static final String V_ANGLE = "angle";
    public static final String V_START_ARROW = "startArrow";
    public static final String V_END_ARROW = "endArrow";
    /**
     * Same name as WPolygon.V_POINTS, so both refer to one property.
     */
    public static final String V_POINTS = "points";

    /**
     * Defaults are outer 10, inner 7 and angle 15, with both arrows off.
     */
    private float outerRadius = 10;
    private float innerRadius = 7;
    private float angle = 15;
    private boolean startArrow;
    private boolean endArrow;

    public WPolyline(String name) {
        super(name, "polyline", WPolylineContext.class, Cres.get().getString("wPolyline"), "gb_tool_line", "ls_widgets_vector_drawing");
    }

    /**
     * Same normalization as WPolygon; e.g. x 15 in a box 30 wide becomes 0.5.
     */
    public void buildFromPolygon(Polygon polygon) {
        Rectangle bounds = polygon.getBounds();
        //bounds are calculated as max..min or, as result, isn't enough to cover the outline
        if (bounds.width == 0) {
            polygon.xpoints[polygon.npoints - 1]++;
        }
        if (bounds.height == 0) {
            polygon.ypoints[polygon.npoints - 1]++;
        }
        for (int i = 0; i < polygon.npoints; i++) {
            //normalizing coordinates: dividing by bound.width (but 1 if width is zero)
            points.add(new Point2D.Float((float)(polygon.xpoints[i] - bounds.x) / (bounds.width == 0 ? 1 : bounds.width), (float)(polygon.ypoints[i] - bounds.y)
                    / (bounds.height == 0 ? 1 : bounds.height)));
        }
        setWidth(bounds.width);
        setHeight(bounds.height);
    }

    public float getOuterRadius() {
        return outerRadius;
    }

    /**
     * Each setter fires with the boxed old and new values, so listeners receive Float or Boolean
     * objects.
     */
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
