/*
 * Serves as an abstract base for alert listeners that hold an alert context, an event trigger and
 * an optional filter. The constructor hands the alert's caller controller to the parent listener,
 * and shouldHandle uses that same controller and the alert's context manager to test each event
 * against the filter. Any failure while matching is reported three ways: an error-level event on
 * the alert, a warning in the alerts log, and a rethrown EventHandlingException.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;

/**
 * Base listener that ties an alert to one trigger. Events pass an optional filter before they are
 * handled.
 */
abstract class AlertEventListener extends DefaultContextEventListener {
    private final EventTrigger trigger;
    private final AlertContext alertContext;
    private final DataTableFilter filter;

    /**
     * alertContext must be non-null, since its caller controller is read before any field is set.
     */
    public AlertEventListener(AlertContext alertContext, EventTrigger trigger, DataTableFilter filter) {
        super(alertContext.getCallerController());

        this.alertContext = alertContext;
        this.trigger = trigger;
        this.filter = filter;
    }

    public AlertContext getAlertContext() {
        return alertContext;
    }

    public EventTrigger getTrigger() {
        return trigger;
    }

    @Override
    public boolean shouldHandle(Event ev) throws EventHandlingException {
        // Without a filter every event is handled.
        if (filter != null) {
            try {
                // The event's context is resolved with the alert's caller controller, the same one
                // passed to the filter.
                ServerContext context = (ServerContext) alertContext.getContextManager().get(ev.getContext(), alertContext.getCallerController());
                // A false result rejects the event, so only events that pass the filter reach the
                // final true.
                if (!filter.pass(ev.getData(), EventsFilter.getEnvironment(ev), alertContext.getCallerController(), alertContext.getContextManager(), context, true)) {
                    return false;
                }
            } catch (Exception ex) {
                // The localized pattern takes the filter expression as its argument, and the
                // exception message is appended right after the formatted text.
                String msg = MessageFormat.format(Lsres.get().getString("alErrMatchingEventToFilter"), filter.getFilterExpression().toString()) + ex.getMessage();
                EventHelper.fireInfoEvent(alertContext, EventLevel.ERROR, msg);
                Log.ALERTS.warn(msg, ex);
                throw new EventHandlingException(ex);
            }
        }
        return true;
    }
}
