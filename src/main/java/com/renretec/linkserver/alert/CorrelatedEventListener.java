/*
 * Listener for an alert's correlated event. When that event arrives, the trigger is deactivated
 * for the event's source context, and the alert status is refreshed if processEvent reports true.
 */
package com.renretec.linkserver.alert;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.LinkServer;

import org.apache.log4j.Logger;

class CorrelatedEventListener extends AlertEventListener
{

	public CorrelatedEventListener(final AlertContext alertContext, final EventTrigger trigger,
			final DataTableFilter filter)
	{
		super(alertContext, trigger, filter);
	}

	@Override
	public void handle(Event ev) throws EventHandlingException
	{
		Context con = LinkServer.getContextManager().get(ev.getContext(), getAlertContext().getCallerController());
		EventDefinition def = con != null ? con.getEventDefinition(ev.getName()) : null;

		// Events whose context cannot be found, or whose context does not define the event, are
		// dropped silently.
		if (def == null)
		{
			return;
		}

		try
		{
			Logger.getLogger("ag.alerts").debug("Deactivating for: " + con.getPath());

			if (getTrigger().processEvent(false, con, ev))
			{
				getAlertContext().updateStatus();
			}
		} catch (ContextException ex)
		{
			// Errors are logged and not rethrown, so a failed deactivation does not propagate out
			// of handle.
			Logger.getLogger("ag.alerts").error("Error deactivating event trigger", ex);
		}
	}

}
