/*
 * Registers the putToLocalFTPServer function, which stores a configuration string as a file on the
 * plugin's FTP server under the user and filename given in the url table. It has no output format
 * and returns null, as putToLocalServer does.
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

public class PutToLocalFTPServer extends CCMFunctionDefinition
{
    public static final String NAME = "putToLocalFTPServer";
    public static final TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT;

    static
    {
        // The 'T' url field is read as a nested table whose record supplies filename and username.
        // The configuration field holds the text to store.
        FIFT.addField(FieldFormat.create("url", 'T'));
        FIFT.addField(FieldFormat.create("configuration", FieldFormat.STRING_FIELD));

        FOFT = null;
    }

    public PutToLocalFTPServer()
    {
        super(NAME, FIFT, FOFT);

        setImplementation(new Implementation());
    }

    private class Implementation implements FunctionImplementation
    {
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
        {
            // Any IOException from the server reaches the caller as a ContextException.
            return putToLocalServer(parameters, IpHostDeviceDriver.getFtpServer());
        }
    }
}
