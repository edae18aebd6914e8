/*
 * Action that creates an alert for a chosen event of a context and then opens its configuration.
 * The new alert is named from the event name, described by the event definition text and created
 * for the calling user. It gets one event trigger matching the context path and the event, plus an
 * expression built interactively when the event has a format.
 */
package com.renretec.linkserver.alert;

import com.renretec.linkserver.plugin.context.alerts.EventTrigger;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.EventRelatedAction;
import com.renretec.linkserver.util.ServerExpressionBuilder;

public class AlertForEventAction extends EventRelatedAction
{

	@Override
	protected void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException
	{
		AlertManager am = AlertManager.get();

		// The event name is cut by makeName to 48, then passed to generateChildName of the user's
		// alerts context before it becomes the alert name.
		String name = am.getAlertsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(ed.getName(), 48));
		String description = StringUtils.makeName(ed.toString(), 100);

		Alert alert = new Alert(name, description);
		AlertContext ac = am.create(getCallerController().getUsername(), alert);

		EventTrigger et = new EventTrigger();
		et.setMask(con.getPath());
		et.setEvent(ed.getName());

		if (ed.getFormat() != null){
			String expression = ServerExpressionBuilder.buildExpression(ed.getFormat(), getProcessor(), Lsres.get().getString("alBuildTriggerExpression"), "st_alert", null, Lsres.get().getString("alAnyEventWillTrigger") );
			// When the builder returns null, the action ends here with no trigger added and no
			// redirect.
			if (expression == null)
				return;
			et.setExpression(expression);
		}
			
		am.addEventTrigger(ac, et);

		redirect(ac, "configure", parameters);
	}

}
