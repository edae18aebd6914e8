/*
 * Test support for alerts. It creates and deletes a fixed-name alert through the alerts context's
 * create and delete functions. It also inspects the debug context to see whether an alert's event
 * trigger is active there, or whether the alert is registered there with a given type.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;

public class AlertsTestHelper {

  /**
   * createAlert and deleteAlert share this name, so deleteAlert removes what createAlert made.
   */
  protected static final String ALERT_NAME = "test";

  static final int UPDATE_TIME = 10000;

  protected static AlertContext createAlert(AlertsContext alertsContext) throws ContextException {
    Alert alert = new Alert(ALERT_NAME, "Test Alert");

    alertsContext.callFunction("create", alertsContext.getContextManager().getCallerController(),
                               DataTableConversion.beanToTable(alert, Alert.FORMAT, true));

    // Same create-then-lookup sequence as AlertManager.create, but with the context manager's
    // caller controller and no null check.
    return (AlertContext) alertsContext.getChild(alert.getName(), alertsContext.getContextManager().getCallerController());
  }

  protected static void deleteAlert(AlertsContext alertsContext) throws ContextException {
    alertsContext.callFunction("delete", alertsContext.getContextManager().getCallerController(), ALERT_NAME);
  }

  static boolean isActiveForDebugContext(AlertContext ac) throws ContextException {
    // Reads the details table from the first record of eventTriggerStatus. It then looks for the
    // row whose context column equals the debug context's detailed string; no such row means
    // false.
    DataTable details = ac.getVariable("eventTriggerStatus",
                                       ac.getContextManager().getCallerController()).rec().getDataTable("details");

    String debugContextDesc = ac.getContextManager().get("debug", ac.getContextManager().getCallerController()).toDetailedString();

    DataRecord debugContextDetails = details.select("context", debugContextDesc);

    return debugContextDetails != null ? debugContextDetails.getBoolean("active") : false;
  }

  static boolean isRegisteredWithinDebugContext(AlertContext ac, int type) throws ContextException {
    Context dc = ac.getContextManager().get("debug", ac.getContextManager().getCallerController());
    DataTable alerts = dc.getVariable("activeAlerts", ac.getContextManager().getCallerController());

    // Matches the row by the alert's path, then compares its type column with the expected value;
    // no row gives false.
    DataRecord debugContextDetails = alerts.select("alert", ac.getPath());

    return debugContextDetails != null && debugContextDetails.getInt("type") == type;
  }
}
