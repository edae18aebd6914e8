/*
 * Extends the VMware alert base with a comparison string, read from the alert's parameters record
 * and kept in comparison for subclasses.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;

public abstract class VmWareComparingAlertBuilder extends VmWareAlertBuilder {
	protected final static String FIELD_COMPARISON = "comparison";
	
	protected String comparison;

    public VmWareComparingAlertBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, String variableTriggerVariableString) {
        super(alertDataRecord, aDeviceContext, variableTriggerVariableString);
		// Read after the superclass has loaded the machine and message.
		comparison = getParametersDataRecord(alertDataRecord).getString(FIELD_COMPARISON);
	}

}
