/*
 * Context of WPolyline that drops the opaque and background variables and exposes the points list
 * plus five arrowhead properties. It extends WDrawingContext rather than WPolygonContext, so it
 * defines the points property itself. The arrowhead settings sit together in a separate arrows
 * group.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCPoint;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.geom.Point2D;

public class WPolylineContext extends WDrawingContext<WComponentContext, WPolyline> {

    /**
     * Group built from the default group and the localized arrows title; it is computed once when
     * the class loads.
     */
    public static final String GROUP_ARROWS = ContextUtils.createGroup(new String[]{"default", Res.get().getString("chArrows")});

    /**
     * Single-field formats named after each property: 'F' for the three float sizes and 'B' for
     * the two flags.
     */
    public static final TableFormat VFT_OUTER_RADIUS = new TableFormat(1, 1, FieldFormat.create(WPolyline.V_OUTER_RADIUS, 'F'));
    public static final TableFormat VFT_INNER_RADIUS = new TableFormat(1, 1, FieldFormat.create(WPolyline.V_INNER_RADIUS, 'F'));
    public static final TableFormat VFT_ANGLE = new TableFormat(1, 1, FieldFormat.create(WPolyline.V_ANGLE, 'F'));
    public static final TableFormat VFT_START_ARROW = new TableFormat(1, 1, FieldFormat.create(WPolyline.V_START_ARROW, 'B'));
    public static final TableFormat VFT_END_ARROW = new TableFormat(1, 1, FieldFormat.create(WPolyline.V_END_ARROW, 'B'));

    public WPolylineContext(WPolyline component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        // Removal comes after super, so the definitions added by the base chain are the ones taken
        // out.
        removeVariableDefinition("opaque");
        removeVariableDefinition("background");

        // Defined here with the same format as in WPolygonContext; points and stroke stay outside
        // the arrows group.
        addComponentPropertyDefinition(WPolyline.V_POINTS, Res.get().getString("chPoints"), createListFormat(FCPoint.FORMAT), Point2D.Float.class);
        addComponentPropertyDefinition(WPolyline.V_START_ARROW, Res.get().getString("chStartArrow"), VFT_START_ARROW).setGroup(
                GROUP_ARROWS);
        addComponentPropertyDefinition(WPolyline.V_END_ARROW, Res.get().getString("chEndArrow"), VFT_END_ARROW).setGroup(GROUP_ARROWS);
        addComponentPropertyDefinition(WPolyline.V_OUTER_RADIUS, Res.get().getString("chOuterRadius"), VFT_OUTER_RADIUS).setGroup(
                GROUP_ARROWS);
        addComponentPropertyDefinition(WPolyline.V_INNER_RADIUS, Res.get().getString("chInnerRadius"), VFT_INNER_RADIUS).setGroup(
                GROUP_ARROWS);
        addComponentPropertyDefinition(WPolyline.V_ANGLE, Res.get().getString("chAngle"), VFT_ANGLE).setGroup(GROUP_ARROWS);
    }
}
