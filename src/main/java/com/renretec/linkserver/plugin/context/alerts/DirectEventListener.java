/*
 * Handles the trigger's main event. Each event from a context that defines it is counted through
 * processEvent; once the threshold is reached, an alert is raised with the event's data. If the
 * trigger has a correlated event, the trigger is also marked active for that context, so that
 * CorrelatedEventListener can later deactivate it. The alert status is refreshed in either case.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;

import java.text.MessageFormat;

public class DirectEventListener extends AlertEventListener
{
  public DirectEventListener(AlertContext alertContext, EventTrigger trigger, DataTableFilter filter)
  {
    super(alertContext, trigger, filter);
  }

  public void handle(Event ev) throws EventHandlingException
  {
    // Events from unresolvable contexts, or with no event definition there, are dropped before
    // anything is counted.
    ServerContext con = (ServerContext) getAlertContext().getContextManager().get(ev.getContext(), getAlertContext().getCallerController());
    EventDefinition def = con != null ? con.getEventDefinition(ev.getName()) : null;
    if (def == null)
    {
      return;
    }

    // Passing true means the event is ignored while the trigger is already active for this
    // context. Otherwise the alert fires once count events have fallen within period.
    if (getTrigger().processEvent(true, con, ev))
    {
      try
      {
        Log.ALERTS.debug("Activating for: " + con.getPath());

        String cause = MessageFormat.format(Lsres.get().getString("alCauseEvent"), def != null ? def.toString() : ev.getName(), con != null ? con.toString() : ev.getContext());
        // ALERT_LEVEL_AS_EVENT (-1) keeps the source event's level. For example, a trigger level
        // of -1 with an event level of 3 gives an alert at level 3, while a trigger level of 2
        // always gives 2.
        int level = getTrigger().getLevel() != EventTrigger.ALERT_LEVEL_AS_EVENT ? getTrigger().getLevel() : ev.getLevel();
        Event alert = getAlertContext().raiseAlert(getTrigger(), cause, ev.getContext(), ev.getName(), level, null, ev.getData());

        if (getTrigger().isActivationSupported())
        {
          // Activation is recorded only when a correlated event name is set, as checked by
          // isActivationSupported.
          getTrigger().activateFor(getAlertContext(), con, alert);
        }

        getAlertContext().updateStatus();
      }
      catch (ContextException ex)
      {
        // An alert that cannot be raised is logged, and the listener keeps handling later events.
        Log.ALERTS.error("Error raising alert", ex);
      }
    }
  }
}
