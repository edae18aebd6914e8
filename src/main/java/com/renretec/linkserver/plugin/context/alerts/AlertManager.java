/*
 * Provides one shared entry point for creating, finding and deleting per-user alerts and for
 * adding triggers to them. An alert is created by calling the create function of the user's alerts
 * context with the alert converted to a table, and is then looked up again by name. Triggers are
 * appended as records to the alert context's eventTriggers or variableTriggers variable.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.util.DefaultObjectManager;

public class AlertManager extends DefaultObjectManager {

  /**
   * The singleton is built eagerly, and the private constructor leaves get() as the only way to
   * obtain it.
   */
  private static AlertManager INSTANCE = new AlertManager();

  private AlertManager() {

  }

  public static AlertManager get() {
    return INSTANCE;
  }

  /**
   * Returns true only when the alert's context path resolves to a context for the server's caller
   * controller.
   */
  public boolean exists(String user, String alert) {
    return Server.getContextManager().get(ContextUtils.alertContextPath(user, alert), Server.getCallerController()) != null;
  }

  public AlertContext create(String username, Alert alert) throws ContextException {
    AlertsContext alertsContext = getAlertsContext(username);

    // getAlertsContext returns whatever the context manager yields. A user without an alerts
    // context therefore ends here with an exception naming that path.
    if (alertsContext == null) {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.alertsContextPath(username));
    }

    alertsContext.callFunction("create", Server.getCallerController(),
                               DataTableConversion.beanToTable(alert, Alert.FORMAT, true));

    // This lookup relies on the create function adding a child named exactly alert.getName().
    return (AlertContext) alertsContext.getChild(alert.getName(), Server.getCallerController());
  }

  public AlertsContext getAlertsContext(String username) {
    return (AlertsContext) Server.getContextManager().get(ContextUtils.alertsContextPath(username),
                                                          Server.getCallerController());
  }

  public void delete(String username, String alert) throws ContextException {
    AlertsContext con = getAlertsContext(username);
    con.callFunction("delete", Server.getCallerController(), alert);
  }

  public void addEventTrigger(AlertContext alertContext, EventTrigger trigger) throws DataTableException, ContextException {
    // Triggers are added with the caller controller of the alert's own context manager, not with
    // Server.getCallerController() as the methods above use.
    alertContext.addVariableRecord("eventTriggers",
                                   alertContext.getContextManager().getCallerController(),
                                   DataTableConversion.beanToRecord(trigger, EventTrigger.FORMAT, true, false));
  }

  public void addVariableTrigger(AlertContext alertContext, VariableTrigger trigger) throws DataTableException, ContextException {
    alertContext.addVariableRecord("variableTriggers",
                                   alertContext.getContextManager().getCallerController(),
                                   DataTableConversion.beanToRecord(trigger, VariableTrigger.FORMAT, true, false));
  }
}
