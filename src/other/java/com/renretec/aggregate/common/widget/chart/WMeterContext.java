/*
 * Defines the editing and binding context for a meter widget, which draws on JFreeChart's
 * thermometer plot. It exposes the value dataset, plot, axis and a subranges table as component
 * properties, and drops several generic appearance properties. The static block builds the
 * subranges table format once, when the class loads. Writes to the default property are turned
 * into a numeric dataset before they reach the component.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.awt.Color;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.data.general.DefaultValueDataset;

public class WMeterContext extends WAbstractContext<WMeter>
{
  public static final String V_VALUE_DATASET = "value";
  public static final String V_THERMOMETER_PLOT = "plot";
  public static final String V_METER_AXIS = "axis";
  public static final String V_SUBRANGES = "subranges";
  
  /**
   * This format starts empty; the static block below appends its fields.
   */
  public static final TableFormat VFT_SUBRANGES = new TableFormat(3, 3);
  
  public static final String VF_SUBRANGES_SUBRANGE = "subrange";
  public static final String VF_SUBRANGES_LOWER_BOUND = "lowerBound";
  public static final String VF_SUBRANGES_UPPER_BOUND = "upperBound";
  public static final String VF_SUBRANGES_DISPLAY_LOW = "displayLow";
  public static final String VF_SUBRANGES_DISPLAY_HIGH = "displayHigh";
  public static final String VF_SUBRANGES_PAINT = "paint";
  
  static
  {
    // Offers the plot's NORMAL, WARNING and CRITICAL constants as the choices for this field, each
    // shown with a localized label.
    final FieldFormat subrange = FieldFormat.create("<subrange><I><F=R>").setDescription(Res.get().getString("chSubrange"));
    
    subrange.addSelectionValue(ThermometerPlot.NORMAL, Res.get().getString("chNormal"));
    subrange.addSelectionValue(ThermometerPlot.WARNING, Res.get().getString("chWarning"));
    subrange.addSelectionValue(ThermometerPlot.CRITICAL, Res.get().getString("chCritical"));
    
    // The fields appear in the order they are added: subrange, lowerBound, upperBound, displayLow,
    // displayHigh, paint.
    VFT_SUBRANGES.addField(subrange);
    
    final FieldFormat lowerBound = FieldFormat.create("<" + VF_SUBRANGES_LOWER_BOUND + "><F>").setDescription(Res.get().getString("chLowerBound"));
    
    VFT_SUBRANGES.addField(lowerBound);
    
    final FieldFormat upperBound = FieldFormat.create("<" + VF_SUBRANGES_UPPER_BOUND + "><F>").setDescription(Res.get().getString("chUpperBound"));
    
    VFT_SUBRANGES.addField(upperBound);
    
    final FieldFormat displayLow = FieldFormat.create("<" + VF_SUBRANGES_DISPLAY_LOW + "><F>").setDescription(Res.get().getString("chDisplayLow"));
    
    VFT_SUBRANGES.addField(displayLow);
    
    final FieldFormat displayHigh = FieldFormat.create("<" + VF_SUBRANGES_DISPLAY_HIGH + "><F>").setDescription(Res.get().getString("chDisplayHigh"));
    
    VFT_SUBRANGES.addField(displayHigh);
    
    final FieldFormat paint = FieldFormat.create("<" + VF_SUBRANGES_PAINT + "><T>").setDescription(Res.get().getString("chPaint"));
    // A row that sets no paint of its own gets a green paint table by default.
    paint.setDefault(FCPaint.createTable(Color.GREEN));
    
    VFT_SUBRANGES.addField(paint);
  }
  
  public WMeterContext(WMeter component, WidgetTemplate editor)
  {
    super(component, editor);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    
    // These removals must come after the super call, because the inherited definitions exist only
    // once it has run.
    removeVariableDefinition("enabled");
    removeVariableDefinition("font");
    removeVariableDefinition("toolTipText");
    removeVariableDefinition("background");
    removeVariableDefinition("foreground");
    removeVariableDefinition("opaque");
    
    // Each definition pairs a property name with its localized description, the table format used
    // to edit it and the chart class it converts to.
    addComponentPropertyDefinition(V_VALUE_DATASET, Res.get().getString("chValue"), ChartConverters.VFT_VALUE_DATASET, DefaultValueDataset.class, true);
    addComponentPropertyDefinition(V_THERMOMETER_PLOT, Res.get().getString("chPlot"), ChartConverters.VFT_THERMOMETER_PLOT, ThermometerPlot.class);
    addComponentPropertyDefinition(V_METER_AXIS, Res.get().getString("chAxis"), ChartConverters.VFT_METER_AXIS, NumberAxis.class);
    addComponentPropertyDefinition(V_SUBRANGES, Res.get().getString("chSubranges"), VFT_SUBRANGES, DataTable.class);
  }
  
  @Override
  public void writeReference(Reference destination, Object value) throws ContextException
  {
    // Only the default property is handled here; every other property goes to the base class.
    String property = getPropertyNameByReference(destination);
    
    if (Util.equals(getDefaultPropertyName(), property))
    {
      // A null result means the value could not be read as a number. For a non-null value the
      // message adds its class, for example "abc (java.lang.String)".
      Number num = Util.convertToNumber(value, false, true);
      if (num == null)
        throw new ContextException("Value returned by binding expression is not a number: " + value + (value != null ? " (" + value.getClass().getName() + ")" : ""));
      
      // Each write wraps the number in a new dataset and hands it to the component, replacing the
      // one it held.
      DefaultValueDataset dataset = new DefaultValueDataset(num);
      getComponent().setValue(dataset);
    }
    else
    {
      super.writeReference(destination, value);
    }
  }
}
