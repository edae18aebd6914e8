/*
 * Base context for combined-domain charts, both category and XY. It defines the gap and weight
 * formats. It narrows the domain-axis and range-axis property variables to exactly one record each
 * and gives them new descriptions. addSharedProperties replaces the component properties with
 * chart-level ones, adds legend, insets and orientation properties, and then calls the subclass
 * hook addPlotProperties. Every accepted child context gets a weight and an index variable.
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

public abstract class WCombinedChartContext extends WCompositeChartContext<WCompositeChart>
{

  /**
   * One record with a single float field named gap.
   */
  public static final TableFormat VFT_GAP = new TableFormat(1, 1, "<gap><F>");
  /**
   * The integer field's validator text is built by concatenation, giving "<L=1 2147483647>".
   */
  public static final TableFormat VFT_WEIGHT = new TableFormat(1, 1, "<weight><I><V=<L=1 "
          + Integer.MAX_VALUE + ">>");
  /**
   * Static and shared, so the same definition object is added to each child context.
   */
  public static VariableDefinition WEIGHT_VD = new VariableDefinition("weight", VFT_WEIGHT, true, true, Res.get().getString(
          "chWeight"), "default");

  public WCombinedChartContext(WCompositeChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions()
  {
    // The parent runs first, so the axis variables exist when they are narrowed below.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("gap", Res.get().getString("chGap"), VFT_GAP);
    // If a variable is not defined, becameSingleRecordWithDescription skips it without error.
    becameSingleRecordWithDescription("domainAxisProperties", Res.get().getString("chDomainAxis"));
    becameSingleRecordWithDescription("rangeAxisProperties", Res.get().getString("chRangeAxis"));
  }

  @Override
  protected void addSharedProperties()
  {
    // Component properties are removed before chart properties are added.
    WBaseChartContext.removeComponentProperties(this);
    WBaseChartContext.addChartProperties(this);
    addComponentPropertyDefinition("fixedLegendItems", Res.get().getString(
        "chFixedLegendItems"), WXYItemRendererContext.VFT_FIXED_LEGEND_ITEMS, LegendItem.class);

    addComponentPropertyDefinition("insets", Res.get().getString("chInsets"),
        FCRectangleInsets.FORMAT).setHelpId("ls_widgets_charts_rectangle_insets");

    addComponentPropertyDefinition("orientation", Res.get().getString("chOrientation"),
        WXYItemRendererContext.VFT_ORIENTATION);

    // Called last, so a subclass's plot properties are added after every shared property.
    addPlotProperties();
  }

  /**
   * Each subclass adds its axis-specific plot properties here, for example the domain-axis
   * settings.
   */
  protected abstract void addPlotProperties();
  
  @Override
  public void editAcceptedChildVariables(WComponentContext child)
  {
    super.editAcceptedChildVariables(child);

    // Every child gets a weight variable through this shared definition.
    child.addVariableDefinition(WEIGHT_VD);
    child.addVariableDefinition(INDEX_VD);
  }

  /**
   * Works on a clone of the format, setting minimum and maximum records to 1, and installs it with
   * setFormat instead of editing the current format object.
   */
  private void becameSingleRecordWithDescription(String variableName, String description)
  {
    VariableDefinition vd = getVariableDefinition(variableName);
    if (vd != null)
    {
      TableFormat tfSingleAxis = vd.getFormat().clone();
      tfSingleAxis.setMinRecords(1);
      tfSingleAxis.setMaxRecords(1);
      vd.setFormat(tfSingleAxis);
      vd.setDescription(description);
    }
  }

}
