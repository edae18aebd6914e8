/*
 * Creates tests from only the first source device toward every target address; any further sources
 * are ignored. Each target gets its own IpSlaTestBuilder and report row, and all builders share
 * the same parameter and schedule tables. The collected report is shown once after the loop,
 * through the processor.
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

public class OneToManyBuilder extends AbstractBuilder {
    List<IpSlaDeviceDescription> sourceList;

    List<IpSlaDeviceDescription> targetList;

    DataTable tableParameters;

    DataTable tableSchedule;

    public OneToManyBuilder(List<IpSlaDeviceDescription> sourceList, List<IpSlaDeviceDescription> targetList, DataTable tableParameters, DataTable tableSchedule) {
        this.sourceList = sourceList;
        this.targetList = targetList;
        this.tableParameters = tableParameters;
        this.tableSchedule = tableSchedule;
    }

    @Override
    public void execute(String username, ServerActionCommandProcessor processor) throws ContextException, IpSlaException
    {
        // With an empty sourceList, get(0) throws IndexOutOfBoundsException before any test is
        // created.
        DeviceContext deviceContext = sourceList.get(0).getContext();
        for (IpSlaDeviceDescription eachTarget : targetList)
        {
            // A new record for each target; createNew fills it in before it is added to the
            // report.
            ImportTestsActionReportRecord result = new ImportTestsActionReportRecord();
            IpSlaTestBuilder builder = new IpSlaTestBuilder(deviceContext, eachTarget.getAddress(), tableParameters, tableSchedule);
            builder.createNew(username, result, null);
            report.add(result);
        }
        // Runs even when targetList is empty, which shows an empty report. Rows from any earlier
        // execute call on this instance are still included.
        showReport(processor);
    }
}
