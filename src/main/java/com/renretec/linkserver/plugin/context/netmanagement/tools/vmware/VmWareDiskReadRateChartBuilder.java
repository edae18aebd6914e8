/*
 * Builds a disk read rate chart for VMware virtual machines. getType registers a chart type whose
 * createBuilder passes the selected machines to this builder, and addVirtualMachineSeries then
 * adds at most one series per machine. Each series is an expression over the vmwHBATable variable:
 * the growth of the kbRead value at the machine's HBA record index, divided by the time between
 * the current and previous samples and multiplied by 1000. The expression yields null until the
 * current sample, the previous sample and the previous time are all present.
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

public class VmWareDiskReadRateChartBuilder extends VmWareChartBuilder {
  
  public static NetworkManagementToolSpecification getType() {
    // The anonymous chart type carries the id vmWareDiskReadRate and a localized label, and
    // createBuilder reads the machine selection from the specification record through the
    // inherited getSelectedVirtualMachines.
    return new VmWareChartBuilder.VmWareChartType ("vmWareDiskReadRate", Lres.get().getString("chartVmWareDiskReadRate")) {
      
      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext,
          CallerController aCallerController) {
        
        return new VmWareDiskReadRateChartBuilder(getSelectedVirtualMachines(specificationDataRecord), specificationDataRecord, aDeviceContext, aCallerController);
      }
      
    };
  }
  
  public VmWareDiskReadRateChartBuilder(Collection<VirtualMachine> virtualMachinesCollection, DataRecord specificationDataRecord,
      DeviceContext aDeviceContext, CallerController aCallerController) {
    super(virtualMachinesCollection, specificationDataRecord, aDeviceContext, aCallerController);
  }
  
  @Override
  public void addVirtualMachineSeries(VirtualMachine aVirtualMachine, List<VariableSeries> seriesCollection) throws ContextException {
    
    // The HBA record index picks this machine's row in the table; a null index means there is no
    // row, so the machine gets no series.
    VirtualMachineHBA hba = aVirtualMachine.getHBA(deviceContext, callerController);
    Integer i = hba.getRecordIndex();
    
    if (i == null) { return; }
    
    String dataFieldName = "kbRead";
    // For index 2 these read {kbRead[2]} and {previous/kbRead[2]}, and resultValue becomes
    // ({kbRead[2]} - {previous/kbRead[2]}) / ({env/time} - {env/previousTime}) * 1000; a growth of
    // 500 over a time difference of 5000 gives 500 / 5000 * 1000 = 100.
    String currentValue = new StringBuilder("{"). append(dataFieldName).append("["). append(i).append("]").append("}").toString();
    String previousValue = new StringBuilder("{previous/").append(dataFieldName).append("["). append(i).append("]").append("}").toString();
    String diffValue = new StringBuilder(String.valueOf(currentValue)).append(" - ").append(previousValue).toString();
    String duration = new StringBuilder("{").append("env/time").append("} - {").append("env/previousTime").append("}").toString();
    // The ternary built next requires that both the current and the previous table have more than
    // i records, that both cells are non-null and that env/previousTime is non-null; only then
    // does it evaluate the division.
    String resultValue = new StringBuilder("(").append(diffValue).append(")").append(" / ")
       .append("(").append(duration).append(")").append(" * 1000")
       .toString();
    
    //the variable table should have an item with index (recordIndex) and a previous item ( previous/item with same index ) 
    String expression = new StringBuilder("{#records} > ").append(i).append("&&")
                            .append("{previous/#records} > ").append(i).append("&&")
                            .append(currentValue).append(" != null").append("&&")
                            .append(previousValue).append(" != null").append("&&")
                            .append("{env/previousTime}").append(" != null")
                            .append(" ? ")
                                    .append("(").append(resultValue).append(" ) ")
                            .append(" : null").toString();
   
    // MessageFormat fills the series title pattern with the HBA owner's name as {0} and the short
    // kilobytes-per-second unit as {1}.
    seriesCollection.add(new VariableSeries(MessageFormat.format(Lres.get().getString("diskReadRatePlotSeries"),
        hba.getOwner().getName(), Lres.get().getString("unitsKilobytesPerSecondShort")), ".", "vmwHBATable", expression, 0));
    
  }
  
}
