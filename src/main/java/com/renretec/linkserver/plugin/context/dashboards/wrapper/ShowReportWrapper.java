/*
 * Generates a report on the server and wraps the resulting bytes in a show-report command. The
 * format swaps the generated reportData field for a string "report" field holding a context path.
 * prepareCommand reads that path from the first record, resolves the report context for the caller
 * and runs the report's expression against the default context. It then passes the bytes along
 * with location and dashboard. Unlike the other wrappers, it extends the raw ActionCommandWrapper
 * type.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.command.ShowReport;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.reports.ReportContext;

public class ShowReportWrapper extends ActionCommandWrapper
{
  /**
   * Used as the field name, the resource key for its label and the editor mask.
   */
  private static final String CF_REPORT = "report";
  
  public static final TableFormat FORMAT = ShowReport.CFT_SHOW_REPORT.clone();
  
  static
  {
    FORMAT.removeField("reportData");
    FORMAT.removeField("location");
    FORMAT.removeField("dashboard");
    
    // 'S' makes this a string field; its label is looked up in Cres under the same key.
    FieldFormat ff = FieldFormat.create(CF_REPORT, 'S', Cres.get().getString(CF_REPORT));
    // A context editor lets the user pick a context path rather than type free text.
    ff.setEditor("context");
    ff.setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(CF_REPORT));
    FORMAT.addField(ff);
  }
  
  public ShowReportWrapper()
  {
    super(FORMAT);
  }
  
  @Override
  public ShowReport prepareCommand(String title, WindowLocation location, DashboardProperties dashboard, DataTable parameters, Context defaultContext, CallerController caller,
      DataTable openDashboardActionInput) throws ContextException
  {
    // Reads the first record, using the literal "report" that matches CF_REPORT.
    String reportContextPath = parameters.rec().getString("report");
    
    ReportContext reportContext = (ReportContext) Server.getContextManager().get(reportContextPath, caller);
    if (reportContext == null)
      throw new ContextException(Cres.get().getString("conNotAvail") + reportContextPath);
    
    // The report is generated now, while preparing, so the command carries finished bytes rather
    // than a reference to the report.
    byte[] reportData = reportContext.generate(caller, defaultContext, reportContext.getReport().getExpression(), null);
    
    return new ShowReport(title, reportData, location, dashboard);
  }
}
