/*
 * Runnable that carries out the server actions configured for an alert once it has raised an
 * event. Each record of the actions table names a context mask, an action and its input. run
 * expands the mask into contexts as the alert's caller controller sees them, then executes the
 * action in each context without user interaction, passing along the alert event's data and the
 * record's input table.
 */
package com.renretec.linkserver.alert;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Executes a pre-configured list of Server Actions with pre-configured inputs in response to an Alert generated.
 */
public class AlertActionExecutor implements Runnable {

    /**
     * One row per action to run, read through its mask, action and input fields.
     */
    private final DataTable actionsData;
    private final AlertContext alertContext;
    private final Event alertEvent;

    public AlertActionExecutor(final AlertContext alertContext, final Event alertEvent, final DataTable actionsData) {
        this.alertContext = alertContext;
        this.alertEvent = alertEvent;
        this.actionsData = actionsData;
    }

    @Override
    public void run() {
        // A single try covers the whole loop, so the first exception stops every remaining action
        // and context and is only logged.
        try {
            for (final DataRecord rec : actionsData) {
                String mask = rec.getString("mask");
                final String actionName = rec.getString("action");
                final DataTable inputData = rec.getDataTable("input");
                final List<Context> contexts = ContextUtils.expandMaskToContexts(mask, LinkServer.getContextManager(), alertContext.getCallerController());
                
                for (Context actionContext : contexts) {
                    Logger.getLogger("ag.alerts").info("Executing action '" + actionName + "' in context '" + actionContext.getPath() + "' for alert '" + alertContext.getPath() + "'");
                    final Map<String, String> errors = ServerActionHelper.executeNonInteractively(actionContext, actionName, alertEvent.getData(), inputData, alertContext.getCallerController());
                    
                    // Only the keys of the error map are reported. Each key yields one info event
                    // on the alert context at level 3, whose text is the localized message for the
                    // action and context followed by the key.
                    for (Map.Entry e : errors.entrySet()) {
                        final String msg = MessageFormat.format(Lsres.get().getString("alNonInteractiveActionError"), actionName, actionContext.toDetailedString());
                        EventHelper.fireInfoEvent(alertContext, 3, msg + e.getKey());
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger("ag.alerts").error("Error executing non-interactive actions on alert", ex);
        }
    }
}
