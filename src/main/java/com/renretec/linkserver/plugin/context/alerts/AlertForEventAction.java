/*
 * Creates an alert for the caller's user from an event definition and attaches an event trigger
 * for that event, masked to the context the action was invoked on. When the event has a format,
 * the user is first asked to build a trigger expression. The action then redirects to the new
 * alert's configure action.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.EventRelatedAction;
import com.renretec.linkserver.util.ServerExpressionBuilder;

public class AlertForEventAction extends EventRelatedAction {

  protected void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException {

    AlertManager alertManager = AlertManager.get();

    // The child name is derived from the event name with a limit of 48 and resolved against the
    // user's alerts context. The description uses a limit of 100.
    String name = alertManager.getAlertsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(ed.getName(), 48));
    String description = StringUtils.makeName(ed.toString(), 100);

    Alert alert = new Alert(name, description);

    AlertContext alertContext = alertManager.create(getCallerController().getUsername(), alert);

    EventTrigger et = new EventTrigger();
    et.setMask(con.getPath());
    et.setEvent(ed.getName());

    if (ed.getFormat() != null) {
      String expression = ServerExpressionBuilder.buildExpression(ed.getFormat(),
                                                                  getProcessor(),
                                                                  Lsres.get().getString("alBuildTriggerExpression"),
                                                                  "st_alert",
                                                                  null,
                                                                  Lsres.get().getString("alAnyEventWillTrigger"));
      // The alert already exists at this point. A null expression therefore leaves the alert in
      // place without this trigger and skips the redirect.
      if (expression == null) {
        return;
      }
      et.setExpression(expression);

    }

    // With no event format, the trigger carries only the mask and the event name, with no
    // expression.
    alertManager.addEventTrigger(alertContext, et);

    redirect(alertContext, "configure", parameters);

  }

}
