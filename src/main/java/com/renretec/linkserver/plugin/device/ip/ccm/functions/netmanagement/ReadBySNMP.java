/*
 * Defines the readBySNMP function, which reads a configuration from the CCM device of a given
 * CCMContext and returns it as a table. The parameter table carries only the transport protocol.
 * The configuration type comes from the request evaluator's environment under the key
 * configurationType, so callers must place it there first. The class acts as its own
 * FunctionImplementation.
 */
package com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDevice;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionDefinition;

import java.util.Map;

public class ReadBySNMP extends CCMFunctionDefinition implements FunctionImplementation {

    public static final String VF_TRANSPORT_PROTOCOL = "transportProtocol";

    public static final String NAME = "readBySNMP";

    public static final TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT = null;

    static {
        FIFT.addField(FieldFormat.create(VF_TRANSPORT_PROTOCOL, 'S'));
    }

    /**
     * Fixed at construction; the device itself is looked up from it on each call, so a device
     * attached later is picked up.
     */
    private final CCMContext ccmContext;

    public ReadBySNMP(CCMContext context) {
        super(NAME, FIFT, FOFT, Lres.get().getString("readBySNMP"));

        setImplementation(this);

        this.ccmContext = context;
    }

    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request,
                             DataTable parameters) throws ContextException {
        // With no context or no device, the function returns null instead of failing.
        if (ccmContext == null) {
            return null;
        }

        CCMDevice ccmDevice = ccmContext.getCcmDevice();
        if (ccmDevice == null) {
            return null;
        }

        // The protocol is read by position, field 0, which is the only field FIFT declares.
        String transportProtocol = parameters.rec().getString(0);

        Map<String, Object> env = request.getEvaluator().getEnvironmentResolver().getEnvironment();
        // An absent entry yields null, which is passed on as the type; a non-String value fails
        // the cast with ClassCastException.
        String configurationType = (String) env.get("configurationType");

        try {
            return ccmDevice.readConfiguration(configurationType, transportProtocol);
        } catch (DeviceException ex) {
            // Device errors are wrapped so they fit the ContextException declared by execute.
            throw new ContextException(ex);
        }
    }
}
