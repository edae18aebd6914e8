/*
 * Bean of five column-visibility flags, all true by default, with a static TableFormat built once
 * from Cres descriptions. Its boolean fields carry the same names, and their A values match those
 * defaults.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Which columns an event filter shows in the event log.
 */
public class PrimaryVisibleFields
{
  /**
   * Filled in the static block below, before any instance exists.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField("<context><B><A=1><D=" + Cres.get().getString("efEventSourceContext") + ">");
    FORMAT.addField("<event><B><A=1><D=" + Cres.get().getString("efEventName") + ">");
    FORMAT.addField("<level><B><A=1><D=" + Cres.get().getString("efEventLevel") + ">");
    FORMAT.addField("<data><B><A=1><D=" + Cres.get().getString("data") + ">");
    FORMAT.addField("<acknowledgements><B><A=1><D=" + Cres.get().getString("efAckCount") + ">");
  }
  
  private boolean context = true;
  private boolean event = true;
  private boolean level = true;
  private boolean data = true;
  private boolean acknowledgements = true;
  
  public boolean isContext()
  {
    return context;
  }
  
  public void setContext(boolean context)
  {
    this.context = context;
  }
  
  public boolean isEvent()
  {
    return event;
  }
  
  public void setEvent(boolean event)
  {
    this.event = event;
  }
  
  public boolean isLevel()
  {
    return level;
  }
  
  public void setLevel(boolean level)
  {
    this.level = level;
  }
  
  public boolean isData()
  {
    return data;
  }
  
  public void setData(boolean data)
  {
    this.data = data;
  }
  
  public boolean isAcknowledgements()
  {
    return acknowledgements;
  }
  
  public void setAcknowledgements(boolean acknowledgements)
  {
    this.acknowledgements = acknowledgements;
  }
  
  /**
   * The acknowledgements column, under its short name.
   */
  public boolean isAck()
  {
    return acknowledgements;
  }
  
  /**
   * Writes the same field as setAcknowledgements, so whichever of the two is called last wins.
   */
  public void setAck(boolean ack)
  {
    this.acknowledgements = ack;
  }
}
