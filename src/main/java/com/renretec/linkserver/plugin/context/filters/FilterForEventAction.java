/*
 * Creates an event filter for the caller from a chosen event definition and opens its
 * configuration. processEvent derives a name and description, creates the filter through
 * EventFilterManager and adds a NOTICE-level rule for that event on that one context. When the
 * event has a format, it first asks for a filter expression.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.EventRelatedAction;
import com.renretec.linkserver.util.ServerExpressionBuilder;

public class FilterForEventAction extends EventRelatedAction {

  protected void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException {
    EventFilterManager eventFilterManager = EventFilterManager.get();
    // The event name goes through makeName with limit 48, then through generateChildName of the
    // caller's filters container.
    String name = eventFilterManager.getFiltersContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(ed.getName(), 48));
    String description = StringUtils.makeName(ed.toString(), 100);
    EventFilter filter = new EventFilter(name, description);
    
    EventFilterContext filterContext = eventFilterManager.create(getCallerController().getUsername(), filter);
    
    // The mask is the exact path of the context the action ran on, not a wildcard mask.
    EventFilterRule rule = new EventFilterRule(ed.toString(), con.getPath(), ed.getName());
    rule.setLevel(EventLevel.NOTICE);
    
    if (ed.getFormat() != null) {
    String expression = ServerExpressionBuilder.buildExpression(ed.getFormat(), getProcessor(), Lsres.get().getString("efBuildFilterExpression"), "st_eventfilter", null, Lsres.get().getString("efAllEventsWillTrigger"));
    // A null expression ends processing: no rule is added and no redirect happens.
    if (expression == null) {
      return;
    } else {
      rule.setExpression(expression);
    }
    }
    eventFilterManager.addRule(filterContext, rule);
    
    // Sends the caller on to the new filter's configure action with the original input.
    redirect(filterContext,"configure",parameters);
  }

}
