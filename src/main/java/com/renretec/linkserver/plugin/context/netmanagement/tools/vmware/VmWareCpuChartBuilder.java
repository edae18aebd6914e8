/*
 * Charts CPU utilization for each selected virtual machine. getType returns a chart specification
 * whose builders receive the enabled machines from the parameters. addVirtualMachineSeries turns
 * each machine's CPU record into a percentage expression over the cpuUtil values of the current
 * and previous sample.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VirtualMachine;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VirtualMachineCPU;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

public class VmWareCpuChartBuilder extends VmWareChartBuilder {
    public static NetworkManagementToolSpecification getType() {
        return new VmWareChartBuilder.VmWareChartType("vmWareCpu", Lres.get().getString("chartVmWareCpu")) {
            
            @Override
            public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
                return new VmWareCpuChartBuilder(getSelectedVirtualMachines(specificationDataRecord), specificationDataRecord, aDeviceContext,
                    aCallerController);
            }
        };
    }

    public VmWareCpuChartBuilder(Collection<VirtualMachine> aVirtualMachinesCollection, DataRecord specificationDataRecord,
            DeviceContext aDeviceContext, CallerController aCallerController) {
        super(aVirtualMachinesCollection, specificationDataRecord, aDeviceContext, aCallerController);
    }

    @Override
    public void addVirtualMachineSeries(VirtualMachine aVirtualMachine, List<VariableSeries> seriesCollection) throws ContextException {
        final VirtualMachineCPU cpu = aVirtualMachine.getCPU(deviceContext, callerController);
        final Integer recordIndex = cpu.getRecordIndex();

        // A machine whose CPU has no record index gets no series.
        if (recordIndex == null) {
            return;
        }

        final String currentValue = "{cpuUtil[" + recordIndex + "]}";
        final String previousValue = "{previous/cpuUtil[" + recordIndex + "]}";
        // The difference is null when the value went down, for example from 900 to 100, so no
        // negative value is plotted.
        final String diffValue = currentValue + " >= " + previousValue + " ? " + currentValue + " - " + previousValue + " : null";
        final String duration = "{env/time}" + " - " + "{env/previousTime}";
        // Utilization in percent: counter delta scaled by the elapsed time in milliseconds
        final String percentage = "(" + diffValue + ")" + " * 1000 * 100 " + " / " + "(" + duration + ")";
        // Both the current and previous tables must have more than recordIndex records and a
        // previous time must exist, or the point is null. For example, with recordIndex 2, a diff
        // of 5 and a duration of 10000, the result is 5 * 1000 * 100 / 10000 = 50.
        final String expression =
                "{#records}" + " > " + recordIndex + "&&" + "{previous/#records}" + " > " + recordIndex
                    + "&&" + "{env/previousTime}" + " != null" + " ? " + "(" + percentage + " ) " + " : null";
        // The series title fills the localized cpuUtilizationPlotSeries pattern with the CPU
        // owner's name.
        seriesCollection.add(new VariableSeries(
            MessageFormat.format(Lres.get().getString("cpuUtilizationPlotSeries"), cpu.getOwner().getName()), ".",
            "cpuTable", expression, 0));
    }
}
