/*
 * Holds a JFreeChart marker together with the layer it is drawn on. FORMAT is a one-record table
 * schema with a marker field and a layer field, so the pair can be edited and stored as table
 * data. clone() returns a copy whose marker and layer have each been passed through
 * CloneUtils.genericClone, rather than sharing the references the original holds.
 */
package com.renretec.aggregate.common.widget.chart.properties;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCMarker;

import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.ui.Layer;

public class MarkerProperties implements Cloneable, PublicCloneable
{
  /**
   * Fields are added in the static block below. The marker field's default value is the table form
   * of a ValueMarker at value 0.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  static {
    FORMAT.addField(FieldFormat.create("marker", 'T', Res.get().getString("chMarker"), FCMarker.toTable(new ValueMarker(0))));
    FORMAT.addField(ChartConverters.FC_LAYER.createFieldFormat("layer", Res.get().getString("chLayer")));
  }

  /**
   * These keys equal the field names registered in FORMAT above.
   */
  public static final String VF_MARKER = "marker";
  public static final String VF_LAYER = "layer";
  
  private Marker marker;
  private Layer layer;
  
  public MarkerProperties()
  {
  }
  
  public MarkerProperties(Marker marker, Layer layer)
  {
    this();
    this.marker = marker;
    this.layer = layer;
  }
  
  public MarkerProperties clone()
  {
    try
    {
      MarkerProperties clone = (MarkerProperties)super.clone();
      clone.marker = CloneUtils.genericClone(marker);
      clone.layer = CloneUtils.genericClone(layer);
      return clone;
    } catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public Marker getMarker()
  {
    return marker;
  }
  
  public void setMarker(Marker marker)
  {
    this.marker = marker;
  }
  
  public Layer getLayer()
  {
    return layer;
  }
  
  public void setLayer(Layer layer)
  {
    this.layer = layer;
  }
}
