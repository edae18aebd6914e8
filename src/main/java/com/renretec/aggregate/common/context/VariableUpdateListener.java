/*
 * Filters update events by variable. handle reads the updated variable name and value from the
 * event's data record and calls handleUpdate only when the name matches. Subclasses supply
 * handleUpdate.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;

/**
 * Listens to "updated" events and passes on only the updates of one variable, with its new
 * value.
 */
public abstract class VariableUpdateListener extends DefaultContextEventListener
{
  private final String variable;
  
  /**
   * The superclass's no-argument constructor runs here.
   */
  public VariableUpdateListener(String variable)
  {
    this.variable = variable;
  }
  
  public VariableUpdateListener(String variable, Integer listenerCode)
  {
    super(null, listenerCode);
    this.variable = variable;
  }
  
  public String getVariable()
  {
    return variable;
  }
  
  @Override
  public void handle(Event event) throws EventHandlingException
  {
    DataTable data = event.getData();
    
    // Events with no data or no records are ignored.
    if (data == null || data.getRecordCount() == 0)
    {
      return;
    }
    
    DataRecord rec = data.rec();
    
    // A null variable lets every update through; otherwise the names must match exactly.
    if (variable != null && !variable.equals(rec.getString(AbstractContext.EF_UPDATED_VARIABLE)))
    {
      return;
    }
    
    handleUpdate(event, rec.getDataTable(AbstractContext.EF_UPDATED_VALUE));
  }
  
  public abstract void handleUpdate(Event event, DataTable value) throws EventHandlingException;
}
