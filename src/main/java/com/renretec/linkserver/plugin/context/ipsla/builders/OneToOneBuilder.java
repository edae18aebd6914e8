/*
 * Builds a single IP SLA test from the first source device to the first target address and ignores
 * all other entries in both lists. The one report row it produces is added to the inherited report
 * and shown through the processor.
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

public class OneToOneBuilder extends AbstractBuilder {
    List<IpSlaDeviceDescription> sourceList;

    List<IpSlaDeviceDescription> targetList;

    DataTable tableParameters;

    DataTable tableSchedule;

    public OneToOneBuilder(List<IpSlaDeviceDescription> sourceList, List<IpSlaDeviceDescription> targetList, DataTable tableParameters, DataTable tableSchedule) {
        this.sourceList = sourceList;
        this.targetList = targetList;
        this.tableParameters = tableParameters;
        this.tableSchedule = tableSchedule;
    }

    @Override
    public void execute(String username, ServerActionCommandProcessor processor) throws ContextException, IpSlaException
    {
        // Only the target list is checked. An empty target list returns without showing any
        // report, while an empty source list makes get(0) below throw IndexOutOfBoundsException.
        if (targetList.isEmpty())
            return;
        DeviceContext deviceContext = sourceList.get(0).getContext();
        String target = targetList.get(0).getAddress();

        IpSlaTestBuilder builder = new IpSlaTestBuilder(deviceContext, target, tableParameters, tableSchedule);

        ImportTestsActionReportRecord result = new ImportTestsActionReportRecord();
        // createNew fills the record with this test's outcome; if it throws, no row is added and
        // no report is shown.
        builder.createNew(username, result, null);
        report.add(result);
        // The report also holds rows from any earlier execute call on this instance, because the
        // inherited list is never cleared.
        showReport(processor);
    }
}
