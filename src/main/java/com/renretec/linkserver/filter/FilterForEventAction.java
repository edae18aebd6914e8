/*
 * Creates a new event filter for the calling user from one chosen event definition and then
 * redirects to the filter's configure action. The filter's single rule matches that event name on
 * the server context's path at NOTICE level. If the event has a format, the user may narrow the
 * rule with an expression they build.
 */
package com.renretec.linkserver.filter;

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

public class FilterForEventAction extends EventRelatedAction
{

  @Override
  protected void processEvent(ServerContext server, EventDefinition ed, ServerActionInput settings) throws ContextException
  {

    EventFilterManager ham = EventFilterManager.get();

    // The event name, cut to 48 characters, is made unique among the caller's existing filters by
    // generateChildName.
    String filterName = ham.getFiltersContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(ed.getName(),
        48));

    String filterDescription = StringUtils.makeName(ed.toString(), 100);

    EventFilter filter = new EventFilter(filterName, filterDescription);

    EventFilterContext con = ham.create(getCallerController().getUsername(), filter);

    EventFilterRule rule = new EventFilterRule(ed.toString(), server.getPath(), ed.getName());
    rule.setLevel(EventLevel.NOTICE);

    if (ed.getFormat() != null)
    {
      String expression = ServerExpressionBuilder.buildExpression(ed.getFormat(), getProcessor(), Lsres.get().getString("efBuildFilterExpression"),
          "st_eventfilter", null, Lsres.get().getString("efAllEventsWillTrigger"));

      // A null expression ends the action before the rule is added and before the redirect.
      if (expression == null)
      {
        return;
      }

      rule.setExpression(expression);
    }

    ham.addRule(con, rule);

    redirect(con, "configure", settings);
  }

}
