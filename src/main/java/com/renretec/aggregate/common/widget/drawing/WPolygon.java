package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.widget.Res;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class WPolygon extends WDrawing {

    public static final String V_POINTS = "points";

    /**
     * Stored as fractions of the component's width and height, not pixels.
     */
    protected List<Point2D.Float> points = new ArrayList<Point2D.Float>();

    public WPolygon(String name) {
        super(name, "polygon", WPolygonContext.class, Res.get().getString("chPolygon"), "gb_tool_polygon", "ls_widgets_vector_drawing");
    }

    public WPolygon(String name, String key, Class contextType, String description, String iconId, String helpId) {
        super(name, key, contextType, description, iconId, helpId);
    }

    //names below are still x-points, y-points, but represent arbitrary points = (x, y)
    public void buildFromPolygon(Polygon polygon) {
        Rectangle bounds = polygon.getBounds();
        //bounds are calculated as max..min or, as result, isn't enough to cover the outline
        if (bounds.width == 0) {
            polygon.xpoints[polygon.npoints - 1]++;
        }
        if (bounds.height == 0) {
            polygon.ypoints[polygon.npoints - 1]++;
        }
        // Coordinates are shifted by the box origin and divided by the box size; e.g. x 15 in a
        // box 30 wide starting at x 0 becomes 0.5, and a box starting at x 30 gives values from 0 to 1.
        for (int i = 0; i < polygon.npoints; i++) {
            //normalizing coordinates: dividing by bound.width (but 1 if width is zero)
            points.add(new Point2D.Float((float)(polygon.xpoints[i] - bounds.x) / (bounds.width == 0 ? 1 : bounds.width), (float)(polygon.ypoints[i] - bounds.y)
                    / (bounds.height == 0 ? 1 : bounds.height)));
        }
        setWidth(bounds.width);
        setHeight(bounds.height);
    }

    public List<Point2D.Float> getPoints() {
        return points;
    }

    /**
     * Replaces the whole list and fires with the old and new list objects.
     */
    public void setPoints(List<Point2D.Float> points) {
        Object oldValue = this.points;
        this.points = points;
        firePropertyChange(V_POINTS, oldValue, points);
    }
}
