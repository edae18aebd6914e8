/*
 * Creates a virtual memory utilization alert for a user and attaches two variable triggers that
 * watch the virtualMemory variable of every device under every user. Both triggers need an online
 * device with a nonzero, non-null total and a non-null used value. The warning trigger covers
 * utilization from warningThreshold up to criticalThreshold. The critical trigger covers
 * everything from criticalThreshold up and raises an ERROR-level event.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.availability;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.text.MessageFormat;

public final class VirtualMemoryUtilizationAlertBuilder extends DefaultResourceBuilder {

  public VirtualMemoryUtilizationAlertBuilder() {
    super(1, ContextUtils.alertsContextPath("%"), "virtualMemoryUtilization", Cres.get().getString("alert"), Cres
        .get().getString("rcNM"), Lres.get().getString("virtualMemoryUtilization"), true);
  }

  public void build(String username) throws ContextException {
    AlertManager alertManager = AlertManager.get();
    Alert alert = new Alert(getName(), getDescription());
    // The alert context must exist before any trigger is added, because both triggers are
    // registered against it.
    AlertContext alertContext = alertManager.create(username, alert);

    String mask = ContextUtils.createName("users", "*", "devices", "*");
    String online = "{status$connectionStatus} == 1";
    // Only the message uses this rounded value, e.g. used 857 of total 1000 gives 86. The trigger
    // conditions compare the unrounded ratio.
    String percent = "round({used} * 100 / {total})";

    // Each argument is wrapped in " + ... + " so that the threshold reference and the percent
    // expression are spliced into the localized pattern as expression terms.
    String message = MessageFormat.format(Lres.get().getString("virtualMemoryUtilizationMessage"), " + {warningThreshold} + ",
        " + " + percent + " + ");
    // With thresholds 80 and 90, used 900 and total 1000 give 90, so this band is false and only
    // the critical condition holds.
    String warningMemoryUtilization = "{total} !=0 && {total}!=null&&{used}!=null &&({used} * 100 / {total}) >= {warningThreshold} && ({used} * 100 / {total}) < {criticalThreshold}";
    VariableTrigger warningTrigger = new VariableTrigger(mask, "virtualMemory", online + " && " + warningMemoryUtilization);
    warningTrigger.setMessage(message);
    warningTrigger.setPeriod(60000L);
    warningTrigger.setDelay(300000L);
    alertManager.addVariableTrigger(alertContext, warningTrigger);

    // Critical covers values from criticalThreshold up, where the warning trigger stops.
    String criticalMemoryUtilization = "{total} !=0 && {total} != null && {used} != null && ({used} * 100 / {total}) >= {criticalThreshold}";
    VariableTrigger criticalTrigger = new VariableTrigger(mask, "virtualMemory", online + " && " + criticalMemoryUtilization);
    message = MessageFormat.format(Lres.get().getString("virtualMemoryUtilizationMessage"), " + {criticalThreshold} + ",
        " + " + percent + " + ");
    criticalTrigger.setMessage(message);
    criticalTrigger.setPeriod(60000L);
    criticalTrigger.setDelay(300000L);
    // The warning trigger keeps the default level of VariableTrigger.
    criticalTrigger.setLevel(EventLevel.ERROR);
    alertManager.addVariableTrigger(alertContext, criticalTrigger);
  }
}
