/*
 * Builds one chart series per selected virtual machine, plotting the change in that machine's kbRx
 * counter divided by the elapsed time between samples, scaled by 1000. getType registers the chart
 * as "vmWareNetReceiveRate", and its createBuilder creates a builder for the machines chosen in
 * the specification record. addVirtualMachineSeries reads the machine's network row index and
 * composes a guarded expression over the current value, the "previous/" value and the env time
 * values. It then appends one VariableSeries to the given list.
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

public class VmWareNetReceiveRateChartBuilder extends VmWareChartBuilder
{
  /**
   * Each call creates a new anonymous VmWareChartType titled with the localized
   * "chartVmWareNetReceiveRate" string.
   */
  public static NetworkManagementToolSpecification getType()
  {
    return new VmWareChartType("vmWareNetReceiveRate", Lres.get().getString("chartVmWareNetReceiveRate"))
    {
      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
      {
        return new VmWareNetReceiveRateChartBuilder(getSelectedVirtualMachines(specificationDataRecord), specificationDataRecord, aDeviceContext, aCallerController);
      }
    };
  }

  public VmWareNetReceiveRateChartBuilder(Collection<VirtualMachine> virtualMachinesCollection, DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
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
    String dataName = "kbRx";
    String currentValue =
        new StringBuilder("{").append(dataName).append("[").append(recordIndex).append("]").append("}").toString();
    String previousValue=
        new StringBuilder("{previous/").append(dataName).append("[").append(recordIndex).append("]").append("}").toString();
    // The elapsed time comes from the env time values of the two samples, not from the table row
    // itself.
    String duration="{env/time} - {env/previousTime}";
    String diff = new StringBuilder(currentValue).append(" - ").append(previousValue).toString();
    // The difference is divided by the duration, then multiplied by 1000. For example, kbRx going
    // from 1024 to 2048 over a duration of 4000 gives 1024 / 4000 * 1000 = 256.
    String result = new StringBuilder("(").append(diff).append(")").
         append(" / ").append("(").append(duration).append(")").
         append(" * 1000").toString();
    // The rate is evaluated only when both the current and the previous row counts exceed the
    // index and both kbRx cells are non-null; otherwise the expression yields null.
    String expression = new StringBuilder("{#records} > ").append(recordIndex).
         append("&&").append("{previous/#records} > ").append(recordIndex).
         append("&&").append(currentValue).append(" != null").
         append("&&").append(previousValue).append(" != null").
         append(" ? ").append("(").append(result).append(")").
         append(" : null").toString();
    
    // The label fills "networkReceiveRatePlotSeries" with the owner's name as argument 0 and the
    // localized short kilobytes-per-second unit as argument 1.
    seriesCollection.add(new VariableSeries(MessageFormat.format(Lres.get().getString("networkReceiveRatePlotSeries"), net.getOwner().getName(), Lres.get().getString("unitsKilobytesPerSecondShort")), ".", "vmwNetTable", expression, 0));
  }

}
