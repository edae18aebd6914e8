/*
 * Reads the serialized JasperPrint from the command's report data field, loads it with JRLoader
 * and opens it in ReportViewer, all on the calling thread. Any failure becomes a warning dialog,
 * and the answer is the same empty response either way.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.ReportViewer;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.ShowReport;
import com.renretec.aggregate.common.datatable.DataTable;

import java.io.ByteArrayInputStream;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.log4j.Level;

/**
 * Shows the filled report the command carries in the report viewer.
 */
public class ShowReportExecutor extends AbstractCommandExecutor
{
  public ShowReportExecutor()
  {
    super(ShowReport.CMD_SHOW_REPORT);
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, GenericActionCommand cmd)
  {
    DataTable params = cmd.getParameters();
    try
    {
      // With no records the byte array is null, and building the input stream from it throws; the
      // catch below turns that into the warning dialog.
      byte[] reportData = params.getRecordCount() > 0 ? params.rec().getData(ShowReport.CF_REPORT_DATA).getData() : null;
      ReportViewer.viewReport((JasperPrint) JRLoader.loadObject(new ByteArrayInputStream(reportData)));
    }
    catch (Exception ex)
    {
      // The exception's message is the dialog text; the action still gets a normal response.
      ClientUtils.showError(DefaultExecutors.getOwner(), Level.WARN, cmd.getTitle(), ex.getMessage(), ex);
    }
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
