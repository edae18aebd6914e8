/*
 * Alert tool that compares a monitored FTP file's size, in bytes, with a configured threshold
 * using a numeric operator. getDefaultSpecificParameters adds the shared file fields, then the
 * comparison and threshold fields through OPERATION_SPEC. createBuilder reads both values back and
 * builds an expression of the extracted size, the operator text and the threshold. The message
 * reuses the comparison's wording with a bytes unit.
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
import com.renretec.linkserver.plugin.context.netmanagement.tools.Operation;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.device.ip.ftp.FtpService;

import java.text.MessageFormat;

public class FtpFileSizeAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{

    private static final String NAME = "ftpFileSize";
    
    private static final String DESCRIPTION = Lres.get().getString("alertFtpFileSize");
    
    private static final long DEFAULT_PERIOD = 300000L;
    
    private static final long DEFAULT_DELAY = 1L;
    
    private static final int DEFAULT_LEVEL = 3;
    
    /**
     * Shares the name "threshold" with the age alert, but here it holds a byte count and is
     * created by OPERATION_SPEC rather than added directly.
     */
    final 

    static String FIELD_THRESHOLD = "threshold";
    
    /**
     * Stores the operator under "comparison", limited to numeric operators; readValue in
     * createBuilder reads back exactly what addFields defines below.
     */
    final static OperationSpecification OPERATION_SPEC = new OperationSpecification("comparison", Lres.get().getString("compare"), OperationSpecification.NUMERICAL_COMPARISON);

    

    
    
    public FtpFileSizeAlertSpecification()
    {
        super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
    }
    
    @Override
    public ToolBuilder createBuilder(DataRecord specificationDataRecord,
            DeviceContext aDeviceContext, CallerController aCallerController)
    {
        // Read as an int and boxed, so the threshold cannot go beyond the int range; it is then
        // appended to the expression as decimal text.
        final Integer threshold = specificationDataRecord.getDataTable("parameters").rec().getInt(FIELD_THRESHOLD);
        final Operation comparison = OPERATION_SPEC.readValue(specificationDataRecord.getDataTable("parameters").rec());
        
        return new FtpFileAlertBuilder(specificationDataRecord)
        {

            @Override
            public String getVariableTriggerExpression(DeviceContext aDeviceContext)
            {
                // With operator ">" and threshold 1024, the expression is the size extraction
                // followed by that operator text and 1024.
                return getExtractFileInfoExpression(FtpService.VF_FTP_FILE_RESULT_SIZE)
                        + comparison.getValue() + threshold;
            }

            @Override
            public String getVariableTriggerMessage(DeviceContext aDeviceContext)
            {
                // The threshold is passed as the operand, and " " plus the localized bytes unit as
                // the suffix, so the wording ends in the number and its unit.
                return comparison.getMeaning(
                        MessageFormat.format(Lres.get().getString("alertFtpFileSizeMessage"), helper.fileName), 
                        threshold, " "+Lres.get().getString("unitsBytes"));
            }
            
        };
    }

    @Override
    public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext,
            CallerController aCallerController)
    {
        TableFormat tableFormat = new TableFormat(1, 1);
        
        FtpFileToolHelper.addFields(tableFormat, aDeviceContext);
        
        // The defaults are operator ">" and threshold 0, so a new tool matches any file whose size
        // is above zero; the field label carries the bytes unit.
        OPERATION_SPEC.addFields(tableFormat, ">",
                FIELD_THRESHOLD, 
                MessageFormat.format(Lres.get().getString("ftpFileSizeThreshold"), Lres.get().getString("unitsBytes")),
                0);
        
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
