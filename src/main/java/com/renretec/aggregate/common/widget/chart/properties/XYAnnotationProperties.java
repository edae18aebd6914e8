/*
 * Holds an XY annotation and an optional drawing layer, and exposes two table schemas: FORMAT has
 * only the annotation field, while FORMAT_WITH_LAYER adds a layer field. The annotation default is
 * the table form of a text annotation at coordinates 0,0, whose text is the localized "text"
 * resource. clone() duplicates both fields through CloneUtils.genericClone.
 */
package com.renretec.aggregate.common.widget.chart.properties;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCXYAnnotation;

import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.ui.Layer;

public class XYAnnotationProperties implements Cloneable, PublicCloneable
{
  public static final String V_ANNOTATION = "annotation";
  public static final String V_LAYER = "layer";
  
  public static final TableFormat FORMAT;
  public static final TableFormat FORMAT_WITH_LAYER;
  
  static
  {
    Object def = FCXYAnnotation.toTable(new XYTextAnnotation(Cres.get().getString("text"), 0, 0));
    FORMAT = new TableFormat(1, 1, FieldFormat.create("annotation", 'T', Res.get().getString("chAnnotation"), def));
    
    // The layer field is added to a clone of FORMAT, so FORMAT itself keeps its single annotation
    // field.
    FORMAT_WITH_LAYER = FORMAT.clone().addField(
        ChartConverters.FC_LAYER.createFieldFormat("layer", Res.get().getString("chLayer"))); 
  }
  
  protected XYAnnotation annotation;
  protected Layer layer;
  
  public XYAnnotationProperties()
  {
    
  }

  /**
   * The layer stays null with this constructor.
   */
  public XYAnnotationProperties(XYAnnotation annotation)
  {
    this.annotation = annotation;
  }
  
  /**
   * Only a text annotation can be passed together with a layer here. Other annotation kinds need
   * setLayer after construction.
   */
  public XYAnnotationProperties(XYTextAnnotation annotation, Layer layer)
  {
    this.annotation = annotation;
    this.layer = layer;
  }

  public XYAnnotationProperties clone()
  {
    try
    {
      XYAnnotationProperties clone = (XYAnnotationProperties)super.clone();
      clone.annotation = CloneUtils.genericClone(annotation);
      clone.layer = CloneUtils.genericClone(layer);
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  public XYAnnotation getAnnotation()
  {
    return annotation;
  }

  public void setAnnotation(XYAnnotation annotation)
  {
    this.annotation = annotation;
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
