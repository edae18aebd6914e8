/*
 * Action that creates an alert for a variable of a context and then opens its configuration. It
 * names and describes the alert from the variable definition and creates it for the calling user.
 * It then attaches a variable trigger on the context path and the variable, with an expression
 * built from the variable's format; the builder is asked again while it returns an empty
 * expression.
 */
package com.renretec.linkserver.alert;

import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.util.ServerExpressionBuilder;

public class AlertForVariableAction extends VariableRelatedAction
{

	@Override
	protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
	{
		AlertManager am = AlertManager.get();

		String name = am.getAlertsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
		String description = StringUtils.makeName(vd.toString(), 100);

		Alert alert = new Alert(name, description);
		AlertContext ac = am.create(getCallerController().getUsername(), alert);

		VariableTrigger vt = new VariableTrigger();
		vt.setMask(con.getPath());
		vt.setVariable(vd.getName());

		// The definition's own format is preferred; when that is null, the format is read from the
		// variable's current value in the context.
		TableFormat format = vd.getFormat() != null ? vd.getFormat() : con.getVariable(vd.getName(), getCallerController()).getFormat();

		if (format != null)
		{
			// Ask again until a non-empty expression is built or the user cancels
			String expression;
			boolean repeat;

			do
			{
				expression = ServerExpressionBuilder.buildExpression(format, getProcessor(), Lsres.get().getString("alBuildTriggerExpression"), "st_alert", null, null);

				// Null ends the action before any trigger is added or any redirect happens,
				// whereas an empty string loops instead.
				if (expression == null)
					return;

				vt.setExpression(expression);

				repeat = false;

				if (expression.length() == 0)
				{
					getProcessor().showMessage(Lsres.get().getString("alFieldMustBeSelected"));
					repeat = true;
				}
			} while (repeat);
		}

		// When no format is found, the trigger is added without an expression.
		am.addVariableTrigger(ac, vt);

		redirect(ac, "configure", parameters);
	}

}
