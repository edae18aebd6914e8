/*
 * Base for VMware variable-trigger alerts. The constructor resolves the alert's virtual machine
 * from the record's vm field and reads the message template from its parameters, and
 * getVariableTriggerMessage fills the template with that machine's name.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VMware;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VirtualMachine;

public abstract class VmWareAlertBuilder extends VariableTriggerAlertBuilder {
    protected final static String FIELD_MESSAGE = "message";

    protected VirtualMachine virtualMachine;
    protected String variableTriggerMessage;

    public VmWareAlertBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, String variableTriggerVariableString) {
        super(alertDataRecord, variableTriggerVariableString);
        final VMware vmWare = new VMware(aDeviceContext);

        virtualMachine = vmWare.getVM(alertDataRecord.getInt("vm"));
        variableTriggerMessage = getParametersDataRecord(alertDataRecord).getString(FIELD_MESSAGE);
    }

    @Override
    public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
        // Every %vmName occurrence is replaced; for example, "%vmName is down" becomes "web01 is
        // down" for a machine named web01.
        return variableTriggerMessage.replace("%vmName", virtualMachine.getName());
    }
}
