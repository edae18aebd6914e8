/*
 * Builds one chart series per selected virtual machine, plotting memUtil divided by memConfigured
 * times 100 for that machine's memory row. getType registers the chart under the id
 * "vmWareMemoryPercentage". Its anonymous createBuilder passes the machines selected in the
 * specification record to a new builder. For each machine, the overridden addVirtualMachineSeries
 * looks up the memory row index, turns it into a guarded expression string and appends a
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
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VirtualMachineMemory;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

public class VmWareMemoryPercentageChartBuilder extends VmWareChartBuilder
{
  /**
   * Each call returns a new anonymous VmWareChartType titled with the localized
   * "chartVmWareMemoryPercentage" string.
   */
  public static NetworkManagementToolSpecification getType()
  {
    return new VmWareChartType("vmWareMemoryPercentage", Lres.get().getString("chartVmWareMemoryPercentage"))
    {
      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
      {
        return new VmWareMemoryPercentageChartBuilder(getSelectedVirtualMachines(specificationDataRecord), specificationDataRecord, aDeviceContext, aCallerController);
      }
    };
  }

  public VmWareMemoryPercentageChartBuilder(Collection<VirtualMachine> virtualMachinesCollection, DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    super(virtualMachinesCollection, specificationDataRecord, aDeviceContext, aCallerController);
  }

  @Override
  public void addVirtualMachineSeries(VirtualMachine aVirtualMachine, List<VariableSeries> seriesCollection) throws ContextException
  {
    VirtualMachineMemory memory = aVirtualMachine.getMemory(deviceContext, callerController);
    Integer recordIndex = memory.getRecordIndex();
    // With no memory row index nothing is added to seriesCollection, so that machine gets no
    // series instead of a series of nulls.
    if (recordIndex == null) return;
    // Builds "{memUtil[i]} / {memConfigured[i]} * 100"; with i = 2 this reads "{memUtil[2]} /
    // {memConfigured[2]} * 100". Both memUtil and memConfigured are indexed by the machine's row.
    String currentValue = new StringBuilder("{").append("memUtil").append("[").append(recordIndex).append("]").append("}").append(" / ").append("{").append("memConfigured").append("[").append(recordIndex).append("]").append("}").append(" * 100").toString();
    
    // With recordIndex 2 the full text is "{#records} > 2&&{memUtil[2]} / {memConfigured[2]} * 100
    // != null ? ({memUtil[2]} / {memConfigured[2]} * 100) : null". The percentage is only produced
    // when the row count exceeds the index; otherwise the expression yields null.
    String  expression = new StringBuilder("{#records} > ").append(recordIndex).
      append("&&").append(currentValue).append(" != null").
      append(" ? ").append("(").append(currentValue).append(")").
      append(" : null").toString();
    
    
    // The label fills the localized "memoryPercentagePlotSeries" pattern with the owner's name as
    // argument 0 and the localized percent unit as argument 1; "memTable" is passed alongside the
    // expression.
    seriesCollection.add(new VariableSeries(MessageFormat.format(Lres.get().getString("memoryPercentagePlotSeries"), memory.getOwner().getName(), Lres.get().getString("unitsPercents")), ".", "memTable", expression, 0));
  }
}
