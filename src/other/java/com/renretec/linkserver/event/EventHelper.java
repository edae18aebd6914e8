/*
 * Static helpers for firing info and updated events on server contexts and for deciding whether an
 * event passes a listener's realtime filter. The path-based fireInfoEvent resolves the context
 * through the server context manager and delegates to the Context overload. shouldHandleEvent
 * looks up the caller's filter by listener code.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.context.ServerContextManager;

import java.util.Map;

import org.apache.log4j.Logger;

public class EventHelper {

  public static void fireInfoEvent(Context con, int level, String info) {
    con.fireEvent("info", level, new Object[]{info});
  }

  public static void fireInfoEvent(String context, int level, String info) {
    ServerContextManager contextManager = LinkServer.getContextManager();
    // Until the context manager exists, the event is silently skipped.
    if (contextManager == null) {
      return;
    }

    Context con = contextManager.get(context, LinkServer.getCallerController());

    if (con != null) {
      fireInfoEvent(con, level, info);
    } else {
      // An unknown context path is a hard error, unlike a missing manager.
      throw new IllegalStateException(Cres.get().getString("conNotAvail") + context);
    }
  }

  public static void fireUpdatedEvent(Context con, String variable, CallerController caller) {
    try {
      // Payload: the variable name, its current value as read for that caller, and the caller's
      // username, or null when there is no caller.
      con.fireEvent(
          "updated",
          new Object[]{
              variable,
              con.getVariable(variable, caller),
              caller != null ? caller.getUsername() : null
          }
      );
    } catch (ContextException ex) {
      throw new ContextRuntimeException(ex);
    }
  }

  public static boolean shouldHandleEvent(Event ev, CallerController<ServerCallerData> callerController, Integer listenerCode) throws EventHandlingException {
    try {
      CallerController<ServerCallerData> caller = callerController;

      // Without a listener code or a caller there is no filter to apply, so the event is handled.
      if (listenerCode == null || caller == null) {
        return true;
      }

      Map<Integer, EventsFilter> filters = caller.getCallerData().getRealtimeEventFilters();

      EventsFilter activeFilter = filters != null ? filters.get(listenerCode) : null;

      // A listener with no registered filter accepts every event.
      if (activeFilter == null || activeFilter.pass(ev, caller, LinkServer.getContextManager())) {
        return true;
      }

      Logger.getLogger("ag.context.events").debug("Event '" + ev + "' did not pass through a filter '" + activeFilter + "', not handling");

      return false;
    } catch (Exception ex) {
      throw new EventHandlingException(ex.getMessage(), ex);
    }
  }

}
