/*
 * Base for the listeners that feed events into an alert's trigger. It holds the alert context, the
 * trigger and an optional filter, and registers under the alert context's caller controller. Its
 * shouldHandle screens events by the filter, while subclasses supply handle.
 */
package com.renretec.linkserver.alert;

import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.linkserver.LinkServer;

abstract class AlertEventListener extends DefaultContextEventListener
{
	private EventTrigger trigger;
	private final AlertContext alertContext;
	
	private DataTableFilter filter;

	public AlertEventListener(final AlertContext alertContext, final EventTrigger trigger, final DataTableFilter filter)
	{
		super(alertContext.getCallerController());
		this.alertContext = alertContext;
		this.trigger = trigger;
		this.filter = filter;
	}

	public AlertContext getAlertContext()
	{
		return alertContext;
	}

	public EventTrigger getTrigger()
	{
		return trigger;
	}

	public DataTableFilter getFilter()
	{
		return filter;
	}

	@Override
	public boolean shouldHandle(Event ev) throws EventHandlingException
	{
		// With no filter every event is accepted; otherwise the filter sees the event data, the
		// event's environment, the alert's caller controller and the context manager.
		if (filter != null)
		{
			try
			{
				if (filter.pass(ev.getData(), EventsFilter.getEnvironment(ev), alertContext.getCallerController(), LinkServer.getContextManager()))
				{
					return true;
				}
				
				return false;
			} catch (Exception ex)
			{
				// Any failure inside the filter, as opposed to a plain false result, is rethrown
				// as EventHandlingException with the cause kept.
				throw new EventHandlingException("Error while passing alert event through a filter", ex);
			}
		}

		return true;
	}
}
