/*
 * Defines the putToLocalSSHServer function, which takes an input record with a url field and a
 * configuration field. It hands the whole parameter table, together with the SSH server object
 * from IpHostDeviceDriver, to the inherited putToLocalServer helper. No output format is declared,
 * so the result is whatever that helper returns.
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
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionDefinition;

public class PutToLocalSSHServer extends CCMFunctionDefinition {

    public static final String NAME = "putToLocalSSHServer";

    public static final TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT = null;

    static {
        // The static block fills the shared FIFT format once, at class load, before any instance
        // passes it to the superclass constructor.
        FIFT.addField(FieldFormat.create("url", 'T'));
        FIFT.addField(FieldFormat.create("configuration", 'S'));
    }

    public PutToLocalSSHServer() {
        super(NAME, FIFT, FOFT);

        setImplementation(new Implementation());
    }

    private class Implementation implements FunctionImplementation {

        @Override
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller,
                                 RequestController request, DataTable parameters) throws ContextException {
            // The server is fetched from the driver on every call rather than kept in a field.
            return putToLocalServer(parameters, IpHostDeviceDriver.getSshServer());
        }

    }

}
