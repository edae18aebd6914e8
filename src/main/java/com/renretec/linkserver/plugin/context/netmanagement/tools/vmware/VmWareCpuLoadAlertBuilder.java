/*
 * Alert on a virtual machine's CPU load crossing an integer threshold, 75 by default. TYPE is one
 * shared specification whose builders watch the vmCPU variable. getObservedExpression builds a
 * select over vmCPUUtilPercents keyed by vmID and this machine's id.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;

public class VmWareCpuLoadAlertBuilder extends VmWareThresholdComparingAlertBuilder {
	public static final NetworkManagementToolSpecification TYPE =
			new VmWareIntegerThresholdComparingAlertType("vmCpuLoad", Lres.get().getString("alertVMCpuLoad")) {
		
		@Override
		public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
			return new VmWareCpuLoadAlertBuilder(alertDataRecord, aDeviceContext, getTriggerVariable());
		}
		
	    @Override
		public Integer getDefaultThreshold() {
			return 75;
		}
	    
	    @Override
	    public String getRawMessage() {
	    	return Lres.get().getString("vmCpuLoadMessage");
	    }
		
		@Override
		public String getThresholdDescription() {
			// Appends ", %" to the localized threshold label, marking the threshold as a
			// percentage.
			return new StringBuilder(String.valueOf(Lres.get().getString("threshold"))).append(", %").toString();
		}

		public String getTriggerVariable() {
			return "vmCPU";
		}
	};

	/**
	 * Returns the same TYPE instance on every call.
	 */
	public static NetworkManagementToolSpecification getType() {
		return TYPE;
	}
	
    public VmWareCpuLoadAlertBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, String variableTriggerVariableString) {
		super(alertDataRecord, aDeviceContext, variableTriggerVariableString);
	}

	@Override
    public String getObservedExpression() {
		// The id is concatenated unquoted, so id 7 gives select({}, 'vmCPUUtilPercents', 'vmID',
		// 7) followed by a trailing space.
		String obervedExpression = "select({}, 'vmCPUUtilPercents', 'vmID', " + virtualMachine.getId() + ") ";
		return obervedExpression;
    }
}
