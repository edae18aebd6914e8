/*
 * Builds and opens a report listing one kind of event from a server context. It asks for a period
 * and a maximum event count, then writes them into an events:get expression stored as the report's
 * source. A sample fetch gives the template its data shape. The user then tunes the template field
 * properties, with event fields preset for visibility, width and header. The report is created for
 * the caller's user and opened with its show action. A cancel in either dialog returns without
 * creating anything.
 */
package com.renretec.linkserver.plugin.context.reports;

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
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.EventRelatedAction;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;

import net.sf.jasperreports.engine.JRException;

public class ReportForEventAction extends EventRelatedAction
{
  private static final String FIELD_PERIOD = "period";
  private static final String FIELD_LIMIT = "limit";

  private static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    // Both options are nullable (F=N): period is a long edited with the period editor, and limit
    // is an integer.
    FORMAT.addField("<" + FIELD_PERIOD + "><L><F=N><D=" + Cres.get().getString("period") + "><E=" + "period" + ">");
    FORMAT.addField("<" + FIELD_LIMIT + "><I><F=N><D=" + Lsres.get().getString("rptMaximumEventCount") + ">");
  }

  protected void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException
  {
    // The name comes from the event name shortened to 48 characters and made unique among the
    // caller's reports; the description is capped at 100.
    String name = ReportManager.get().getReportsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(ed.getName(), 48));
    String description = StringUtils.makeName(ed.toString() + " " + Cres.get().getString("report"), 100);
    Report report = new Report(name, description);

    DataTable options = new DataTable(FORMAT, true);
    options = getProcessor().editData(Cres.get().getString("parameters"), options, "st_report", null, null);

    // A null result means the options dialog was cancelled.
    if (options == null)
    {
      return;
    }

    Long period = options.rec().getLong(FIELD_PERIOD);
    Integer limit = options.rec().getInt(FIELD_LIMIT);
    
    // A null period becomes the literal null in the expression; otherwise a period of 3600000
    // gives now() - 3600000.
    String periodStr = period != null ? "now() - " + period.toString() : "null";

    // Only the period and limit come from the user; a null limit is written as the word null.
    String expression = "{events:get(\"" + con.getPath() + "\", \"" + ed.getName() + "\", null, " + periodStr + ", null, false, \"creationtime\", false, " + limit + ")}";

    report.setExpression(expression);

    DataTable source;
    try
    {
      Context eventsContext = Server.getContextManager().get("events", getCallerController());
      // The sample fetch puts null where the expression puts the period and 1 where it puts the
      // limit, so the template is shaped from at most a small sample and not the user's full
      // range.
      source = eventsContext.callFunction("get", getCallerController(), new Object[] { con.getPath(), ed.getName(), null, null, null, false, null, true, 1 });
    }
    catch (Exception ex)
    {
      // A failed fetch shows the error and stops without creating a report.
      getProcessor().showError(Cres.get().getString("error"), 4, Lsres.get().getString("rptErrObtainingReportData") + ex.getMessage(), ex);
      return;
    }

    try
    {
      String template = ReportHelper.buildTemplate(source, name, description, new EventsReportTemplatePropertiesProcessor(getProcessor()));
      // A null template means the template properties dialog was cancelled.
      if (template == null)
      {
        return;
      }
      report.setTemplate(template);
    }
    catch (JRException ex)
    {
      throw new ContextException(ex);
    }

    // The report is created under the caller's username, then opened at once through its show
    // action.
    ReportContext reportContext = ReportManager.get().create(getCallerController().getUsername(), report);
    ActionDefinition ad = reportContext.getActionDefinition("show");
    redirect(reportContext, ad, parameters);
  }

  /**
   * Presets the per-field rows of the template properties before showing the same dialog as its
   * parent class.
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
      // The fields table holds one row per source field, with name, visible, width and header
      // columns.
      DataTable fields = properties.rec().getDataTable("fields");

      // Of the listed fields, only creation time (half width, header "time") and level (quarter
      // width) stay visible; fields not listed are left unchanged.
      adjustField(fields, "eId", false, null, null);
      adjustField(fields, "eCreationtime", true, 0.5f, Cres.get().getString("time"));
      adjustField(fields, "eExpirationtime", false, null, null);
      adjustField(fields, "eLevel", true, 0.25f, null);
      adjustField(fields, "eContext", false, null, null);
      adjustField(fields, "eName", false, null, null);
      adjustField(fields, "eAcknowledgements", false, null, null);
      adjustField(fields, "eEnrichments", false, null, null);

      return getProcessor().editData(Lsres.get().getString("rptReportTemplateProperties"), properties);
    }

    /**
     * Looks up the row by name and does nothing if the field is absent; a null width or header
     * keeps the existing value.
     */
    private void adjustField(DataTable fields, String field, boolean visible, Float width, String header)
    {
      DataRecord fieldRec = fields.select("name", field);

      if (fieldRec != null)
      {
        fieldRec.setValue("visible", visible);
        if (width != null)
        {
          fieldRec.setValue("width", width);
        }
        if (header != null)
        {
          fieldRec.setValue("header", header);
        }
      }
    }
  }
}
