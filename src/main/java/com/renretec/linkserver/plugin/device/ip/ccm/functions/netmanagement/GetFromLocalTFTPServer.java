/*
 * Registers the getFromLocalTFTPServer function, which reads a configuration file held by the
 * plugin's TFTP server and returns its text. getFromLocalServer does the lookup, the ISO-8859-1
 * decoding and the removal of the url's user.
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
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionDefinition;

public class GetFromLocalTFTPServer extends CCMFunctionDefinition
{
    public static final String NAME = "getFromLocalTFTPServer";
    public static final TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT;

    static
    {
        // The nested url table supplies filename and username, the same pair GetLocalTftpUrl puts
        // in its row.
        FIFT.addField(FieldFormat.create("url", 'T'));

        // The output format is the configuration-data format shared by all three read functions.
        FOFT = CCMContext.FOFT_CONFIGURATION_DATA;
    }

    public GetFromLocalTFTPServer()
    {
        super(NAME, FIFT, FOFT);

        setImplementation(new Implementation());
    }

    private class Implementation implements FunctionImplementation
    {
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
        {
            // The result starts empty, and getFromLocalServer appends the decoded configuration as
            // its only record.
            DataTable result = new DataTable(getOutputFormat());

            return getFromLocalServer(IpHostDeviceDriver.getTftpServer(), parameters, result);
        }
    }
}
