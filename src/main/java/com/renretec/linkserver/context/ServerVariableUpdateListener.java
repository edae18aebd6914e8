/*
 * Listener for a single variable: it checks the "variable" field of the event's data record
 * against the name given at construction, and only on a match passes the record's "value" table to
 * handleUpdate.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;

public abstract class ServerVariableUpdateListener extends ServerEventListener
{
  private String variable;

  public ServerVariableUpdateListener(String variable)
  {
    this.variable = variable;
  }

  public void handle(Event ev) throws EventHandlingException
  {
    if (ev.getData().rec().getString("variable").equals(variable))
    {
      handleUpdate(ev, ev.getData().rec().getDataTable("value"));
    }
  }

  public abstract void handleUpdate(Event ev, DataTable data) throws EventHandlingException;
}
