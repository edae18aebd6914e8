/*
 * Opens an event log of the defining context's alert events that have no acknowledgement records.
 * It builds a filter and stores it in the caller's history filter map under a random listener
 * code. It then passes that same code to showEventLog, which ties the log view to the filter.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.context.ServerCallerData;

import java.util.Map;

public class ShowPendingAlertsAction extends ServerAction
{
  @Override
  public ActionResult execute(ServerActionInput parameters)
    {
      // Math.random() is below 1, so the code falls between 0 and Integer.MAX_VALUE minus one.
      int listenerCode = (int) (Math.random() * Integer.MAX_VALUE);

      CallerController<ServerCallerData> caller = getCallerController();
      Map<Integer, EventsFilter> filters = caller.getCallerData().getHistoryEventFilters();

      EventsFilter filter = new EventsFilter();

      String expr = "records({env/acknowledgements}) == 0";
      EventFilterRule rule = new EventFilterRule(getDefiningContext().getPath(), "alert", null, expr);

      filter.addRule(rule);
      filters.put(listenerCode, filter);

      getProcessor().showEventLog(Lsres.get().getString("alPendingAlerts") + ": " + getDefiningContext().toString(), new EntityList(getDefiningContext().getPath(), "alert"),
          false, true, true, false, false, true, true, false, listenerCode, null, null);

      // Returns null, because the visible result is the event log opened above.
      return null;
    }
}
