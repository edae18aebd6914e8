/*
 * Carries one WMI event object as a nested table and publishes it on a context as the wmiEvent
 * event. The static format and definition describe a single record that holds the name of the
 * request that produced the event and the event table itself. fireIn builds that record and hands
 * it to the context.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.plugin.device.wmi.Lres;

public class WmiEvent
{
  public static final String E_NAME = "wmiEvent";
  
  public static final String SOURCE_REQUEST_NAME = "sourceRequest";
  public static final String EVENT_OBJECT = "eventObject";
  
  /**
   * Holds the two fields that fireIn fills; the definition below uses it as its format.
   */
  private static TableFormat EFT_WMI_EVENT = new TableFormat(1, 1)
  {
    {
      addField(FieldFormat.create(SOURCE_REQUEST_NAME, 'S', Lres.get().getString("wmiEventSourceRequest")));
      addField(FieldFormat.create(EVENT_OBJECT, 'T', Lres.get().getString("wmiEventObject")));
    }
  };
  
  public static EventDefinition DEFINITION = new EventDefinition(E_NAME, EFT_WMI_EVENT, Lres.get().getString("wmiEvent"), "default")
  {
    {
      setLevel(EventLevel.INFO);
    }
  };
  
  protected DataTable eventObject;
  
  public WmiEvent(DataTable eventObjectDataTable)
  {
    eventObject = eventObjectDataTable;
  }
  
  public void fireIn(Context aContext, String sourceRequestName)
  {
    // The format comes from the definition the context holds under E_NAME, so that definition must
    // already be registered in the context before any event is fired.
    DataTable eventTable = new DataTable(aContext.getEventDefinition(E_NAME).getFormat());
    DataRecord eventRecord = eventTable.addRecord();
    
    eventRecord.setValue(SOURCE_REQUEST_NAME, sourceRequestName);
    eventRecord.setValue(EVENT_OBJECT, eventObject);
    
    aContext.fireEvent(E_NAME, eventTable);
  }
}
