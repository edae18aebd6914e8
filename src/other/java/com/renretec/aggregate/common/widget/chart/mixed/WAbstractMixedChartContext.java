/*
 * Base context for mixed charts. It installs the shared chart and plot properties through
 * WBaseChartContext. It also adds domain-axis index, range-axis index and index variables to every
 * child context it accepts. setCrosshairAccessors swaps the getter and setter of the two
 * crosshair-visible variables for accessors. These accessors read and write mementos on the
 * composite chart and fire property changes, so the variable values are held by the chart itself.
 * It must run after those variables are defined, because their definitions are used without a null
 * check.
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

public abstract class WAbstractMixedChartContext<T extends WCompositeChart> extends WCompositeChartContext<T>
{
  /**
   * Static and shared, so the same definition object is added to every accepted child. The
   * range-axis definition below works the same way.
   */
  public static VariableDefinition DOMAIN_AXIS_INDEX_VD = new VariableDefinition("domainAxisIndex", VFT_INDEX, true, true, Res.get().getString(
          "chDomainAxisIndex"), "default");
  public static VariableDefinition RANGE_AXIS_INDEX_VD = new VariableDefinition("rangeAxisIndex", VFT_INDEX, true, true, Res.get().getString(
          "chRangeAxisIndex"), "default");

  public WAbstractMixedChartContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  protected void addSharedProperties()
  {
    WBaseChartContext.addChartAndPlotProperties(this);
  }

  protected void setCrosshairAccessors()
  {
    // One object serves as both getter and setter, so reads and writes go through the same chart
    // memento.
    DomainCrosshairVisibleAccessor domainCrosshairVisibleAccessor = new DomainCrosshairVisibleAccessor((WCompositeChart) getComponent());
    getVariableDefinition("domainCrosshairVisible").setGetter(domainCrosshairVisibleAccessor);
    getVariableDefinition("domainCrosshairVisible").setSetter(domainCrosshairVisibleAccessor);

    WAbstractMixedChartContext.RangeCrosshairVisibleAccessor rangeCrosshairVisibleAccessor = new RangeCrosshairVisibleAccessor((WCompositeChart) getComponent());
    getVariableDefinition("rangeCrosshairVisible").setGetter(rangeCrosshairVisibleAccessor);
    getVariableDefinition("rangeCrosshairVisible").setSetter(rangeCrosshairVisibleAccessor);
  }
  
  @Override
  public void editAcceptedChildVariables(WComponentContext child)
  {
    // The parent runs first, so its child variables are in place before these are added.
    super.editAcceptedChildVariables(child);

    child.addVariableDefinition(DOMAIN_AXIS_INDEX_VD);
    child.addVariableDefinition(RANGE_AXIS_INDEX_VD);
    // INDEX_VD comes from the parent context class.
    child.addVariableDefinition(INDEX_VD);
  }
  
  /**
   * Static, so it depends only on the chart passed in, not on this context.
   */
  private static class DomainCrosshairVisibleAccessor implements VariableSetter, VariableGetter
  {
    private final WCompositeChart mixedChart;

    public DomainCrosshairVisibleAccessor(WCompositeChart component)
    {
      mixedChart = component;     
    }

    @Override
    public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request)
            throws ContextException
    {
      // Wraps the memento as the single field of a one-record VFT_DOMAIN_CROSSHAIR_VISIBLE table.
      return new DataRecord(WXYItemRendererContext.VFT_DOMAIN_CROSSHAIR_VISIBLE, new Object[]
              {
                mixedChart.getDomainCrosshairVisibleMemento()                
              }).wrap();
    }

    @Override
    public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request,
            DataTable value) throws ContextException
    {
      // The old memento is captured before the update so the event carries the previous value.
      Object o = mixedChart.getDomainCrosshairVisibleMemento();
      // Only the first field of the first record is read, as a boolean.
      mixedChart.setDomainCrosshairVisibleMemento(value.rec().getBoolean(0));
      mixedChart.firePropertyChange("domainCrosshairVisible", o, value);
      // Reports success on every call.
      return true;
    }
  }

  private class RangeCrosshairVisibleAccessor implements VariableSetter, VariableGetter
  {
    private final WCompositeChart mixedChart;

    public RangeCrosshairVisibleAccessor(WCompositeChart component)
    {
      mixedChart = component;
    }

    @Override
    public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request)
            throws ContextException
    {
      // Wraps the memento as the single field of a one-record VFT_RANGE_CROSSHAIR_VISIBLE table.
      return new DataRecord(WXYItemRendererContext.VFT_RANGE_CROSSHAIR_VISIBLE, new Object[]
              {
                mixedChart.getRangeCrosshairVisibleMemento()                
              }).wrap();
    }

    @Override
    public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request,
            DataTable value) throws ContextException
    {
      // The value is read before the setter so the event can report what it was.
      Object o = mixedChart.getRangeCrosshairVisibleMemento();
      mixedChart.setRangeCrosshairVisibleMemento(value.rec().getBoolean(0));
      mixedChart.firePropertyChange("rangeCrosshairVisible", o, value);
      return true;
    }
  }
}
