/*
 * Builds one chart series per selected virtual machine, plotting the change in that machine's
 * pktsTx counter between the previous and the current sample. getType registers the chart as
 * "vmWareNetPacketsTransmitted". Its createBuilder passes the machines picked in the specification
 * record to a new builder. addVirtualMachineSeries looks up the machine's network row, builds a
 * guarded difference expression over the current and "previous/" values, and adds the
 * VariableSeries to the supplied list.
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

public class VmWareNetPacketsTransmittedChartBuilder extends VmWareChartBuilder
{
  /**
   * Returns a new anonymous VmWareChartType per call, titled with the localized
   * "chartVmWareNetPacketsTransmitted" string.
   */
  public static NetworkManagementToolSpecification getType()
  {
    return new VmWareChartType("vmWareNetPacketsTransmitted", Lres.get().getString("chartVmWareNetPacketsTransmitted"))
    {
      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
      {
        return new VmWareNetPacketsTransmittedChartBuilder(getSelectedVirtualMachines(specificationDataRecord), specificationDataRecord, aDeviceContext, aCallerController);
      }
    };
  }

  public VmWareNetPacketsTransmittedChartBuilder(Collection<VirtualMachine> virtualMachinesCollection, DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    super(virtualMachinesCollection, specificationDataRecord, aDeviceContext, aCallerController);
  }

  @Override
  public void addVirtualMachineSeries(VirtualMachine aVirtualMachine, List<VariableSeries> seriesCollection) throws ContextException
  {
    VirtualMachineNet net = aVirtualMachine.getNet(deviceContext, callerController);
    Integer recordIndex = net.getRecordIndex();
    // A machine without a network row index adds nothing, so it has no series in the result.
    if (recordIndex == null) return;
    String dataName = "pktsTx";
    String currentValue =
        new StringBuilder("{").append(dataName).append("[").append(recordIndex).append("]").append("}").toString();
    String previousValue=
        new StringBuilder("{previous/").append(dataName).append("[").append(recordIndex).append("]").append("}").toString();
    // The result is just current minus previous, with no time division, so the plotted value
    // depends on the sampling interval.
    String diff = new StringBuilder(currentValue).append(" - ").append(previousValue).toString();
    String result = diff;
    // With recordIndex 0 the guard reads "{#records} > 0&&{previous/#records} > 0&&{pktsTx[0]} !=
    // null&&{previous/pktsTx[0]} != null". If current pktsTx is 900 and previous is 850, the value
    // is 50; if any check fails, the value is null.
    String expression = new StringBuilder("{#records} > ").append(recordIndex).
         append("&&").append("{previous/#records} > ").append(recordIndex).
         append("&&").append(currentValue).append(" != null").
         append("&&").append(previousValue).append(" != null").
         append(" ? ").append("(").append(result).append(" ) ").
         append(" : null").toString();
    
    // The owner's name alone fills the "networkPacketsTransmittedPlotSeries" pattern; the
    // expression is paired with "vmwNetTable".
    seriesCollection.add(new VariableSeries(MessageFormat.format(Lres.get().getString("networkPacketsTransmittedPlotSeries"), net.getOwner().getName()), ".", "vmwNetTable", expression, 0));
  }

}
