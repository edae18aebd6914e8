/*
 * Records the synchronization state of one setting. Synchronization code writes it and readers
 * query it. Each field is volatile, so a write made in one thread is seen by other threads without
 * locking. FORMAT lays the same data out as a table row, with an added name field that identifies
 * the setting.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;

/**
 * Synchronization state of one device setting: when it was last synchronized, how long that took,
 * in which direction, the last error and whether a server-side change still waits to reach the
 * device.
 */
public class DeviceSettingStatus
{
  /**
   * Values for direction. A new status holds DIRECTION_NONE until a synchronization sets another
   * value.
   */
  public static final int DIRECTION_NONE = 0;
  public static final int DIRECTION_DEVICE_TO_SERVER = 1;
  public static final int DIRECTION_SERVER_TO_DEVICE = 2;
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    // The name field has no matching property in this class; it says which setting a row belongs
    // to.
    FORMAT.addField("<name><S><D=" + Cres.get().getString("name") + ">");
    FORMAT.addField("<time><D><F=N><D=" + Cres.get().getString("time") + ">");
    FORMAT.addField("<duration><L><F=N><D=" + Cres.get().getString("duration") + ">");
    FORMAT.addField("<updated><B><D=" + Cres.get().getString("updated") + ">");
    FORMAT.addField("<direction><I><D=" + Cres.get().getString("direction") + ">");
    FORMAT.addField("<error><S><F=N><D=" + Cres.get().getString("error") + ">");
  }
  
  /**
   * Volatile covers each field on its own. Fields set one after another are not read as a unit, so
   * a reader can see the time from one pass and the error from another.
   */
  private volatile Date time;
  /**
   * A Long so that it stays null until set, which differs from a duration of 0.
   */
  private volatile Long duration;
  private volatile boolean updated;
  private volatile int direction = DIRECTION_NONE;
  private volatile String error;
  
  public Date getTime()
  {
    return time;
  }
  
  public void setTime(Date time)
  {
    this.time = time;
  }
  
  public Long getDuration()
  {
    return duration;
  }
  
  public void setDuration(Long duration)
  {
    this.duration = duration;
  }
  
  public boolean isUpdated()
  {
    return updated;
  }
  
  public void setUpdated(boolean updated)
  {
    this.updated = updated;
  }
  
  public int getDirection()
  {
    return direction;
  }
  
  public void setDirection(int direction)
  {
    this.direction = direction;
  }
  
  public String getError()
  {
    return error;
  }
  
  public void setError(String error)
  {
    this.error = error;
  }
  
  @Override
  public String toString()
  {
    // Prints direction as its number, for example 1 for device to server.
    return "DeviceSettingStatus [time=" + time + ", duration=" + duration + ", updated=" + updated + ", direction=" + direction + ", error=" + error + "]";
  }
}
