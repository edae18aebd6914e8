/*
 * Holds a gauge's position and size as four floats, backed by a one-record TableFormat whose field
 * names match the x, y, width and height properties.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

public class SimpleGaugeView extends AggreGateBean implements Cloneable
{
  /**
   * These keys name the FORMAT fields and match the getter and setter property names.
   */
  public static final String V_X = "x";
  public static final String V_Y = "y";
  public static final String V_HEIGHT = "height";
  public static final String V_WIDTH = "width";
  
  private float x;
  private float y;
  private float width;
  private float height;
  
  /**
   * Both constructors pass the shared FORMAT. It is already built because static initialization
   * finishes before any constructor runs, even though FORMAT is declared below them.
   */
  public SimpleGaugeView()
  {
    super(FORMAT);
  }
  
  public SimpleGaugeView(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  /**
   * In the format, x and y default to 0 and width and height default to 1.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  static
  {
    FORMAT.addField(FieldFormat.create(V_X, 'F', Res.get().getString("chX"), 0f));
    FORMAT.addField(FieldFormat.create(V_Y, 'F', Res.get().getString("chY"), 0f));
    FORMAT.addField(FieldFormat.create(V_WIDTH, 'F', Res.get().getString("chWidth"), 1f));
    FORMAT.addField(FieldFormat.create(V_HEIGHT, 'F', Res.get().getString("chHeight"), 1f));
  }
  
  public float getX()
  {
    return x;
  }
  
  public void setX(float value)
  {
    x = value;
  }
  
  public float getY()
  {
    return y;
  }
  
  public void setY(float value)
  {
    y = value;
  }
  
  public float getWidth()
  {
    return width;
  }
  
  public void setWidth(float value)
  {
    width = value;
  }
  
  public float getHeight()
  {
    return height;
  }
  
  public void setHeight(float value)
  {
    height = value;
  }
}
