/*
 * Handles the correlated event for an event trigger. It resolves the event's source context, then
 * feeds the event to the trigger as a deactivating event. When the trigger reports that enough
 * events have arrived, it deactivates the alert for that context and refreshes the alert's status.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;

class CorrelatedEventListener extends AlertEventListener
{
  public CorrelatedEventListener(AlertContext alertContext, EventTrigger trigger, DataTableFilter filter)
  {
    super(alertContext, trigger, filter);
  }

  @Override
  public void handle(Event ev) throws EventHandlingException
  {
    // The source context is looked up by path under the alert's caller controller. Events whose
    // context cannot be resolved, or whose name has no definition there, are ignored.
    ServerContext con = (ServerContext) getAlertContext().getContextManager().get(ev.getContext(), getAlertContext().getCallerController());
    EventDefinition def = con != null ? con.getEventDefinition(ev.getName()) : null;
    if (def == null)
    {
      return;
    }

    try
    {
      Log.ALERTS.debug("Deactivating for: " + con.getPath());

      // processEvent(false, ...) returns false if the context is already inactive. Otherwise it
      // returns true only when the event count within the trigger's period reaches its count.
      if (getTrigger().processEvent(false, con, ev))
      {
        getTrigger().deactivateFor(getAlertContext(), con);
        getAlertContext().updateStatus();
      }
    }
    catch (ContextException ex)
    {
      // Deactivation failures are logged rather than passed back to the event dispatcher.
      Log.ALERTS.error("Error deactivating event trigger", ex);
    }
  }
}
