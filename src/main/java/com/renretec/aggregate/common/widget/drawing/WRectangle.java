/*
 * Rectangle drawing component sized from a polygon's bounds through WEllipse, adding arc width and
 * arc height.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.widget.Res;

public class WRectangle extends WEllipse {

    public static final String V_ARC_WIDTH = "arcWidth";
    public static final String V_ARC_HEIGHT = "arcHeight";

    /**
     * Both arcs start at 0; each setter fires a property change under V_ARC_WIDTH or V_ARC_HEIGHT
     * with the boxed old value.
     */
    private float arcWidth;
    private float arcHeight;

    public WRectangle(String name) {
        super(name, "rectangle", WRectangleContext.class, Res.get().getString("chRoundedRectangle"), "gb_tool_rectangle", "ls_widgets_vector_drawing");
    }

    public float getArcWidth() {
        return arcWidth;
    }

    public void setArcWidth(float arcWidth) {
        Object oldValue = this.arcWidth;
        this.arcWidth = arcWidth;
        firePropertyChange(V_ARC_WIDTH, oldValue, arcWidth);
    }

    public float getArcHeight() {
        return arcHeight;
    }

    public void setArcHeight(float arcHeight) {
        Object oldValue = this.arcHeight;
        this.arcHeight = arcHeight;
        firePropertyChange(V_ARC_HEIGHT, oldValue, arcHeight);
    }

}
