/*
 * Builds one chart series per selected virtual machine, plotting the change in that machine's kbTx
 * counter divided by the elapsed time between samples, scaled by 1000. getType registers the chart
 * as "vmWareNetTransferRate", and its createBuilder makes a builder for the machines chosen in the
 * specification record. For each machine, addVirtualMachineSeries finds the network row index,
 * builds a guarded expression over the current, "previous/" and env time values, and appends one
 * VariableSeries to the caller's list.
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

public class VmWareNetTransferRateChartBuilder extends VmWareChartBuilder
{
  /**
   * Returns a new anonymous VmWareChartType on each call, titled with the localized
   * "chartVmWareNetTransferRate" string.
   */
  public static NetworkManagementToolSpecification getType()
  {
    return new VmWareChartType("vmWareNetTransferRate", Lres.get().getString("chartVmWareNetTransferRate"))
    {
      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
      {
        return new VmWareNetTransferRateChartBuilder(getSelectedVirtualMachines(specificationDataRecord), specificationDataRecord, aDeviceContext, aCallerController);
      }
    };
  }

  public VmWareNetTransferRateChartBuilder(Collection<VirtualMachine> virtualMachinesCollection, DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    super(virtualMachinesCollection, specificationDataRecord, aDeviceContext, aCallerController);
  }

  @Override
  public void addVirtualMachineSeries(VirtualMachine aVirtualMachine, List<VariableSeries> seriesCollection) throws ContextException
  {
    VirtualMachineNet net = aVirtualMachine.getNet(deviceContext, callerController);
    Integer recordIndex = net.getRecordIndex();
    // A machine whose network has no row index is skipped and contributes no series.
    if (recordIndex == null) return;
    String dataName = "kbTx";
    String currentValue =
        new StringBuilder("{").append(dataName).append("[").append(recordIndex).append("]").append("}").toString();
    String previousValue=
        new StringBuilder("{previous/").append(dataName).append("[").append(recordIndex).append("]").append("}").toString();
    // The time span is taken from the env time values of the current and previous samples,
    // independent of the row index.
    String duration="{env/time} - {env/previousTime}";
    String diff = new StringBuilder(currentValue).append(" - ").append(previousValue).toString();
    // The kbTx difference is divided by the duration, then multiplied by 1000. For example, a rise
    // from 300 to 800 over a duration of 2000 gives 500 / 2000 * 1000 = 250.
    String result = new StringBuilder("(").append(diff).append(")").
         append(" / ").append("(").append(duration).append(")").
         append(" * 1000").toString();
    // The guard needs more than recordIndex rows in both the current and the previous data and
    // non-null kbTx cells in both; if any check fails, the series value is null.
    String expression = new StringBuilder("{#records} > ").append(recordIndex).
         append("&&").append("{previous/#records} > ").append(recordIndex).
         append("&&").append(currentValue).append(" != null").
         append("&&").append(previousValue).append(" != null").
         append(" ? ").append("(").append(result).append(")").
         append(" : null").toString();
    
    // The owner's name and the localized short kilobytes-per-second unit are arguments 0 and 1 of
    // the "networkTransferRatePlotSeries" pattern.
    seriesCollection.add(new VariableSeries(MessageFormat.format(Lres.get().getString("networkTransferRatePlotSeries"), net.getOwner().getName(), Lres.get().getString("unitsKilobytesPerSecondShort")), ".", "vmwNetTable", expression, 0));
  }

}
