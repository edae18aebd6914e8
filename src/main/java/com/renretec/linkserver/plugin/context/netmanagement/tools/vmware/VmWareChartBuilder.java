/*
 * Base for VMware chart builders that add series for each selected virtual machine. The nested
 * VmWareChartType fills the parameters table with the device's virtual machines and turns the
 * enabled rows of a saved specification back into VirtualMachine objects. Subclasses then add each
 * machine's series in addVirtualMachineSeries, using the device and caller kept by the
 * constructor.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VMware;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VirtualMachine;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class VmWareChartBuilder extends ChartBuilder {
    public static abstract class VmWareChartType extends ChartSpecification {
        VmWareChartType(String nameString, String descriptionString) {
            super(nameString, descriptionString, PARAMETERS_FORMAT);
        }

        @Override
        public void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController) {
            new VMware(aDeviceContext).fillVmTable(parametersDataTable);
        }

        /**
         * Reads the specification's nested parameters table, wraps each row as a VirtualMachine
         * and keeps only enabled ones, in row order. An empty or all-disabled table gives an empty
         * list.
         */
        public List<VirtualMachine> getSelectedVirtualMachines(DataRecord specificationDataRecord) {
            List<VirtualMachine> list = new LinkedList<VirtualMachine>();

            for (final DataRecord each : specificationDataRecord.getDataTable("parameters").getRecords()) {
                final VirtualMachine vm = new VirtualMachine(each);

                if (vm.isEnabled()) {
                    list.add(vm);
                }
            }
            return list;
        }

        @Override
        public boolean isSupported(Context aDeviceContext, CallerController<ServerCallerData> aCallerController) {
            // The chart type is offered only where VMware.exists reports VMware for the device.
            return VMware.exists(aDeviceContext, aCallerController);
        }
    }

    /**
     * Format of the VM parameters table, used by every VmWareChartType through its constructor.
     */
    public static TableFormat PARAMETERS_FORMAT = VirtualMachine.getTableFormat();
    protected Collection<VirtualMachine> virtualMachines;
    protected DeviceContext deviceContext;
    /**
     * Device and caller are stored for subclasses, which use them in addVirtualMachineSeries to
     * read machine data.
     */
    protected CallerController callerController;

    public VmWareChartBuilder(Collection<VirtualMachine> virtualMachinesCollection, DataRecord specificationDataRecord,
            DeviceContext aDeviceContext, CallerController aCallerController) {
        super(specificationDataRecord);
        virtualMachines = virtualMachinesCollection;
        deviceContext = aDeviceContext;
        callerController = aCallerController;
    }

    public abstract void addVirtualMachineSeries(VirtualMachine aVirtualMachine, List<VariableSeries> seriesCollection) throws ContextException;

    @Override
    public List<VariableSeries> getSeries() {
        List<VariableSeries> series = new LinkedList<VariableSeries>();

        for (final VirtualMachine vm : virtualMachines) {
            // A failure for one machine is logged and skipped, so the remaining machines still get
            // series. Series that machine added before throwing stay in the shared list.
            try {
                addVirtualMachineSeries(vm, series);
            } catch (Exception ex) {
                Logger.getLogger("ag.netmanagement").error("Exception while creating series for " + vm + " in "
                                                                               + getClass(), ex);
            }
        }

        return series;
    }

}
