/*
 * Builds an ad hoc report from the events of one event definition and then opens it. processEvent
 * derives a report name and asks the user for a period and a row limit. It stores an events:get
 * expression, which the report evaluates whenever it runs. It fetches sample event data so the
 * template gets the right columns, and it lets the user tune those columns through the nested
 * processor. It then creates the report under the caller's reports context and redirects to the
 * report's show action. Cancelling either dialog ends the action before any report is created.
 */
package com.renretec.linkserver.report;

import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.EventRelatedAction;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;

import net.sf.jasperreports.engine.JRException;

public class ReportForEventAction extends EventRelatedAction
{
  
  private static final String FIELD_PERIOD = "period";
  private static final String FIELD_LIMIT = "limit";
  
  /**
   * Dialog format for the period and limit options. The static block fills it once per class load,
   * so all instances of the action share it.
   */
  private static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // period is declared as a long (L) and limit as an integer (I), which matches the getLong and
    // getInt reads in processEvent. Only the period field carries an <E=...> tag.
    FORMAT.addField("<" + FIELD_PERIOD + "><L><F=N><D=" + Cres.get().getString(FIELD_PERIOD) + "><E=" + FIELD_PERIOD + ">");
    FORMAT.addField("<" + FIELD_LIMIT + "><I><F=N><D=" + Lsres.get().getString("rptMaximumEventCount") + ">");
  }
  
  @Override
  protected void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException
  {
    // The event name is cut to 48 characters and passed through the reports context's
    // generateChildName. The description is cut to 100 characters.
    String name = ReportManager.getReportsContext(getCallerController().getUsername())
        .generateChildName(StringUtils.makeName(ed.getName(), 48));
    String description = StringUtils.makeName(ed.toString() + " " + Cres.get().getString("report"), 100);
    Report report = new Report(name, description);
    
    DataTable options = new DataTable(FORMAT);
    // editData returns null when the user dismisses the dialog, and the action then stops without
    // side effects.
    options = getProcessor().editData(Cres.get().getString("parameters"), options, "st_report", null, null);
    if (options == null)
      return;
    
    Long period = options.rec().getLong(FIELD_PERIOD);
    Integer limit = options.rec().getInt(FIELD_LIMIT);
    
    // A null period puts the literal null into the expression instead of a lower time bound. For
    // example, period 3600000 yields "now() - 3600000". A null limit is concatenated as the text
    // "null".
    String periodStr = (period != null) ? "now() - " + period.toString() : "null";
    // Example: context path p and event e with period 3600000 and limit 500 give {events:get("p",
    // "e", null, now() - 3600000, false, "creationtime", false, 500)}.
    String expression = "{events:get(\"" + con.getPath() + "\", \"" + ed.getName() + "\", null, " + periodStr + ", false, \"" + "creationtime"
        + "\", false, " + limit + ")}";
    
    report.setExpression(expression);
    
    DataTable source;
    
    try
    {
      // The sample table is fetched with the same path and event name and a final argument of 1.
      // It is used only to shape the template and is never stored in the report.
      Context eventsContext = Server.getContextManager().get("events", getCallerController());
      source =
          eventsContext.callFunction("get", getCallerController(), new Object[] { con.getPath(), ed.getName(), null, null, false, null,
              Boolean.TRUE, 1 });
    }
    catch (Exception ex)
    {
      // Failure to fetch sample data is shown to the user with the exception message appended, and
      // no report is created.
      getProcessor().showError(Cres.get().getString("error"), 4,
          Lsres.get().getString("rptErrObtainingReportData") + ex.getMessage(), ex);
      return;
    }
    
    try
    {
      // A null template means the user cancelled the template-properties dialog.
      String template = ReportHelper.buildTemplate(source, name, description, new EventsReportTemplatePropertiesProcessor(this.getProcessor()));
      
      if (template == null)
        return;
      
      report.setTemplate(template);
    }
    catch (JRException ex)
    {
      // Template-building errors propagate to the caller as a ContextException.
      throw new ContextException(ex);
    }
    
    // The report is created only after both dialogs have been confirmed. Redirecting to show opens
    // it at once.
    ReportContext reportContext = ReportManager.create(getCallerController().getUsername(), report);
    ActionDefinition ad = reportContext.getActionDefinition("show");
    redirect(reportContext, ad, parameters);
  }
  
  /**
   * Hides the event bookkeeping columns (id, expiration, context, name, acknowledgements) and
   * keeps creation time and level. It narrows those two columns and retitles the time column
   * before the user edits the properties.
   */
  private static class EventsReportTemplatePropertiesProcessor extends DefaultTemplatePropertiesProcessor
  {
    
    public EventsReportTemplatePropertiesProcessor(ServerActionCommandProcessor processor)
    {
      super(processor);
    }
    
    @Override
    public DataTable process(DataTable properties)
    {
      DataTable fields = properties.rec().getDataTable("fields");
      adjustField(fields, "eId", false, null, null);
      adjustField(fields, "eCreationtime", true, 0.5f, Cres.get().getString("time"));
      adjustField(fields, "eExpirationtime", false, null, null);
      adjustField(fields, "eLevel", true, 0.25f, null);
      adjustField(fields, "eContext", false, null, null);
      adjustField(fields, "eName", false, null, null);
      adjustField(fields, "eAcknowledgements", false, null, null);
      
      // A null result from editData propagates through buildTemplate, which cancels the report.
      return getProcessor().editData(Lsres.get().getString("rptReportTemplateProperties"), properties);
    }
    
    /**
     * Fields missing from the table are skipped silently. A null width or header leaves the
     * existing value unchanged, while visibility is always set.
     */
    private void adjustField(DataTable fields, String field, boolean visible, Float width, String header)
    {
      DataRecord fieldRec = fields.select("name", field);
      if (fieldRec != null)
      {
        fieldRec.setValue("visible", visible);
        if (width != null)
          fieldRec.setValue("width", width);
        if (header != null)
          fieldRec.setValue("header", header);
      }
    }
  }
}
