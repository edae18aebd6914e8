/*
 * Static helpers that fire the standard info and updated events on contexts and decide whether an
 * event may be delivered to a caller. The info helpers build a one-value data table from the
 * context's info event definition, and the updated helpers send the variable name, its value and a
 * caller name. shouldHandleEvent checks the event's permissions first and then the caller's
 * realtime filter for the given listener code.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;

import java.util.Map;

public class EventHelper
{

  public static void fireInfoEvent(Context con, int level, String info)
  {
    // The context must define an info event, and the info string becomes the single value of its
    // data table.
    con.fireEvent("info", level,
            new SimpleDataTable(con.getEventDefinition("info").getFormat(),
                    new Object[]{info}));
  }

  public static void fireInfoEvent(Context con, int level, String info, FireEventRequestController request)
  {
    SimpleDataTable eventData = new SimpleDataTable(con.getEventDefinition("info").getFormat(),
            new Object[]{info});

    con.fireEvent("info", eventData, level, null, null, null, null, request);
  }

  public static void fireInfoEvent(String context, int level, String info)
  {
    ServerContextManager contextManager = Server.getContextManager();

    if (contextManager == null)
    {
      // Before a context manager exists, the message is dropped without an error.
      return;
    }

    Context con = contextManager.get(context, Server.getCallerController());

    if (con != null)
    {
      fireInfoEvent(con, level, info);
    } else
    {
      // A missing context is an error here, unlike a missing manager.
      throw new IllegalStateException(Cres.get().getString("conNotAvail") + context);
    }
  }

  public static void fireUpdatedEvent(Context con, String variable, DataTable value)
  {
    // The third value, the caller name, is null because no caller is known.
    con.fireEvent("updated", new Object[]{variable, value, null});
  }

  public static void fireUpdatedEvent(Context con, String variable, CallerController caller)
  {
    try
    {
      // The value is read back from the context for this caller, so the event carries the
      // variable's current value.
      con.fireEvent("updated", new Object[]{variable, con.getVariable(variable, caller),
                caller != null ? caller.getUsername() : null});
    } catch (ContextException ex)
    {
      // The checked exception is wrapped so callers need not declare ContextException.
      throw new ContextRuntimeException(ex);
    }
  }

  public static boolean shouldHandleEvent(Event ev, ContextManager contextManager, CallerController<ServerCallerData> callerController, Integer listenerCode) throws EventHandlingException{
    try
    {
      // The permission check runs only when the event permissions, caller, manager and caller data
      // are all present. If any of them is missing, the event is not rejected here.
      if (ev.getPermissions() != null && callerController != null && contextManager != null && callerController.getCallerData() != null){
        Context accessedContext = contextManager.get(ev.getContext(), callerController);
        if (!Server.getPermissionChecker().has(callerController, ev.getPermissions(), accessedContext, null)){
          return false;
        }
      }
      if (listenerCode != null && callerController != null && callerController.getCallerData() != null)
      {
        Map<Integer, EventsFilter> filters = callerController.getCallerData().getRealtimeEventFilters();
        EventsFilter activeFilter = filters != null ? filters.get(listenerCode) : null;
        // A listener with no registered filter receives every event. If a filter is registered,
        // the event must pass it.
        if (activeFilter != null && !activeFilter.pass(ev, callerController, (ContextManager) Server.getContextManager(), true)){
          Log.CONTEXT_EVENTS.debug("Event '" + ev + "' did not pass through a filter '" + activeFilter + "', not handling");
          return false;
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure, including one in the permission lookup, reaches the caller as an
      // EventHandlingException.
      throw new EventHandlingException(ex.getMessage(),ex);
    }
    return true;
  }


}
