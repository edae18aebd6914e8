/*
 * Runs the corrective actions configured for one alert event, normally on another thread through
 * Runnable. For each row of actionsData it may evaluate the row's condition against the event
 * data, then expands a context mask into contexts. It runs the named action non-interactively in
 * each of those contexts. Progress, skips and per-action errors are reported as info events on the
 * alert context, while any exception is only logged.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class CorrectiveActionExecutor implements Runnable
{
  /**
   * All three fields are set once in the constructor, and run() copes with a null alertEvent when
   * it reads the event data.
   */
  private final AlertContext alertContext;
  private final Event alertEvent;
  private final DataTable actionsData;

  public CorrectiveActionExecutor(AlertContext alertContext, Event alertEvent, DataTable actionsData)
  {
    this.alertContext = alertContext;
    this.alertEvent = alertEvent;
    this.actionsData = actionsData;
  }

  @Override
  public void run()
  {
    try
    {
      // The event's table is the data handed to condition evaluation and to each action run; with
      // no event it stays null.
      DataTable data = alertEvent != null ? alertEvent.getData() : null;

      // Each record describes one action: its context mask, action name, input table, optional
      // condition and the runFromSource flag.
      for (DataRecord rec : actionsData)
      {
        String mask = rec.getString("mask");
        String actionName = rec.getString("action");
        DataTable inputData = rec.getDataTable("input");
        String expression = rec.getString("condition");
        boolean runFromSource = rec.getBoolean("runFromSource");

        // An empty condition means the action always runs. A non-empty one is evaluated with the
        // alert context as the default context and the user context's caller controller.
        if (expression.length() > 0)
        { // Evaluating activation expression

          Evaluator evaluator = new Evaluator(alertContext.getContextManager(), alertContext, data, alertContext.getUserContext().getCallerController());
          if (!evaluator.evaluateToBoolean(new Expression(expression)))
          {
            // A skipped action is reported at NOTICE level as "mask:action", and the loop moves on
            // to the next record.
            String msg = MessageFormat.format(Lsres.get().getString("alSkippingCorrectiveAction"), mask + ":" + actionName);
            EventHelper.fireInfoEvent(alertContext, EventLevel.NOTICE, msg);
            continue;
          }
        }

        // Executing non-interactive action

        mask = runFromSource ? alertEvent.getData().rec().getString("context") : mask;

        // When runFromSource is set, the mask was just replaced by the event data's "context"
        // field, so the action targets the context the alert came from. A mask may expand to
        // several contexts, and each one gets its own run.
        List<Context> contexts = ContextUtils.expandMaskToContexts(mask, (ContextManager) Server.getContextManager(), alertContext.getCallerController());
        for (Context actionContext : contexts)
        {
          String msg = MessageFormat.format(Lsres.get().getString("alNonInteractiveActionExecuting"), actionName, actionContext.toDetailedString());
          EventHelper.fireInfoEvent(alertContext, EventLevel.INFO, msg);
          Log.ALERTS.info("Executing action '" + actionName + "' in context '" + actionContext.getPath() + "' for alert '" + alertContext.getPath() + "'");

          ActionExecutionMode mode = new ActionExecutionMode(100);
          // The action runs with the event data as its environment data and the record's input
          // table, under the alert's caller controller.
          Map<String, String> errors = ServerActionHelper.executeNonInteractively(actionContext, actionName, data, inputData, EventsFilter.getEnvironment(alertEvent), mode, alertContext.getCallerController());

          for (Map.Entry e : errors.entrySet())
          {
            // Each entry in the returned error map becomes a separate WARNING event, with the
            // entry's key appended to the message.
            String err = MessageFormat.format(Lsres.get().getString("alNonInteractiveActionError"), actionName, actionContext.toDetailedString());
            EventHelper.fireInfoEvent(alertContext, EventLevel.WARNING, err + e.getKey());
          }
        }
      }
    }
    catch (Exception ex)
    {
      // An exception here also abandons the remaining actions and contexts, and it is logged
      // rather than rethrown.
      Log.ALERTS.error("Error executing non-interactive actions on alert", ex);
    }
  }
}
