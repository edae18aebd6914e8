/*
 * Exposes a JFreeChart thermometer meter widget as context variables: a value dataset, the
 * thermometer plot, its number axis and a subranges table. A static block fills the shared
 * subranges table format once, when the class loads. createVariableDefinitions starts from the
 * inherited definitions, drops seven of them and registers the four chart properties.
 * writeReference handles writes to the default property itself by turning the bound value into a
 * number and wrapping it in a new dataset. Writes to any other property go to the inherited
 * handling.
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
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Color;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.data.general.DefaultValueDataset;

public class WMeterContext extends WAbstractContext<WComponentContext, WMeter> {

  public static final String V_VALUE_DATASET = "value";
  public static final String V_THERMOMETER_PLOT = "plot";
  public static final String V_METER_AXIS = "axis";
  public static final String V_SUBRANGES = "subranges";

  /**
   * Holds no fields until the static block below appends them, and every instance shares this one
   * format.
   */
  public static final TableFormat VFT_SUBRANGES = new TableFormat(3, 3);

  public static final String VF_SUBRANGES_SUBRANGE = "subrange";
  public static final String VF_SUBRANGES_LOWER_BOUND = "lowerBound";
  public static final String VF_SUBRANGES_UPPER_BOUND = "upperBound";
  public static final String VF_SUBRANGES_DISPLAY_LOW = "displayLow";
  public static final String VF_SUBRANGES_DISPLAY_HIGH = "displayHigh";
  public static final String VF_SUBRANGES_PAINT = "paint";

  static {
    // Subrange values are limited to the three ThermometerPlot subrange constants added as
    // selection values below, each with a localized label.
    FieldFormat subrange = FieldFormat.create("<subrange><I><F=R>").setDescription(Res.get().getString("chSubrange"));
    subrange.addSelectionValue(ThermometerPlot.NORMAL, Res.get().getString("chNormal"));
    subrange.addSelectionValue(ThermometerPlot.WARNING, Res.get().getString("chWarning"));
    subrange.addSelectionValue(ThermometerPlot.CRITICAL, Res.get().getString("chCritical"));
    VFT_SUBRANGES.addField(subrange);

    FieldFormat lowerBound = FieldFormat.create("<lowerBound><F>").setDescription(Res.get().getString("chLowerBound"));
    VFT_SUBRANGES.addField(lowerBound);

    FieldFormat upperBound = FieldFormat.create("<upperBound><F>").setDescription(Res.get().getString("chUpperBound"));
    VFT_SUBRANGES.addField(upperBound);

    FieldFormat displayLow = FieldFormat.create("<displayLow><F>").setDescription(Res.get().getString("chDisplayLow"));
    VFT_SUBRANGES.addField(displayLow);

    FieldFormat displayHigh = FieldFormat.create("<displayHigh><F>").setDescription(Res.get().getString("chDisplayHigh"));
    VFT_SUBRANGES.addField(displayHigh);

    FieldFormat paint = FieldFormat.create("<paint><T>").setDescription(Res.get().getString("chPaint"));
    // A subrange record without an explicit paint falls back to this green paint table.
    paint.setDefault(FCPaint.createTable(Color.green));
    VFT_SUBRANGES.addField(paint);
  }

  public WMeterContext(WMeter component, WidgetTemplate widget) {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions() {
    // The inherited definitions must exist before the removals below, or those names would have
    // nothing to remove.
    super.createVariableDefinitions();

    removeVariableDefinition("enabled");
    removeVariableDefinition("font");
    removeVariableDefinition("toolTipText");
    removeVariableDefinition("focusable");
    removeVariableDefinition("background");
    removeVariableDefinition("foreground");
    removeVariableDefinition("opaque");

    // The value dataset is the only property registered with the extra true flag.
    addComponentPropertyDefinition(V_VALUE_DATASET, Res.get().getString("chValue"), ChartConverters.VFT_VALUE_DATASET, DefaultValueDataset.class, true);
    addComponentPropertyDefinition(V_THERMOMETER_PLOT, Res.get().getString("chPlot"), ChartConverters.VFT_THERMOMETER_PLOT, ThermometerPlot.class);
    addComponentPropertyDefinition(V_METER_AXIS, Res.get().getString("chAxis"), ChartConverters.VFT_METER_AXIS, NumberAxis.class);
    // Subranges are stored as a plain DataTable in the VFT_SUBRANGES layout instead of a
    // JFreeChart type.
    addComponentPropertyDefinition(V_SUBRANGES, Res.get().getString("chSubranges"), VFT_SUBRANGES, DataTable.class);
  }
  
  @Override
  public void writeReference(Reference destination, Object value) throws ContextException {
    // The target reference is mapped to a property name so it can be compared with the default
    // property.
    String property = getPropertyNameByReference(destination);
    
    if (Util.equals(getDefaultPropertyName(), property)) {
      Number num = Util.convertToNumber(value, false, true);
      
      // A null result means the value could not be read as a number. The message appends the
      // runtime class when the value is non-null, for example "abc (java.lang.String)".
      if (num == null)
        throw new ContextException("Value returned by binding expression is not a number: " + value + (value != null ? " (" + value.getClass().getName() + ")" : ""));
       
      // Each write builds a fresh dataset holding the converted number and replaces the
      // component's value, rather than changing the existing dataset.
      DefaultValueDataset dataset = new DefaultValueDataset(num);
      getComponent().setValue(dataset);
    } else
      super.writeReference(destination, value);
  }

}
