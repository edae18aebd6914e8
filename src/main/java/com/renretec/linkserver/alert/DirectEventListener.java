/*
 * Listener for the event that raises an alert. It resolves the event's source context and lets the
 * trigger decide whether to activate. If the trigger activates, it raises an alert event on the
 * alert context with a cause text and a level, then records that alert against the source context
 * in the trigger.
 */
package com.renretec.linkserver.alert;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class DirectEventListener extends AlertEventListener
{
	public DirectEventListener(final AlertContext alertContext, final EventTrigger trigger,
			final DataTableFilter filter)
	{
		super(alertContext, trigger, filter);
	}

	@Override
	public void handle(Event ev) throws EventHandlingException
	{
		Context con = LinkServer.getContextManager().get(ev.getContext(), getAlertContext().getCallerController());
		EventDefinition def = con != null ? con.getEventDefinition(ev.getName()) : null;

		if (def == null)
		{
			return;
		}

		// processEvent with true reports whether this event activates the trigger; when it returns
		// false, nothing else happens.
		if (getTrigger().processEvent(true, con, ev))
		{
			try
			{
				Logger.getLogger("ag.alerts").debug("Activating for: " + con.getPath());

				if (getTrigger().getCorrelated().length() == 0)
				{
					// Without a correlated event the trigger is deactivated right away
					getTrigger().deactivateFor(con);
				}

				String cause;
				// def and con are both non-null at this point, so the cause names the event
				// definition and the context in their string forms.
				cause = MessageFormat.format(Lsres.get().getString("alCauseEvent"), def != null ? def.toString() : ev.getName(), con != null ? con.toString() : ev.getContext());

				// A trigger level of -1 defers to the event: a trigger level of -1 with event
				// level 2 gives 2, while a trigger level of 3 gives 3 whatever the event's level.
				int level = getTrigger().getLevel() != -1 ? getTrigger().getLevel() : ev.getLevel();

				Event alert = getAlertContext().raiseAlert(getTrigger(), cause, ev.getContext(), ev.getName(), level, null, ev.getData());

				getTrigger().activateFor(con, alert);
			} catch (ContextException ex)
			{
				// Failures are only logged, and activateFor is skipped when raiseAlert throws.
				Logger.getLogger("ag.alerts").error("Error raising alert", ex);
			}
		}
	}

}
