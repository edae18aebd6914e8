/*
 * Registers, for a given user, an alert that watches CPU load on every device matched by a
 * users/devices name mask. The constructor describes the resource to the parent builder, and build
 * creates the alert through the shared AlertManager and then attaches two variable triggers for a
 * warning band and a critical band. Both triggers fire only while the device's connection status
 * equals 1.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.availability;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

public final class CpuLoadAlertBuilder extends DefaultResourceBuilder
{
    public CpuLoadAlertBuilder()
    {
        super(1, ContextUtils.alertsContextPath("%"), "cpuLoad", Cres.get().getString("alert"),
                Cres.get().getString("rcNM"), Lres.get().getString("cpuLoad"), true);
    }

    @Override
    public void build(String username) throws ContextException
    {
        AlertManager alertManager = AlertManager.get();
        Alert alert = new Alert(getName(), getDescription());
        AlertContext alertContext = alertManager.create(username, alert);

        // The mask uses wildcards for both the user and the device, so every user's devices are
        // covered.
        String mask = ContextUtils.createName("users", "*", "devices", "*");
        String online = "{status$connectionStatus} == 1";
        // The warning band is half-open, from warningThreshold up to but not including
        // criticalThreshold, so it never overlaps the critical condition; with thresholds 80 and
        // 90, a load of 85 matches here and 90 does not.
        String warningCpuLoad = "{cpuLoad} >= {warningThreshold} && {cpuLoad} < {criticalThreshold}";
        VariableTrigger warningTrigger = new VariableTrigger(mask, "cpuLoad", online + " && " + warningCpuLoad);
        // The localized text is escaped to sit inside a single-quoted expression literal and is
        // followed by the load value and a percent sign, so a load of 85 yields the text, a space,
        // then "85%".
        warningTrigger.setMessage("'" + ExpressionUtils.escapeStringLiteral(Lres.get().getString("cpuLoadWarning")) + " ' + {cpuLoad} + '%'");
        warningTrigger.setDelay(300000L);
        alertManager.addVariableTrigger(alertContext, warningTrigger);

        String criticalCpuLoad = "{cpuLoad} >= {criticalThreshold}";
        VariableTrigger criticalTrigger = new VariableTrigger(mask, "cpuLoad", online + " && " + criticalCpuLoad);
        criticalTrigger.setMessage("'" + ExpressionUtils.escapeStringLiteral(Lres.get().getString("cpuLoadCritical")) + " ' + {cpuLoad} + '%'");
        criticalTrigger.setDelay(300000L);
        // Only the critical trigger raises its level to ERROR; the warning trigger keeps whatever
        // level VariableTrigger uses when none is set.
        criticalTrigger.setLevel(EventLevel.ERROR);
        alertManager.addVariableTrigger(alertContext, criticalTrigger);
    }
}
