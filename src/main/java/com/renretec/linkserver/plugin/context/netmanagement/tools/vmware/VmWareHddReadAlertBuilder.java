/*
 * Defines a VMware alert on disk read rate that is compared against a threshold. getType supplies
 * the alert type's settings: the vmHBA trigger variable, a default threshold of 30000, a threshold
 * label and a message with the kilobytes-per-second unit. createBuilder turns an alert record into
 * this builder. getObservedExpression produces the select expression over vmHDDReadRate for this
 * builder's virtual machine.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;

import java.text.MessageFormat;

public class VmWareHddReadAlertBuilder extends VmWareThresholdComparingAlertBuilder {
  
  public static NetworkManagementToolSpecification getType() {
    return new VmWareThresholdComparingAlertBuilder.VmWareIntegerThresholdComparingAlertType(
        "vmHddRead", Lres.get().getString("alertVMHddRead")) {
      
      public String getTriggerVariable() {
        
        return "vmHBA";
      }
      
      @Override
      public Integer getDefaultThreshold() {
        
        // The default threshold is 30000, in the kilobytes-per-second unit that the threshold
        // description and the message show.
        return 30000;
      }
      
      @Override
      public String getThresholdDescription() {
        
        // This joins the localized threshold word and the short kilobytes-per-second unit with a
        // comma.
        return new StringBuilder(String.valueOf(Lres.get().getString("threshold"))).append(", ")
            .append(Lres.get().getString("unitsKilobytesPerSecondShort")).toString();
      }
      
      @Override
      public String getRawMessage() {
        
        // The unit string fills {0} of the localized message pattern.
        return MessageFormat.format(Lres.get().getString("vmHddReadMessage"),
            Lres.get().getString("unitsKilobytesPerSecondShort"));
      }
      
      @Override
      public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
        
        return new VmWareHddReadAlertBuilder(alertDataRecord, aDeviceContext, getTriggerVariable());
      }
    };
  }
  
  public VmWareHddReadAlertBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, String variableTriggerVariableString) {
    
    super(alertDataRecord, aDeviceContext, variableTriggerVariableString);
  }
  
  @Override
  public String getObservedExpression() {
    
    // With a machine id of 7 this yields select({}, 'vmHDDReadRate', 'vmID', 7) ; the field names
    // are quoted but the id is appended bare. virtualMachine comes from the superclass and must be
    // non-null here.
    return new StringBuilder("select({}, '").append("vmHDDReadRate").append("', '")
        .append("vmID").append("', ").append(virtualMachine.getId()).append(") ").toString();
  }
}
