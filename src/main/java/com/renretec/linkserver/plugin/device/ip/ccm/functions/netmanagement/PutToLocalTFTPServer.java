/*
 * Defines the putToLocalTFTPServer function, which takes the same url and configuration input as
 * the SSH variant. It passes the parameter table, together with the TFTP server object from
 * IpHostDeviceDriver, to the inherited putToLocalServer helper. No output format is declared, so
 * the caller gets back whatever that helper returns.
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

public class PutToLocalTFTPServer extends CCMFunctionDefinition {

    public static final String NAME = "putToLocalTFTPServer";

    public static final TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT = null;

    static {
        // FIFT is filled once at class load, before the constructor hands it to the superclass.
        FIFT.addField(FieldFormat.create("url", 'T'));
        FIFT.addField(FieldFormat.create("configuration", 'S'));
    }

    public PutToLocalTFTPServer() {
        super(NAME, FIFT, FOFT);

        setImplementation(new Implementation());
    }

    private class Implementation implements FunctionImplementation {

        @Override
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller,
                                 RequestController request, DataTable parameters) throws ContextException {
            // The only difference from the SSH variant is the server taken from the driver, looked
            // up anew on each call.
            return putToLocalServer(parameters, IpHostDeviceDriver.getTftpServer());
        }

    }

}
