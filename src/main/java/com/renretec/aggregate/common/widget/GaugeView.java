/*
 * A bean holding a gauge's position and size as four floats, described by a shared one-record
 * table format with one float field per property. It can be built empty from that format or from
 * an existing data record. The getters and setters read and write the plain fields.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class GaugeView extends AggreGateBean implements Cloneable
{
  public static final String V_X = "x";
  public static final String V_Y = "y";
  public static final String V_HEIGHT = "height";
  public static final String V_WIDTH = "width";
  
  private float x;
  private float y;
  private float width;
  private float height;
  
  /**
   * Shared, mutable static format of exactly one record; the static block adds one 'F' field per
   * property, defaulting x and y to 0 and width and height to 1.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField(FieldFormat.create(V_X, 'F', Res.get().getString("chX"), 0f));
    FORMAT.addField(FieldFormat.create(V_Y, 'F', Res.get().getString("chY"), 0f));
    FORMAT.addField(FieldFormat.create(V_WIDTH, 'F', Res.get().getString("chWidth"), 1f));
    FORMAT.addField(FieldFormat.create(V_HEIGHT, 'F', Res.get().getString("chHeight"), 1f));
  }
  
  public GaugeView()
  {
    super(FORMAT);
  }
  
  /**
   * Starts from a given record instead of the shared format.
   */
  public GaugeView(DataRecord data)
  {
    super(data);
  }
  
  public float getX()
  {
    return x;
  }
  
  public void setX(float x)
  {
    this.x = x;
  }
  
  public float getY()
  {
    return y;
  }
  
  public void setY(float y)
  {
    this.y = y;
  }
  
  public float getWidth()
  {
    return width;
  }
  
  public void setWidth(float width)
  {
    this.width = width;
  }
  
  public float getHeight()
  {
    return height;
  }
  
  public void setHeight(float height)
  {
    this.height = height;
  }
}
