/*
 * Pairs a JFreeChart value axis with the location where it is placed. FORMAT is a one-record table
 * schema with an axis field and a location field, used to edit and store that pair. The schema's
 * default axis is the table form of a fresh NumberAxis3D, and the location field format comes from
 * ChartConverters.FC_AXIS_LOCATION. clone() copies the object and replaces both fields with the
 * results of CloneUtils.genericClone.
 */
package com.renretec.aggregate.common.widget.chart.properties;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCValueAxis;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.ValueAxis;

public class ValueAxisAndLocationProperties implements Cloneable, PublicCloneable
{
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  static
  {
    FORMAT.addField(FieldFormat.create("axis", 'T', Res.get().getString("chAxis"), FCValueAxis.toTable(new NumberAxis3D())));
    FORMAT.addField(ChartConverters.FC_AXIS_LOCATION.createFieldFormat("location", Res.get().getString("chLocation")));
  }
  
  /**
   * These keys equal the field names registered in FORMAT above.
   */
  public static final String V_AXIS = "axis";
  public static final String V_LOCATION = "location";
  
  private ValueAxis axis;
  private AxisLocation location;
  
  public ValueAxisAndLocationProperties()
  {
  }
  
  public ValueAxisAndLocationProperties(ValueAxis axis, AxisLocation location)
  {
    // Runs the no-argument constructor first. Either argument may be null; the getters simply
    // return whatever was stored.
    this();
    this.axis = axis;
    this.location = location;
  }
  
  public ValueAxisAndLocationProperties clone()
  {
    try
    {
      ValueAxisAndLocationProperties clone = (ValueAxisAndLocationProperties)super.clone();
      clone.axis = CloneUtils.genericClone(axis);
      clone.location = CloneUtils.genericClone(location);
      return clone;
    } catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public ValueAxis getAxis()
  {
    return axis;
  }
  
  public void setAxis(ValueAxis axis)
  {
    this.axis = axis;
  }
  
  public AxisLocation getLocation()
  {
    return location;
  }
  
  public void setLocation(AxisLocation location)
  {
    this.location = location;
  }
}
