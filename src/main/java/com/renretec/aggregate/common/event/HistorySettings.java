/*
 * Bean of two history settings, limitTimeFrame (off) and timeFrame (24), plus a static TableFormat
 * built once in the static initializer. Its field names and A values match the bean's, and its
 * descriptions come from Cres.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * How far back an event filter's history goes: optionally only the events of the last so many
 * hours.
 */
public class HistorySettings
{
  public static final int DEFAULT_TIME_FRAME = 24;
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField("<limitTimeFrame><B><A=0><D=" + Cres.get().getString("efLimitTimeFrame") + ">");
    FORMAT.addField("<timeFrame><I><A=" + DEFAULT_TIME_FRAME + "><D=" + Cres.get().getString("efTimeFrame") + ">");
    // timeFrame's enabled property is bound to the limitTimeFrame value, tying the hour field to
    // the on/off field.
    FORMAT.addBinding("timeFrame#enabled", "{limitTimeFrame}");
  }
  
  private boolean limitTimeFrame;
  /**
   * Keeps its value while limiting is off; setTimeFrame accepts any int, zero and negatives
   * included.
   */
  private int timeFrame = DEFAULT_TIME_FRAME;
  
  public boolean isLimitTimeFrame()
  {
    return limitTimeFrame;
  }
  
  public void setLimitTimeFrame(boolean limitTimeFrame)
  {
    this.limitTimeFrame = limitTimeFrame;
  }
  
  /**
   * Hours back from now.
   */
  public int getTimeFrame()
  {
    return timeFrame;
  }
  
  public void setTimeFrame(int timeFrame)
  {
    this.timeFrame = timeFrame;
  }
}
