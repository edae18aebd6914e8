/*
 * Defines a VMware alert on the memory a virtual machine uses, measured in kilobytes and compared
 * against a threshold. getType supplies the settings: the memTable trigger variable, a default
 * threshold of 500000, a threshold label with the kilobyte unit and a localized message.
 * createBuilder builds this builder from an alert record. getObservedExpression selects memUtil
 * for the machine's id through the memVMID key field.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;

public class VmWareMemoryKilobytesAlertBuilder extends VmWareThresholdComparingAlertBuilder {
  
  public static NetworkManagementToolSpecification getType() {
    return new VmWareThresholdComparingAlertBuilder.VmWareIntegerThresholdComparingAlertType("vmMemoryKilobytes",
        Lres.get().getString("alertVMMemoryKilobytes")) {
      
      public String getTriggerVariable() {
        
        return "memTable";
      }
      
      @Override
      public Integer getDefaultThreshold() {
        
        // The default threshold is 500000, in the kilobyte unit that getThresholdDescription
        // shows.
        return 500000;
      }
      
      @Override
      public String getThresholdDescription() {
        
        return new StringBuilder(String.valueOf(Lres.get().getString("threshold"))).append(", ")
            .append(Lres.get().getString("unitsKbytes")).toString();
      }
      
      @Override
      public String getRawMessage() {
        
        // No unit is formatted into this message, unlike the disk rate alerts.
        return Lres.get().getString("vmMemoryKBMessage");
      }
      
      @Override
      public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
        
        return new VmWareMemoryKilobytesAlertBuilder(alertDataRecord, aDeviceContext, getTriggerVariable());
      }
    };
  }
  
  public VmWareMemoryKilobytesAlertBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, String variableTriggerVariableString) {
    
    super(alertDataRecord, aDeviceContext, variableTriggerVariableString);
  }
  
  @Override
  public String getObservedExpression() {
    
    // For machine id 4 this yields select({}, 'memUtil', 'memVMID', 4) ; virtualMachine comes from
    // the superclass and must be non-null here.
    return new StringBuilder("select({}, '").append("memUtil").append("', '")
        .append("memVMID").append("', ").append(virtualMachine.getId()).append(") ").toString();
  }
}
