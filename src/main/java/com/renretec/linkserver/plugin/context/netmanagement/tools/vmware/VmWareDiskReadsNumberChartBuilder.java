/*
 * Builds a chart of disk read counts for VMware virtual machines. getType registers a chart type
 * whose createBuilder hands the selected machines to this builder, and addVirtualMachineSeries
 * adds at most one series per machine. Each series is an expression over vmwHBATable: the current
 * numReads value at the machine's HBA record index minus the previous one. Unlike the rate charts,
 * it is not divided by elapsed time and does not check env/previousTime.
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
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VirtualMachineHBA;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

public class VmWareDiskReadsNumberChartBuilder extends VmWareChartBuilder {
  
  public static NetworkManagementToolSpecification getType() {
    // The chart type id is vmWareDiskReadsNumber; createBuilder takes the machine selection from
    // the specification record.
    return new VmWareChartBuilder.VmWareChartType ("vmWareDiskReadsNumber", 
            Lres.get().getString("chartVmWareDiskReadsNumber")) {
      
      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext,
          CallerController aCallerController) {
        
        return new VmWareDiskReadsNumberChartBuilder(getSelectedVirtualMachines(specificationDataRecord), specificationDataRecord,
            aDeviceContext, aCallerController);
      }
      
    };
  }
  
  public VmWareDiskReadsNumberChartBuilder(Collection<VirtualMachine> virtualMachinesCollection, DataRecord specificationDataRecord,
      DeviceContext aDeviceContext, CallerController aCallerController) {
    super(virtualMachinesCollection, specificationDataRecord, aDeviceContext, aCallerController);
  }
  
  @Override
  public void addVirtualMachineSeries(VirtualMachine aVirtualMachine, List<VariableSeries> seriesCollection) throws ContextException {
    
    VirtualMachineHBA hba = aVirtualMachine.getHBA(deviceContext, callerController);
    // A null record index means the machine has no HBA row, so it contributes no series.
    Integer i = hba.getRecordIndex();
    
    if (i == null) { return; }
    
    String valueFieldName = "numReads";
    // Despite the writes names, these variables hold the numReads references. For index 3 they
    // read {numReads[3]} and {previous/numReads[3]}, and writesNumber is {numReads[3]} -
    // {previous/numReads[3]}; values 120 and 100 give 20.
    String currentWritesNumber     = new StringBuilder("{"). append(valueFieldName).append("["). append(i).append("]").append("}").toString();
    String previousWritesNumber    = new StringBuilder("{previous/").append(valueFieldName).append("["). append(i).append("]").append("}").toString();
    String writesNumber  = new StringBuilder(String.valueOf(currentWritesNumber)).append(" - ").append(previousWritesNumber).toString();

    // The ternary built next yields this difference only when both tables have more than i records
    // and both cells are non-null, and yields null otherwise.
    String currentValue = writesNumber;
    
    //the variable table should have an item with index (recordIndex) and a previous item ( previous/item with same index ) 
    String expression = new StringBuilder("{#records} > ").append(i).append("&&")
                            .append("{previous/#records} > ").append(i).append("&&")
                            .append(currentWritesNumber).append(" != null").append("&&")
                            .append(previousWritesNumber).append(" != null")
                            .append(" ? ")
                                    .append("(").append(currentValue).append(" ) ")
                            .append(" : null").toString();
    
    // The title pattern takes the HBA owner's name as {0}; unlike the rate charts, no unit
    // argument is passed.
    seriesCollection.add(new VariableSeries(MessageFormat.format(Lres.get().getString("diskReadsNumberPlotSeries"),
        hba.getOwner().getName()), ".", "vmwHBATable", expression, 0));
    
  }
}
