/*
 * Base builder for FTP file alerts: it triggers on the "ftp" variable and hands file-field
 * extraction to a FtpFileToolHelper made from the same specification record. Subclasses supply
 * only the trigger expression and message, calling getExtractFileInfoExpression and reading
 * helper.fileName.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ftp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

public abstract class FtpFileAlertBuilder extends VariableTriggerAlertBuilder implements ToolBuilder
{
    
    protected FtpFileToolHelper helper;
    
    public FtpFileAlertBuilder(DataRecord specificationDataRecord)
    {
        // The one-argument form turns change monitoring off, which is what the size and age alerts
        // use.
        this(specificationDataRecord, false);
    }
    
    public FtpFileAlertBuilder(DataRecord specificationDataRecord, boolean monitorChanges)
    {
        super(specificationDataRecord, "ftp", monitorChanges);
        // Protected so that the anonymous subclasses in the alert specifications can read
        // helper.fileName for their messages.
        helper = new FtpFileToolHelper(specificationDataRecord);
    }

    

    public String getExtractFileInfoExpression(String fieldName)
    {
        return helper.getExtractFileInfoExpression(fieldName);
    }
}
