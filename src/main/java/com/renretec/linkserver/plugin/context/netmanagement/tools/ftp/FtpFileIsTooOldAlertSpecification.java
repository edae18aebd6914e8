/*
 * Alert tool that fires when a monitored FTP file's modification time lies further from now() than
 * a configured number of milliseconds. getDefaultSpecificParameters adds the shared file fields
 * plus a threshold field with a five-day default. createBuilder reads the threshold once and
 * builds a dateDiff expression against the file's modified value.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ftp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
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

public class FtpFileIsTooOldAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{

    private static final String NAME = "ftpFileIsTooOld";
    
    private static final String DESCRIPTION = Lres.get().getString("alertFtpFileIsTooOld");
    
    private static final long DEFAULT_PERIOD = 300000L;
    
    private static final long DEFAULT_DELAY = 1L;
    
    private static final int DEFAULT_LEVEL = 3;
    
    /**
     * Name of the age limit field; the value is in milliseconds, because the trigger expression
     * asks dateDiff for "ms".
     */
    static final String FIELD_THRESHOLD = "threshold";

    
    
    public FtpFileIsTooOldAlertSpecification()
    {
        super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
    }
    
    @Override
    public ToolBuilder createBuilder(DataRecord specificationDataRecord,
            DeviceContext aDeviceContext, CallerController aCallerController)
    {
        // Read once when the builder is created and captured as a final local, so later edits to
        // the record do not change an already built expression.
        final long threshold = specificationDataRecord.getDataTable("parameters").rec().getLong(FIELD_THRESHOLD);
        
        return new FtpFileAlertBuilder(specificationDataRecord)
        {

            @Override
            public String getVariableTriggerExpression(DeviceContext aDeviceContext)
            {
                // A file six days old differs from now() by 518400000 ms, which exceeds the
                // 432000000 default, so the alert fires; a file four days old gives 345600000,
                // which does not.
                return "dateDiff(" 
                        + getExtractFileInfoExpression(FtpService.VF_FTP_FILE_RESULT_MODIFIED) 
                        + ", " 
                        + "now()"
                        + ", "
                        + "\"ms\""
                        + ")" 
                        + " > " + threshold;
            }

            @Override
            public String getVariableTriggerMessage(DeviceContext aDeviceContext)
            {
                // The message names only the file; the threshold does not appear in it.
                return MessageFormat.format(Lres.get().getString("alertFtpFileIsTooOldMessage"), helper.fileName);
            }
            
        };
    }

    @Override
    public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext,
            CallerController aCallerController)
    {
        TableFormat tableFormat = new TableFormat(1, 1);
        
        FtpFileToolHelper.addFields(tableFormat, aDeviceContext);
        
        // 5*24*60*60*1000l is five days, 432000000 ms; the l suffix keeps the product a long, and
        // the "period" editor presents the value as a duration.
        tableFormat.addField(FieldFormat.create(FIELD_THRESHOLD, 'L', Lres.get().getString("threshold"), 5*24*60*60*1000l).setEditor("period"));
        
        return new DataTable(tableFormat,true);
    }

    @Override
    public boolean isSupported(Context aContext,
            CallerController<ServerCallerData> aCallerController)
    {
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
