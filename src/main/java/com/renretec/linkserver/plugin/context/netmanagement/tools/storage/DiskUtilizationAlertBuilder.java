package com.renretec.linkserver.plugin.context.netmanagement.tools.storage;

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

public final class DiskUtilizationAlertBuilder extends DefaultResourceBuilder {

    public DiskUtilizationAlertBuilder() {
        super(2, ContextUtils.alertsContextPath("%"), "diskUtilization", Cres.get().getString("alert"),
                Cres.get().getString("rcNM"), Lres.get().getString("diskUtilization"), true);
    }

    public void build(String username) throws ContextException {
        AlertManager alertManager = AlertManager.get();

        Alert alert = new Alert(getName(), getDescription());
        // Triggers are attached to the context returned here, so the alert must be created before
        // any trigger is added.
        AlertContext alertContext = alertManager.create(username, alert);

        // Wildcards in both positions match every device of every user.
        String mask = ContextUtils.createName(new String[]{"users", "*", "devices", "*"});

        // Prefixed to every trigger expression, so only devices with connection status 1 are
        // evaluated.
        final String online = "{status$connectionStatus} == 1";

        // Handles table rows 0 to 19; each expression first checks that records(...) > i, so rows
        // beyond the table's size are ignored.
        for (int i = 0; i < 20; i++) {
            // trigger for Warning utilization
            String warningDiskUtilization = "records({.:diskStatistics}) > " + i + " && " + "{.:diskStatistics$total[" + i + "]"
                    + "} > 0 && " + "{.:diskStatistics$total[" + i + "]"
                    + "} > 0 && " + "{.:diskStatistics$used[" + i + "]" + "} > 0 && " + "("
                    + "{.:diskStatistics$used[" + i + "]" + "} * 100 / " + "{.:diskStatistics$total[" + i + "]"
                    + "}) " + ">= {.:diskStatistics$warningThreshold[" + i + "]"
                    + "} &&" + "(" + "{.:diskStatistics$used[" + i + "]" + "} * 100 / " + "{.:diskStatistics$total[" + i + "]"
                    + "}) " + "< {.:diskStatistics$criticalThreshold[" + i + "]"
                    + "}";
            // Positive total and used values keep the division meaningful. The row fires when
            // used*100/total lies in [warningThreshold, criticalThreshold). Example: used 85,
            // total 100 gives 85; with thresholds 80 and 90, only this trigger fires.
            VariableTrigger warningTrigger = new VariableTrigger(mask, "diskStatistics", online + " && " + warningDiskUtilization);

            String percent = "round({used[" + i + "]" + "} * 100 / {total[" + i + "]" + "})";
            // Fills the localized template with three expression fragments joined by +, so the
            // message includes the threshold, the rounded percent and the disk name.
            String message = MessageFormat.format(Lres.get().getString("diskVolumeUtilizationMessage"), " + {warningThreshold} + ",
                    " + " + percent + " + ", " + {disk[" + i + "]" + "} + ");
            warningTrigger.setMessage(message);
            // Period 60,000 ms, delay 300,000 ms (five minutes).
            warningTrigger.setPeriod(60000L);
            warningTrigger.setDelay(300000L);
            alertManager.addVariableTrigger(alertContext, warningTrigger);

            // trigger for Critical utilization
            String criticalDiskUtilization = "records({.:diskStatistics}) > " + i + " && " + "{.:diskStatistics$total[" + i + "]"
                    + "} > 0 && " + "{.:diskStatistics$total[" + i + "]"
                    + "} > 0 && " + "{.:diskStatistics$used[" + i + "]" + "} > 0 && " + "("
                    + "{.:diskStatistics$used[" + i + "]" + "} * 100 / " + "{.:diskStatistics$total[" + i + "]"
                    + "}) " + ">= {.:diskStatistics$criticalThreshold[" + i + "]" + "}";
            // This range has no upper bound and starts where the warning range ends, so a row
            // matches at most one of the two triggers.
            VariableTrigger criticalTrigger = new VariableTrigger(mask, "diskStatistics", online + " && " + criticalDiskUtilization);

            message = MessageFormat.format(Lres.get().getString("diskVolumeUtilizationMessage"), " + {criticalThreshold} + ",
                    " + " + percent + " + ", " + {disk[" + i + "]" + "} + ");
            criticalTrigger.setMessage(message);
            criticalTrigger.setPeriod(60000L);
            criticalTrigger.setDelay(300000L);
            // Only critical triggers set a level; warning triggers keep the default.
            criticalTrigger.setLevel(EventLevel.ERROR);
            alertManager.addVariableTrigger(alertContext, criticalTrigger);
        }
    }
}
