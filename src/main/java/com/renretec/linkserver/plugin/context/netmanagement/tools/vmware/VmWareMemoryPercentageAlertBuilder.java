/*
 * Defines a VMware alert on memory use as a percentage of configured memory, compared against a
 * threshold. getType supplies the settings: the memTable trigger variable, a default threshold of
 * 75, a threshold label ending in %, and a localized message. createBuilder builds this builder
 * from an alert record. getObservedExpression divides the machine's memUtil by its memConfigured,
 * both selected through the memVMID key field, and multiplies the result by 100.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;

public class VmWareMemoryPercentageAlertBuilder extends VmWareThresholdComparingAlertBuilder {
  
  public static NetworkManagementToolSpecification getType() {
    return new VmWareThresholdComparingAlertBuilder.VmWareIntegerThresholdComparingAlertType("vmMemoryPercentage",
        Lres.get().getString("alertVMMemoryPercentage")) {
      
      public String getTriggerVariable() {
        
        return "memTable";
      }
      
      @Override
      public Integer getDefaultThreshold() {
        
        // The default threshold is 75, on the 0 to 100 scale that getObservedExpression produces.
        return 75;
      }
      
      @Override
      public String getThresholdDescription() {
        
        return new StringBuilder(String.valueOf(Lres.get().getString("threshold"))).append(", %").toString();
      }
      
      @Override
      public String getRawMessage() {
        
        return Lres.get().getString("vmMemoryPercentsMessage");
      }
      
      @Override
      public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
        
        return new VmWareMemoryPercentageAlertBuilder(alertDataRecord, aDeviceContext, getTriggerVariable());
      }
    };
  }
  
  public VmWareMemoryPercentageAlertBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, String variableTriggerVariableString) {
    
    super(alertDataRecord, aDeviceContext, variableTriggerVariableString);
  }
  
  @Override
  public String getObservedExpression() {
    
    // Both select calls use the same memVMID key and the inherited virtualMachine's id, so the two
    // values come from the same machine.
    String usedKB = new StringBuilder("select({}, '").append("memUtil").append("', '")
        .append("memVMID").append("', ").append(virtualMachine.getId()).append(") ").toString();
    String configuredKB = new StringBuilder("select({}, '").append("memConfigured").append("', '")
        .append("memVMID").append("', ").append(virtualMachine.getId()).append(") ").toString();
    
    // The result is ( usedKB / configuredKB ) * 100; with 3000 used and 4000 configured that gives
    // 3000 / 4000 * 100 = 75, which matches the default threshold.
    return new StringBuilder("( ").append(usedKB).append(" / ").append(configuredKB).append(" ) * 100 ").toString();
  }
}
