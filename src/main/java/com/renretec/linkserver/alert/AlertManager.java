/*
 * Eagerly created singleton through which a user's alerts are created, checked, deleted and given
 * triggers. Every operation goes through the context manager with the server's caller controller.
 * Alerts are created and deleted by calling functions on the user's alerts context, and triggers
 * are appended as records to the alert context's eventTriggers or variableTriggers variable.
 */
package com.renretec.linkserver.alert;

import com.renretec.linkserver.plugin.context.alerts.EventTrigger;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

public class AlertManager
{
	private static AlertManager INSTANCE = new AlertManager();

	private AlertManager()
	{
	}

	public static AlertManager get()
	{
		return INSTANCE;
	}

	/**
	 * True when a context exists under the alert context name built from the user and alert names.
	 */
	public boolean exists(String user, String alert){
		if (Server.getContextManager().get(ContextUtils.alertContextName(user, alert), Server.getCallerController()) != null)
			return true;
		else
			return false;
	}
	
	public AlertContext create(String username, Alert alert) throws ContextException
	{
		AlertsContext ac = getAlertsContext(username);

		if (ac == null)
			throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.alertsContextName(username));

		// The alert bean is converted to a table in Alert.FORMAT for the create function. The new
		// child is then looked up by the alert's name, so the name must be set before calling.
		ac.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(alert, Alert.FORMAT, true));

		return (AlertContext) ac.getChild(alert.getName(), Server.getCallerController());
	}
	
	public AlertsContext getAlertsContext(String username){
		return (AlertsContext) Server.getContextManager().get(ContextUtils.alertsContextName(username), Server.getCallerController());
	}
	
	public void delete(String username, String alert) throws ContextException{
		AlertsContext con = getAlertsContext(username);
		// The alert name is passed as the only argument of the delete function.
		con.callFunction("delete", Server.getCallerController(), new Object[]{alert});
	}
	
	public void addEventTrigger(AlertContext alertContext, EventTrigger trigger) throws DataTableException, ContextException{
		// Each trigger adder converts its bean with that trigger class's FORMAT before adding the
		// record to the matching variable.
		alertContext.addVariableRecord("eventTriggers", Server.getCallerController(), DataTableConversion.beanToRecord(trigger, EventTrigger.FORMAT, true, false));
	}
	
	public void addVariableTrigger(AlertContext alertContext, VariableTrigger trigger) throws DataTableException, ContextException{
		alertContext.addVariableRecord("variableTriggers", Server.getCallerController(), DataTableConversion.beanToRecord(trigger, VariableTrigger.FORMAT, true, false));
	}
}
