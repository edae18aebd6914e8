/*
 * Alert tool for changes to a monitored FTP file's modification field. Unlike the size and age
 * alerts, its trigger expression has no comparison: it only extracts the modified value. The extra
 * true given to the superclass, forwarded to the builder through monitorStateChanges, puts the
 * builder in change-monitoring mode instead. The parameters are just the file fields from
 * FtpFileToolHelper, and the tool is offered only when an enabled FTP service is found.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ftp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.device.ip.ftp.FtpService;

import java.text.MessageFormat;

public class FtpFileChangedAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{

    private static final String NAME = "ftpFileChanged";
    
    private static final String DESCRIPTION = Lres.get().getString("alertFtpFileChanged");
    
    private static final long DEFAULT_PERIOD = 300000L;
    
    private static final long DEFAULT_DELAY = 1L;
    
    private static final int DEFAULT_LEVEL = 3;
    

    public FtpFileChangedAlertSpecification()
    {
        // The trailing true is the only constructor difference from the other FTP alerts, and
        // createBuilder passes the inherited monitorStateChanges on to FtpFileAlertBuilder.
        super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL, true);
    }
    
    @Override
    public ToolBuilder createBuilder(DataRecord specificationDataRecord,
            DeviceContext aDeviceContext, CallerController aCallerController)
    {
        return new FtpFileAlertBuilder(specificationDataRecord, monitorStateChanges)
        {

            @Override
            public String getVariableTriggerExpression(DeviceContext aDeviceContext)
            {
                // Yields the file's modified value rather than a boolean, so firing depends on the
                // change-monitoring mode set through the constructor.
                return getExtractFileInfoExpression(FtpService.VF_FTP_FILE_RESULT_MODIFIED);
            }

            @Override
            public String getVariableTriggerMessage(DeviceContext aDeviceContext)
            {
                // helper.fileName comes from the same specification record, so the message names
                // the file that the expression extracts.
                return MessageFormat.format(Lres.get().getString("alertFtpFileChangedMessage"), helper.fileName);
            }
            
        };
    }

    @Override
    public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext,
            CallerController aCallerController)
    {
        TableFormat tableFormat = new TableFormat(1, 1);
        
        // The file selection fields come from FtpFileToolHelper, which every FTP tool shown here
        // uses, so FtpFileToolHelper can read the same record back in the builder.
        FtpFileToolHelper.addFields(tableFormat, aDeviceContext);
        
        return new DataTable(tableFormat,true);
    }

    @Override
    public boolean isSupported(Context aContext,
            CallerController<ServerCallerData> aCallerController)
    {
        // Uses the FTP service lookup from ServiceAccessHelpers rather than a lookup by name as
        // the DNS alert does.
        Service service = ServiceAccessHelpers.getFtpService(aContext);

        if (service != null && service.isEnabled())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}
