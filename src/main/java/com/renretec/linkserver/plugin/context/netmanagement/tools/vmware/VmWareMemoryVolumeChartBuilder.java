/*
 * Builds one chart series per selected virtual machine, plotting that machine's raw memUtil value
 * from its memory row. getType registers the chart as "vmWareMemoryVolume", and its createBuilder
 * makes a builder for the machines chosen in the specification record. The overridden
 * addVirtualMachineSeries turns each machine's row index into a guarded expression and appends the
 * resulting VariableSeries to the list it is given.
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

public class VmWareMemoryVolumeChartBuilder extends VmWareChartBuilder
{
  /**
   * Returns a new anonymous VmWareChartType on every call, titled with the localized
   * "chartVmWareMemoryVolume" string.
   */
  public static NetworkManagementToolSpecification getType()
  {
    return new VmWareChartType("vmWareMemoryVolume", Lres.get().getString("chartVmWareMemoryVolume"))
    {
      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
      {
        return new VmWareMemoryVolumeChartBuilder(getSelectedVirtualMachines(specificationDataRecord), specificationDataRecord, aDeviceContext, aCallerController);
      }
    };
  }

  public VmWareMemoryVolumeChartBuilder(Collection<VirtualMachine> virtualMachinesCollection, DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    super(virtualMachinesCollection, specificationDataRecord, aDeviceContext, aCallerController);
  }

  @Override
  public void addVirtualMachineSeries(VirtualMachine aVirtualMachine, List<VariableSeries> seriesCollection) throws ContextException
  {
    VirtualMachineMemory memory = aVirtualMachine.getMemory(deviceContext, callerController);
    Integer recordIndex = memory.getRecordIndex();
    // A machine whose memory has no row index is skipped and contributes no series.
    if (recordIndex == null) return;
    String currentValue = new StringBuilder("{").append("memUtil").append("[").append(recordIndex).append("]").append("}").toString();
    
    // With recordIndex 4 this gives "{#records} > 4&&{memUtil[4]} != null ? ({memUtil[4]}) :
    // null". The value is read only when the row count exceeds the index and the cell is non-null;
    // otherwise the expression yields null.
    String  expression = new StringBuilder("{#records} > ").append(recordIndex).
      append("&&").append(currentValue).append(" != null").
      append(" ? ").append("(").append(currentValue).append(")").
      append(" : null").toString();
    
    
    // Only the owner's name fills the "memoryVolumePlotSeries" pattern; no unit argument is passed
    // here.
    seriesCollection.add(new VariableSeries(MessageFormat.format(Lres.get().getString("memoryVolumePlotSeries"), memory.getOwner().getName()), ".", "memTable", expression, 0));
  }
}
