/*
 * Exposes the compass plot, needles and value datasets as context variables and drops six
 * inherited properties that the compass does not offer. Writes that target the datasets variable
 * change the value inside one existing dataset, picked by the reference's row; every other
 * reference goes to the inherited writeReference.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.util.List;

import org.jfree.chart.plot.CompassPlot;
import org.jfree.data.general.DefaultValueDataset;

public class WCompassContext extends WAbstractContext<WComponentContext, WCompass>
{

  public static final String V_VALUE_DATASET = "datasets";
  public static final String V_COMPASS_PLOT = "plot";
  public static final String V_COMPASS_NEEDLES="needles";

  public WCompassContext(WCompass component, WidgetTemplate widget)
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
    removeVariableDefinition("background");
    removeVariableDefinition("foreground");
    removeVariableDefinition("opaque");

    addComponentPropertyDefinition(V_VALUE_DATASET, Res.get().getString("chDataValues"), createListFormat(ChartConverters.VFT_VALUE_DATASET), DefaultValueDataset.class, true);
    addComponentPropertyDefinition(V_COMPASS_PLOT, Res.get().getString("chPlot"), ChartConverters.VFT_COMPASS_PLOT, CompassPlot.class);
    addComponentPropertyDefinition(V_COMPASS_NEEDLES, Res.get().getString("chNeedles"), createListFormat(ChartConverters.VFT_COMPASS_NEEDLES), CompassNeedle.class);
  }
  
  @Override
  public void writeReference(Reference destination, Object value) throws ContextException
  {
    // With two datasets, row 1 updates the second one, while row 2 fails with "Data Value number 2
    // does not exist". A negative row is not checked here and reaches List.get, which throws
    // IndexOutOfBoundsException.
    String property = getPropertyNameByReference(destination);
    if (V_VALUE_DATASET.equals(property))
    {

    if (destination.getRow() == null)
    {
      throw new ContextException("Data Value index is not specified in binding target: " + destination);
    }
    List<DefaultValueDataset> datasets = getComponent().getDatasets();

    if (destination.getRow() >= datasets.size())
    {
      throw new ContextException("Data Value number " + destination.getRow() + " does not exist");
    }

    DefaultValueDataset dataset = datasets.get(destination.getRow());

    // A null result means the value could not be turned into a number; the error then names the
    // value's class when the value is non-null.
    Number num = Util.convertToNumber(value, false, true);

    if (num == null)
    {
      throw new ContextException("Value returned by binding expression is not a number: " + value + (value != null ? " (" + value.getClass().getName() + ")" : ""));
    }
    // The value is changed in place inside the existing dataset, so setDatasets and its property
    // change are bypassed; DefaultValueDataset notifies its own listeners instead.
    dataset.setValue(num);
    }
    else
    {
      super.writeReference(destination, value);
    }
  }

}
