/*
 * Creates one IP SLA test for every source-target pair. The outer loop takes each source's device
 * context, and the inner loop runs an IpSlaTestBuilder toward each target address and collects one
 * report row. For example, 2 sources and 3 targets give six tests and six rows. Every pair shares
 * the same parameter and schedule tables, and the report is shown once after all pairs are done.
 */
package com.renretec.linkserver.plugin.context.ipsla.builders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaDeviceDescription;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaException;
import com.renretec.linkserver.plugin.context.ipsla.actions.ImportTestsActionReportRecord;

import java.util.List;

public class ManyToManyBuilder extends AbstractBuilder {
    List<IpSlaDeviceDescription> sourceList;

    List<IpSlaDeviceDescription> targetList;

    DataTable tableParameters;

    DataTable tableSchedule;

    public ManyToManyBuilder(List<IpSlaDeviceDescription> sourceList, List<IpSlaDeviceDescription> targetList, DataTable tableParameters, DataTable tableSchedule) {
        this.sourceList = sourceList;
        this.targetList = targetList;
        this.tableParameters = tableParameters;
        this.tableSchedule = tableSchedule;
    }

    @Override
    public void execute(String username, ServerActionCommandProcessor processor) throws ContextException, IpSlaException
    {
        // If either list is empty, no test is created but showReport still runs, with an empty
        // report. An exception from createNew ends both loops before the report is shown, and
        // tests created earlier stay on their devices.
        for (IpSlaDeviceDescription source : sourceList)
        {
            DeviceContext deviceContext = source.getContext();
            for (IpSlaDeviceDescription target: targetList)
            {
                // A fresh record for each pair, which createNew fills with that pair's outcome.
                ImportTestsActionReportRecord result = new ImportTestsActionReportRecord();
                IpSlaTestBuilder builder = new IpSlaTestBuilder(deviceContext, target.getAddress(), tableParameters, tableSchedule);
                builder.createNew(username, result, null);
                // The report list is an inherited field that is never cleared, so running execute
                // again on the same instance appends to the earlier rows.
                report.add(result);
            }
        }
        showReport(processor);
    }

}
