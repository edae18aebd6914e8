/*
 * Defines the writeBySNMP function, which writes a configuration to the CCM device of a given
 * CCMContext. As in readBySNMP, the parameter table carries only the transport protocol. Both the
 * configuration text and its type come from the request evaluator's environment, under the keys
 * configuration and configurationType. The class is its own FunctionImplementation and declares no
 * output format.
 */
package com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDevice;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionDefinition;

import java.util.Map;

public class WriteBySNMP extends CCMFunctionDefinition implements FunctionImplementation {

    public static final String VF_TRANSPORT_PROTOCOL = "transportProtocol";

    public static final String NAME = "writeBySNMP";

    public static final TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT = null;

    static {
        FIFT.addField(FieldFormat.create(VF_TRANSPORT_PROTOCOL, 'S'));
    }

    /**
     * Set once in the constructor; the device is looked up from it on every call.
     */
    private final CCMContext ccmContext;

    public WriteBySNMP(CCMContext context) {
        super(NAME, FIFT, FOFT, Lres.get().getString("writeBySNMP"));

        setImplementation(this);

        this.ccmContext = context;
    }

    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request,
                             DataTable parameters) throws ContextException {
        // Returns null, not an error, when no context or device is available.
        if (ccmContext == null) {
            return null;
        }

        CCMDevice ccmDevice = ccmContext.getCcmDevice();
        if (ccmDevice == null) {
            return null;
        }

        // The protocol is read by position from the single declared field.
        String transportProtocol = parameters.rec().getString(0);

        Map<String, Object> env = request.getEvaluator().getEnvironmentResolver().getEnvironment();
        String configuration = (String) env.get("configuration");
        // Both values are cast to String, so any other type in the environment fails with
        // ClassCastException.
        String configurationType = (String) env.get("configurationType");

        try {
            // String.getBytes() encodes the configuration with the platform default charset before
            // it is wrapped in Data; the device's result table is returned unchanged.
            return ccmDevice.writeConfiguration(configurationType, new Data(configuration.getBytes()), transportProtocol);
        } catch (DeviceException ex) {
            // Device failures are rewrapped to match the ContextException that execute declares.
            throw new ContextException(ex);
        }
    }
}
