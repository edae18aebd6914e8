/*
 * Holds a status number together with a display colour, on a two-field FORMAT table that is built
 * once in the static block and used by every constructor.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.awt.Color;

public class DeviceStatus extends AggreGateBean implements Cloneable {
  public static TableFormat FORMAT = new TableFormat(1, 1);

  private int status;
  private Color color;

  static {
    // Each field comes from a format string: a name, a type tag and a localized description in D=.
    FORMAT.addField("<status><I><D=" + Cres.get().getString("status") + ">");
    FORMAT.addField("<color><C><D=" + Cres.get().getString("color") + ">");
  }

  public DeviceStatus() {
    super(FORMAT);
  }

  public DeviceStatus(DataRecord data) {
    super(FORMAT, data);
  }

  /**
   * Binds FORMAT through this() before it sets either value.
   */
  public DeviceStatus(int status, Color color) {
    this();
    this.color = color;
    this.status = status;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  /**
   * Returns a shallow copy, so the copy and the source share one Color reference.
   */
  @Override
  public DeviceStatus clone() {
    try {
      return (DeviceStatus)super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
