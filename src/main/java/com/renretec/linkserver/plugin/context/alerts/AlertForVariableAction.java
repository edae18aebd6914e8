/*
 * Creates an alert for a variable after the user picks between value tracking and a forthcoming
 * SLA violation. Value tracking builds a trigger expression from the variable's format and prompts
 * again while the expression is empty. The SLA path hands option gathering and expression building
 * to SlaViolationAlertBuilder. Both paths create the alert under the caller's user, attach one
 * variable trigger masked to the current context, and redirect to the alert's configure action.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.util.ServerExpressionBuilder;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class AlertForVariableAction extends VariableRelatedAction {

  /**
   * These are the option keys passed to selectOption. The LinkedHashMap keeps value tracking
   * listed first, and value tracking is also the default choice.
   */
  private static final int TYPE_VALUE = 0;
  private static final int TYPE_SLA = 1;

  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException {
    Map<Integer, String> options = new LinkedHashMap<>();
    options.put(TYPE_VALUE, Lsres.get().getString("alertVariableValueTracking"));
    options.put(TYPE_SLA, Lsres.get().getString("alertForthcomingSlaViolation"));

    // A null result is treated as cancellation, and nothing is created.
    Integer type = ServerActionHelper.selectOption(Cres.get().getString("type"), options, TYPE_VALUE, getProcessor());
    if (type == null)
      return;

    // type is unboxed for the comparison. Any non-null key other than TYPE_VALUE goes to the SLA
    // path.
    if (type == TYPE_VALUE)
      createValueTrackingAlert(con, vd, parameters);
    else
      createSlaAlert(con, vd, parameters);
  }

  protected void createValueTrackingAlert(ServerContext con, VariableDefinition vd, ServerActionInput parameters) throws ContextException, DataTableException {
    AlertManager alertManager = AlertManager.get();

    String name = alertManager.getAlertsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
    String description = StringUtils.makeName(vd.toString(), 100);

    Alert alert = new Alert(name, description);

    AlertContext alertContext = alertManager.create(getCallerController().getUsername(), alert);

    VariableTrigger vt = new VariableTrigger();
    vt.setMask(con.getPath());
    vt.setVariable(vd.getName());

    // The definition's own format is preferred. Otherwise the format of the live variable value,
    // read with the caller's controller, is used. With no format at all, the trigger gets no
    // expression.
    TableFormat format = vd.getFormat() != null ? vd.getFormat() : con.getVariable(vd.getName(), getCallerController()).getFormat();

    if (format != null) {
      boolean repeat;
      do {
        String expression = ServerExpressionBuilder.buildExpression(format, getProcessor(),
                                                                    Lsres.get().getString("alBuildTriggerExpression"),
                                                                    "st_alert", null, null);
        // A null expression abandons the action after the alert was already created. An empty
        // expression shows a message and loops back to the expression builder.
        if (expression == null) {
          return;
        }
        vt.setExpression(expression);

        repeat = false;
        if (expression.length() == 0) {
          getProcessor().showMessage(Lsres.get().getString("alFieldMustBeSelected"));
          repeat = true;
        }
      } while (repeat);
    }

    alertManager.addVariableTrigger(alertContext, vt);

    redirect(alertContext, "configure", parameters);
  }

  protected void createSlaAlert(ServerContext con, VariableDefinition vd, ServerActionInput parameters) throws ContextException, DataTableException {
    SlaViolationAlertBuilder builder = new SlaViolationAlertBuilder(con, vd);
    // Options are gathered before anything is created, so cancelling at this step leaves no alert
    // behind.
    if (!builder.getBaseOptions(getProcessor()))
      return;

    AlertManager alertManager = AlertManager.get();

    // Example: the variable temperature gives the base name temperatureSlaBreakdown, which then
    // gets the limit of 48. vd.toString() fills the first argument of the localized description
    // pattern.
    String name = alertManager.getAlertsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName() + "SlaBreakdown", 48));
    String description = StringUtils.makeName(MessageFormat.format(Lsres.get().getString("alSlaBreakdown"), vd.toString()), 100);

    Alert alert = new Alert(name, description);

    AlertContext alertContext = alertManager.create(getCallerController().getUsername(), alert);

    VariableTrigger vt = new VariableTrigger();
    vt.setMask(con.getPath());
    vt.setVariable(vd.getName());

    String expression = builder.buildExpression();
    // A null expression here comes after the alert exists, so the method returns with no trigger
    // and no redirect.
    if (expression == null)
      return;

    vt.setExpression(expression);

    alertManager.addVariableTrigger(alertContext, vt);

    redirect(alertContext, "configure", parameters);
  }
}
