/*
 * Registers, for a given user, an alert on physical memory utilization for every device under a
 * users/devices mask. The alert is created through AlertManager, and two triggers on the
 * physicalMemory variable are attached to it. The warning trigger covers a percentage band and the
 * critical trigger covers values at or above the critical threshold, both gated on connection
 * status 1. Unlike the CPU alert, both triggers also set a period.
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

public final class PhysicalMemoryUtilizationAlertBuilder extends DefaultResourceBuilder
{
    public PhysicalMemoryUtilizationAlertBuilder()
    {
        super(1, ContextUtils.alertsContextPath("%"), "physicalMemoryUtilization", Cres.get().getString("alert"),
                Cres.get().getString("rcNM"), Lres.get().getString("physicalMemoryUtilization"), true);
    }

    @Override
    public void build(String username) throws ContextException
    {
        AlertManager alertManager = AlertManager.get();
        Alert alert = new Alert(getName(), getDescription());
        AlertContext alertContext = alertManager.create(username, alert);

        String mask = ContextUtils.createName("users", "*", "devices", "*");
        String online = "{status$connectionStatus} == 1";

        // The percentage is rounded only for display; the trigger conditions compare the unrounded
        // ratio.
        String percent = "round({used} * 100 / {total})";
        // Each argument is wrapped in " + " so that, spliced into the localized pattern, the
        // threshold and the percentage become concatenated terms of the message expression.
        String message = MessageFormat.format(Lres.get().getString("physicalMemoryUtilizationMessage"), " + {warningThreshold} + ", " + " + percent + " + ");
        // The null and zero checks come before the divisions so an empty or zero total is never
        // divided by. For example, used 900 and total 1000 give 90, which falls between thresholds
        // of 80 and 95.
        String warningMemoryUtilization = "{total} !=null && {total} != 0 && {used} != null &&({used} * 100 / {total}) >= {warningThreshold} && ({used} * 100 / {total}) < {criticalThreshold}";
        VariableTrigger warningTrigger = new VariableTrigger(mask, "physicalMemory", online + " && " + warningMemoryUtilization);
        warningTrigger.setMessage(message);
        warningTrigger.setPeriod(60000L);
        warningTrigger.setDelay(300000L);
        alertManager.addVariableTrigger(alertContext, warningTrigger);

        String criticalMemoryUtilization = "{total} !=null && {total} != 0 && {used} != null && ({used} * 100 / {total}) >= {criticalThreshold}";
        VariableTrigger criticalTrigger = new VariableTrigger(mask, "physicalMemory", online + " && " + criticalMemoryUtilization);
        // The message is rebuilt with criticalThreshold, so the critical alert reports its own
        // limit rather than the warning one.
        message = MessageFormat.format(Lres.get().getString("physicalMemoryUtilizationMessage"), " + {criticalThreshold} + ", " + " + percent + " + ");
        criticalTrigger.setMessage(message);
        criticalTrigger.setPeriod(60000L);
        criticalTrigger.setDelay(300000L);
        criticalTrigger.setLevel(EventLevel.ERROR);
        alertManager.addVariableTrigger(alertContext, criticalTrigger);
    }
}
