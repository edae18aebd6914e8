/*
 * Context for combined charts. Shared properties are rebuilt: the base component properties are
 * removed, then chart-level, legend, insets and orientation properties are added, and subclasses
 * add plot properties through addPlotProperties. The parent's createVariableDefinitions runs this
 * step and records what it adds. After that, a gap property is added, and the domain and range
 * axis property tables are narrowed to exactly one record. Accepted children receive a weight and
 * a z-order variable.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCRectangleInsets;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import org.jfree.chart.LegendItem;

public abstract class WCombinedChartContext extends WCompositeChartContext<WComponentContext, WCompositeChart> {

    public static final TableFormat VFT_GAP = new TableFormat(1, 1, "<gap><F>");
    /**
     * Weight is one integer record limited to 1..2147483647.
     */
    public static final TableFormat VFT_WEIGHT = new TableFormat(1, 1, "<weight><I><V=<L=1 2147483647>>");
    public static VariableDefinition WEIGHT_VD = new VariableDefinition("weight", VFT_WEIGHT, true, true, Res.get().getString("chWeight"), "default");

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        // The parent computes its shared-name set inside super.createVariableDefinitions. "gap" is
        // added after that, so it is not in variablesToRemoveFromChildren.
        addComponentPropertyDefinition("gap", Res.get().getString("chGap"), VFT_GAP);
        becameSingleRecordWithDescription("domainAxisProperties", Res.get().getString("chDomainAxis"));
        becameSingleRecordWithDescription("rangeAxisProperties", Res.get().getString("chRangeAxis"));
    }

    public WCombinedChartContext(WCompositeChart component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void addSharedProperties() {
        // Component properties are removed first so the chart properties below take their place
        // rather than sitting beside them.
        WBaseChartContext.removeComponentProperties(this);
        WBaseChartContext.addChartProperties(this);
        addComponentPropertyDefinition("fixedLegendItems", Res.get().getString("chFixedLegendItems"), WXYItemRendererContext.VFT_FIXED_LEGEND_ITEMS, LegendItem.class);
        addComponentPropertyDefinition("insets", Res.get().getString("chInsets"), FCRectangleInsets.FORMAT).setHelpId("ls_widgets_charts_rectangle_insets");
        addComponentPropertyDefinition("orientation", Res.get().getString("chOrientation"), WXYItemRendererContext.VFT_ORIENTATION);
        // The subclass hook runs last, so it can rely on the chart properties above already being
        // present.
        addPlotProperties();
    }

    protected abstract void addPlotProperties();

    @Override
    public void editAcceptedChildVariables(WComponentContext child) {
        super.editAcceptedChildVariables(child);
        
        child.addVariableDefinition(WEIGHT_VD);
        child.addVariableDefinition(INDEX_VD);
    }
    
    /**
     * An absent definition is skipped. For a present one, min and max records both become 1, so
     * the table must hold exactly one record, and its description is replaced.
     */
    private void becameSingleRecordWithDescription(String variableName, String description){
        VariableDefinition vd = getVariableDefinition(variableName);
        if (vd!=null){
            TableFormat tfSingleAxis = vd.getFormat().clone();
            tfSingleAxis.setMinRecords(1);
            tfSingleAxis.setMaxRecords(1);
            vd.setFormat(tfSingleAxis);
            vd.setDescription(description);
        }
    }
}
