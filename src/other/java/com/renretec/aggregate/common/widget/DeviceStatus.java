/*
 * A bean pairing an integer status with a color, described by a one-record format that holds an
 * integer field and a color field with localized descriptions.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.awt.Color;

public class DeviceStatus extends AggreGateBean implements Cloneable
{
  public static TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField("<status><I><D=" + Cres.get().getString("status") + ">");
    FORMAT.addField("<color><C><D=" + Cres.get().getString("color") + ">");
  }
  
  private int status;
  private Color color;
  
  public DeviceStatus()
  {
    super(FORMAT);
  }
  
  public DeviceStatus(DataRecord data)
  {
    super(data);
  }
  
  /**
   * Calls the format-based constructor first, then stores both values.
   */
  public DeviceStatus(int status, Color color)
  {
    this();
    
    this.color = color;
    this.status = status;
  }
  
  public int getStatus()
  {
    return status;
  }
  
  public void setStatus(int status)
  {
    this.status = status;
  }
  
  public Color getColor()
  {
    return color;
  }
  
  public void setColor(Color color)
  {
    this.color = color;
  }
  
  /**
   * Returns super.clone cast to DeviceStatus; the checked exception is wrapped in
   * IllegalStateException, so callers need no try block.
   */
  @Override
  public DeviceStatus clone()
  {
    try
    {
      return (DeviceStatus) super.clone();
    } catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
}
