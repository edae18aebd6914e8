/*
 * Handles a show-report command by taking a serialized JasperPrint from the command's reportData
 * field, loading it with JRLoader and handing it to ReportActionHelper for display in the current
 * session. Any failure while loading or showing becomes an error dialog rather than an exception
 * thrown to the caller. The response always carries null data.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.action.ReportActionHelper;
import com.renretec.web.action.Utilities;
import com.renretec.web.lang.Res;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

/*
 * Executor for ShowReport command.
 */
public class ShowReportExecutor extends WebExecutor
{
    private ReportActionHelper reportHelper = new ReportActionHelper();
    
    public ShowReportExecutor()
    {
        super("showReport");
    }
    
    @Override
    public GenericActionResponse execute(ActionCommand cmd)
    {
        GenericActionCommand gCmd = (GenericActionCommand)cmd;
        DataTable params = gCmd.getParameters();
        byte[] reportData = null;
        
        // Report bytes are read only when the parameter table has a record; with an empty table
        // null goes to showReport, the stream constructor throws there, and the error dialog is
        // shown.
        if (params.getRecordCount() > 0)
        {
            reportData = getReportData(gCmd);
        }
        
        showReport(reportData);
        
        return new GenericActionResponse(createResponseData(), false, cmd.getRequestId());
    }
    
    public static DataTable createResponseData()
    {
        return null;
    }
    
    public static byte[] getReportData(GenericActionCommand cmd)
    {
        DataTable params = cmd.getParameters();
        // Returns the byte payload of the reportData field in the first parameter record.
        return params.rec().getData("reportData").getData();
    }
    
    private void showReport(byte[] reportData)
    {
        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(reportData);
            
            JasperPrint jasperPrint = (JasperPrint)JRLoader.loadObject(bis);
            
            reportHelper.showReport(jasperPrint, getSessionContext());
        }
        catch (Exception ex)
        {
            StringWriter s = new StringWriter();
            // The full stack trace is captured as text and becomes the dialog's details, shown
            // alongside the exception message and a localized warning title.
            ex.printStackTrace(new PrintWriter(s));
            
            Utilities.showErrorAndWait(getSessionContext(), ex.getMessage(), Res.get().getString("wdActionWarning"), s.toString());
        }
    }
}
