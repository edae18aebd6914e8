/*
 * Sets up the variables of a mixed chart context. It adds the chart and plot properties that the
 * composite shares, and gives each accepted child variables for domain axis index, range axis
 * index and z-order. It also routes the two crosshair-visibility variables to boolean fields kept
 * on the composite component. setCrosshairAccessors looks up the "domainCrosshairVisible" and
 * "rangeCrosshairVisible" definitions by name and replaces their getter and setter, so it must run
 * after those definitions exist. Each accessor wraps the stored flag in a one-record table on get.
 * On set it stores the first boolean of the incoming record and fires a property change.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

public abstract class WAbstractMixedChartContext<C extends WComponentContext, T extends WCompositeChart> extends WCompositeChartContext<C, T> {

    /**
     * Child-level variables that pick an axis of the composite plot. They reuse VFT_INDEX, so each
     * holds one integer record limited to 1..2147483647.
     */
    public static VariableDefinition DOMAIN_AXIS_INDEX_VD = new VariableDefinition("domainAxisIndex", VFT_INDEX, true, true, Res.get().getString("chDomainAxisIndex"), "default");
    public static VariableDefinition RANGE_AXIS_INDEX_VD = new VariableDefinition("rangeAxisIndex", VFT_INDEX, true, true, Res.get().getString("chRangeAxisIndex"), "default");

    public WAbstractMixedChartContext(T component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void addSharedProperties() {
        WBaseChartContext.addChartAndPlotProperties(this);
    }

    /**
     * A single accessor object serves as both getter and setter, so reads and writes of a variable
     * hit the same component field. WMixedCategoryChartContext calls this as the last step of
     * addSharedProperties, after the crosshair definitions are added.
     */
    protected void setCrosshairAccessors() {
        DomainCrosshairVisibleAccessor domainCrosshairVisibleAccessor = new DomainCrosshairVisibleAccessor((WCompositeChart) getComponent());
        getVariableDefinition("domainCrosshairVisible").setGetter(domainCrosshairVisibleAccessor);
        getVariableDefinition("domainCrosshairVisible").setSetter(domainCrosshairVisibleAccessor);

        RangeCrosshairVisibleAccessor rangeCrosshairVisibleAccessor = new RangeCrosshairVisibleAccessor((WCompositeChart) getComponent());
        getVariableDefinition("rangeCrosshairVisible").setGetter(rangeCrosshairVisibleAccessor);
        getVariableDefinition("rangeCrosshairVisible").setSetter(rangeCrosshairVisibleAccessor);
    }

    @Override
    public void editAcceptedChildVariables(WComponentContext child) {
        // Super runs first, and the parent class strips shared and constraint variables from the
        // child there. The three definitions added below therefore survive on every accepted
        // child.
        super.editAcceptedChildVariables(child);
        
        child.addVariableDefinition(DOMAIN_AXIS_INDEX_VD);
        child.addVariableDefinition(RANGE_AXIS_INDEX_VD);
        child.addVariableDefinition(INDEX_VD);
    }

    private static class DomainCrosshairVisibleAccessor implements VariableSetter, VariableGetter {

        private final WCompositeChart mixedChart;

        public DomainCrosshairVisibleAccessor(WCompositeChart component) {
            this.mixedChart = component;
        }

        @Override
        public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
            // Returns the flag stored on the component, not a value read back from the plot.
            return new DataRecord(WXYItemRendererContext.VFT_DOMAIN_CROSSHAIR_VISIBLE, mixedChart.getDomainCrosshairVisibleMemento()).wrap();
        }

        @Override
        public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
            // The previous flag is captured before the overwrite so that the change event carries
            // the old value.
            Object o = mixedChart.getDomainCrosshairVisibleMemento();
            // Only column 0 of the first record is read; any other fields in the table are
            // ignored.
            mixedChart.setDomainCrosshairVisibleMemento(value.rec().getBoolean(0));
            mixedChart.firePropertyChange("domainCrosshairVisible", o, value);
            // Reports success for any value whose first field reads as a boolean.
            return true;
        }
    }

    private class RangeCrosshairVisibleAccessor implements VariableSetter, VariableGetter {

        private final WCompositeChart mixedChart;

        public RangeCrosshairVisibleAccessor(WCompositeChart component) {
            this.mixedChart = component;
        }

        @Override
        public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
            return new DataRecord(WXYItemRendererContext.VFT_RANGE_CROSSHAIR_VISIBLE, mixedChart.getRangeCrosshairVisibleMemento()).wrap();
        }

        @Override
        public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
            // Same sequence as the domain accessor: capture the old flag, store column 0 of the
            // first record, then fire the event.
            Object o = mixedChart.getRangeCrosshairVisibleMemento();
            mixedChart.setRangeCrosshairVisibleMemento(value.rec().getBoolean(0));
            mixedChart.firePropertyChange("rangeCrosshairVisible", o, value);
            return true;
        }
    }
}
