/*
 * Defines the variables through which a simple gauge is configured and bound.
 * createVariableDefinitions drops seven inherited component definitions, adds a definition for
 * each gauge property with the chart converter format for its value, and records the names of the
 * added variables in gaugeVariablesString. writeReference handles bindings into datasets itself by
 * writing a number into one existing dataset, and passes every other property to the base context.
 * Subclasses run this definition step first and then adjust it, as WSimpleArcGaugeContext does for
 * the frame.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;

public class WSimpleGaugeContext extends WAbstractContext<WComponentContext, WSimpleGauge>
{
  /**
   * Each variable name matches the property name fired by a WSimpleGauge setter, so the two must
   * change together.
   */
  public static final String V_DATASETS = "datasets";
  public static final String V_GAUGE_BACKGROUND = "gaugeBackground";
  public static final String V_DIAL_CAP = "cap";  
  public static final String V_FRAME = "frame";
  public static final String V_SCALES = "scales";
  public static final String V_RANGES = "ranges";
  public static final String V_NORMAL_POINTERS = "normalPointers";
  public static final String V_PIN_POINTERS = "pinPointers";
  public static final String V_DIAL_VALUE_INDICATOR = "indicators";
  public static final String V_DIAL_TEXT_ANNOTATION = "annotations";
  public static final String V_SCALES_SCALE = "scale";
  public static final String V_SCALES_SCALE_DATASET_INDEX = "datasetIndex";
  public static final String V_VIEW = "view";
  
  /**
   * Set only by createVariableDefinitions, and null until that method has run.
   */
  private String gaugeVariablesString;

  public WSimpleGaugeContext(WSimpleGauge component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();

    removeVariableDefinition("enabled");
    removeVariableDefinition("font");
    removeVariableDefinition("toolTipText");
    removeVariableDefinition("focusable");
    removeVariableDefinition("background");
    removeVariableDefinition("foreground");
    removeVariableDefinition("opaque");

    // The snapshot is taken after the removals and before the additions, so the difference
    // computed at the end holds exactly the gauge variables added in between.
    List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);
 
    addComponentPropertyDefinition(V_DATASETS, Res.get().getString("chDataValues"), createListFormat(ChartConverters.VFT_VALUE_DATASET), DefaultValueDataset.class, true);
    addComponentPropertyDefinition(V_GAUGE_BACKGROUND, Res.get().getString("chBackground"), ChartConverters.VFT_DIAL_BACKGROUND, DialBackground.class);
    addComponentPropertyDefinition(V_FRAME, Res.get().getString("chFrame"), ChartConverters.VFT_DIAL_FRAME, StandardDialFrame.class);
    addComponentPropertyDefinition(V_VIEW, Res.get().getString("chView"), SimpleGaugeView.FORMAT);
    addComponentPropertyDefinition(V_DIAL_CAP, Res.get().getString("chCap"), ChartConverters.VFT_DIAL_CAP, DialCap.class);
    
    // Scales are edited as a table keyed by an integer datasetIndex column, with each row holding
    // one scale in the scale format, matching the Integer-keyed map in WSimpleGauge.
    FieldFormat seriesNumber = FieldFormat.create(V_SCALES_SCALE_DATASET_INDEX, 'I');
    seriesNumber.setDescription(Res.get().getString("chDataSetIndex"));
    TableFormat scales = createMapFormat(seriesNumber, DataTableConversion.createTableField(V_SCALES_SCALE, Res.get().getString("chScales"), ChartConverters.VFT_SCALES_SCALE));
    addComponentPropertyDefinition(V_SCALES, Res.get().getString("chScales"), scales, StandardDialScale.class);
    
    addComponentPropertyDefinition(V_RANGES, Res.get().getString("chRanges"), createListFormat(ChartConverters.VFT_RANGES), StandardDialRange.class);
    addComponentPropertyDefinition(V_NORMAL_POINTERS, Res.get().getString("chNormalPointers"), createListFormat(ChartConverters.VFT_NORMAL_POINTERS), DialPointer.Pointer.class);
    addComponentPropertyDefinition(V_PIN_POINTERS, Res.get().getString("chPinPointers"), createListFormat(ChartConverters.VFT_PIN_POINTERS), DialPointer.Pin.class);
    addComponentPropertyDefinition(V_DIAL_VALUE_INDICATOR, Res.get().getString("chValueIndicators"), createListFormat(ChartConverters.VFT_DIAL_VALUE_INDICATOR), DialValueIndicator.class);
    addComponentPropertyDefinition(V_DIAL_TEXT_ANNOTATION, Res.get().getString("chTextAnnotations"), createListFormat(ChartConverters.VFT_DIAL_TEXT_ANNOTATION), DialTextAnnotation.class);
    
    List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);
    // CollectionUtils.subtract keeps the definitions in afterVDs that are absent from beforeVDs,
    // in afterVDs order.
    Collection addedVDs = CollectionUtils.subtract(afterVDs, beforeVDs);
    Collection variables = CollectionUtils.collect(addedVDs, new WBaseChartContext.VDToNameTransformer());
    gaugeVariablesString = StringUtils.print(variables);
  }
  
  /**
   * Names datasets as the default property, the same property writeReference handles specially.
   */
  @Override
  public String getDefaultPropertyName()
  {
    return V_DATASETS;
  }
  
  @Override
  public void writeReference(Reference destination, Object value)throws ContextException
  {
    String property = getPropertyNameByReference(destination);

    // A dataset binding must name a row, which selects the dataset by list position; on the
    // default two-dataset gauge, for example, row 1 writes to the dataset the pin follows, and row
    // 2 fails with "does not exist" because 2 >= 2.
    if(V_DATASETS.equals(property))
    {
      if(destination.getRow() == null)
      {
        throw new ContextException("Data Value index is not specified in binding target: " + destination);
      }
  
      List<DefaultValueDataset> datasets = getComponent().getDatasets();
      
      if(destination.getRow() >= datasets.size())
      {
        throw new ContextException("Data Value number " + destination.getRow() + " does not exist");
      }
      
      DefaultValueDataset dataset = datasets.get(destination.getRow());
      // A null result aborts the write, with the value and its class name in the message.
      Number num = Util.convertToNumber(value, false, true);
      if (num == null)
      {
        throw new ContextException("Value returned by binding expression is not a number: " + value + (value != null ? " (" + value.getClass().getName() + ")" : ""));
      }
      
      // Changes the existing dataset in place, so no V_DATASETS property change fires;
      // DefaultValueDataset.setValue notifies its own dataset listeners instead.
      dataset.setValue(num);
    }
    else
    {
      // All other properties, including the other gauge variables, use the base context's
      // handling.
      super.writeReference(destination, value);
    }
  } 
  
  /**
   * Returns the printed list of variable names added by createVariableDefinitions.
   */
  public String gaugeVariablesString()
  {
    return gaugeVariablesString;
  }
}
