/*
 * Builds one chart series per selected virtual machine, plotting how much that machine's pktsRx
 * counter grew between the previous and the current sample. getType registers the chart as
 * "vmWareNetPacketsReceived", and its createBuilder creates a builder for the machines chosen in
 * the specification record. addVirtualMachineSeries finds the machine's network row, builds an
 * expression over the current and "previous/" values at that row, and appends the VariableSeries
 * to the given list.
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
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VirtualMachineNet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

public class VmWareNetPacketsReceivedChartBuilder extends VmWareChartBuilder
{
  /**
   * Each call yields a new anonymous VmWareChartType titled with the localized
   * "chartVmWareNetPacketsReceived" string.
   */
  public static NetworkManagementToolSpecification getType()
  {
    return new VmWareChartType("vmWareNetPacketsReceived", Lres.get().getString("chartVmWareNetPacketsReceived"))
    {
      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
      {
        return new VmWareNetPacketsReceivedChartBuilder(getSelectedVirtualMachines(specificationDataRecord), specificationDataRecord, aDeviceContext, aCallerController);
      }
    };
  }

  public VmWareNetPacketsReceivedChartBuilder(Collection<VirtualMachine> virtualMachinesCollection, DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    super(virtualMachinesCollection, specificationDataRecord, aDeviceContext, aCallerController);
  }

  @Override
  public void addVirtualMachineSeries(VirtualMachine aVirtualMachine, List<VariableSeries> seriesCollection) throws ContextException
  {
    VirtualMachineNet net = aVirtualMachine.getNet(deviceContext, callerController);
    Integer recordIndex = net.getRecordIndex();
    // No network row index means no series is added for this machine.
    if (recordIndex == null) return;
    String dataName = "pktsRx";
    String currentValue =
        new StringBuilder("{").append(dataName).append("[").append(recordIndex).append("]").append("}").toString();
    String previousValue =
        new StringBuilder("{previous/").append(dataName).append("[").append(recordIndex).append("]").append("}").toString();
    // The series is a plain difference, not a rate: there is no division by elapsed time, so the
    // plotted value depends on the sampling interval.
    String diff = new StringBuilder(currentValue).append(" - ").append(previousValue).toString();
    String result = diff;
    // Both the current and the previous row counts must exceed the index and both cells must be
    // non-null; otherwise the result is null. For example, with recordIndex 3, current pktsRx 1500
    // and previous 1200, the expression yields 300.
    String  expression = new StringBuilder("{#records} > ").append(recordIndex).
      append("&&").append("{previous/#records} > ").append(recordIndex).
      append("&&").append(currentValue).append(" != null").
      append("&&").append(previousValue).append(" != null").
      append(" ? ").append("(").append(result).append(" ) ").
      append(" : null").toString();
    
    
    // The label fills the localized "networkPacketsRecievedPlotSeries" pattern with the owner's
    // name only; "vmwNetTable" is passed alongside the expression.
    seriesCollection.add(new VariableSeries(MessageFormat.format(Lres.get().getString("networkPacketsRecievedPlotSeries"), net.getOwner().getName()), ".", "vmwNetTable", expression, 0));
  }

}
