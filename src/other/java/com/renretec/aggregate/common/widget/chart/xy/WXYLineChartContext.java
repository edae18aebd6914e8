/*
 * The property-editing context for WXYLineChart. It declares the value formats for the renderer
 * type and for each renderer-specific setting. Bindings on the renderer-type format switch each
 * setting's editor on or off depending on the selected type. The renderer-type and
 * renderer-specific properties are registered ahead of the inherited ones. Dataset building is
 * handed to WXYAreaChartContext.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import org.jfree.data.xy.XYDataset;

public class WXYLineChartContext extends WXYLineAndShapeChartContext {
    public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
    public static final TableFormat VFT_X_OFFSET = new TableFormat(1, 1, "<" + WXYLineChart.V_X_OFFSET + "><F>");
    public static final TableFormat VFT_Y_OFFSET = new TableFormat(1, 1, "<" + WXYLineChart.V_Y_OFFSET + "><F>");
    /**
     * Precision is an integer limited to the range 0 to Integer.MAX_VALUE. The step point is a
     * float limited to the range 0 to 1.
     */
    public static final TableFormat VFT_PRECISION = new TableFormat(1, 1, "<" + WXYLineChart.V_PRECISION + "><I><V=<L=0 " + Integer.MAX_VALUE + ">>");
    public static final TableFormat VFT_STEP_POINT = new TableFormat(1, 1, "<" + WXYLineChart.V_STEP_POINT + "><F><V=<L=0 1>>");
    
    static
    {
        // The selection values map each int constant to a localized label, so the stored choice is
        // exactly the value setRendererType switches on.
        FieldFormat<Integer> ff = FieldFormat.create(WXYLineChart.V_RENDERER_TYPE, 'I');
        ff.addSelectionValue(WXYLineChart.LINE, Res.get().getString("chLineRenderer"));
        ff.addSelectionValue(WXYLineChart.LINE_3D, Res.get().getString("chLine3DRenderer"));
        ff.addSelectionValue(WXYLineChart.SPLINE, Res.get().getString("chSplineRenderer"));
        ff.addSelectionValue(WXYLineChart.STEP, Res.get().getString("chStepRenderer"));
        
        VFT_RENDERER_TYPE.addField(ff);

        // This condition compares against LINE_3D. For example it reads "{rendererType} == 1", so
        // X offset, Y offset and wall paint are editable only for the 3D renderer.
        final String line = "{" + WXYLineChart.V_RENDERER_TYPE + "} == " + WXYLineChart.LINE_3D;
        final String spline = "{" + WXYLineChart.V_RENDERER_TYPE + "} == " + WXYLineChart.SPLINE;
        final String step = "{" + WXYLineChart.V_RENDERER_TYPE + "} == " + WXYLineChart.STEP;
        // Used for the nine line and shape flags below, which are enabled for every renderer type
        // except STEP.
        final String notSstep = "{" + WXYLineChart.V_RENDERER_TYPE + "} != " + WXYLineChart.STEP;
        
        VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_X_OFFSET + "$#enabled", line);        
        VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_Y_OFFSET + "$#enabled", line);        
        VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_WALL_PAINT + "$#enabled", line);        
        VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_PRECISION + "$#enabled", spline);        
        VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_STEP_POINT + "$#enabled", step);        
        
        String[] prop = {"baseLinesVisible", "seriesLinesVisible",
                         "baseShapesVisible", "seriesShapesVisible",
                         "baseShapesFilled", "seriesShapesFilled",
                         "useFillPaint", "drawOutlines", "useOutlinePaint"};

        // Each flag gets an "enabled" binding, for example "drawOutlines$#enabled".
        for (String p : prop) {
            VFT_RENDERER_TYPE.addBinding(p + "$#" + "enabled", notSstep); 
        }        
    }
    
    public WXYLineChartContext(WXYLineChart component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void addDataSourceProperties() {
        // The static helper registers this context's data source properties before the superclass
        // adds its own.
        addDataSourceProperties(this);
        super.addDataSourceProperties();
    }

    @Override
    public void addRendererProperties() {
        // The renderer type is registered ahead of the inherited renderer properties.
        addRendererPD(WXYLineChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
        super.addRendererProperties();
    }

    @Override
    public void addLineAndShapeProperties() {
        addLineAndShapePD(WXYLineChart.V_X_OFFSET, Res.get().getString("chXOffset"), VFT_X_OFFSET);
        addLineAndShapePD(WXYLineChart.V_Y_OFFSET, Res.get().getString("chYOffset"), VFT_Y_OFFSET);
        // Wall paint reuses the shared paint format and help page rather than a format of its own.
        addLineAndShapePD(WXYLineChart.V_WALL_PAINT, Res.get().getString("chWallPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addLineAndShapePD(WXYLineChart.V_PRECISION, Res.get().getString("chPrecision"), VFT_PRECISION);
        addLineAndShapePD(WXYLineChart.V_STEP_POINT, Res.get().getString("chStepPoint"), VFT_STEP_POINT);

        super.addLineAndShapeProperties();
    }

    @Override
    public XYDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
        // The dataset is built by the same static builder the area chart context uses, applied to
        // this component and expressions list.
        return WXYAreaChartContext.buildDataset(getComponent(), expressionsList);
    }

}
