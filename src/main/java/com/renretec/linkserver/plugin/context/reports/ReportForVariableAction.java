/*
 * Builds a report for one variable of a context and then opens it. processVariable asks the caller
 * to choose history, current value or usage. For history and current it builds an expression over
 * the variable. For usage it first creates a statistics channel named after the variable, if none
 * exists, and then builds a parameterized report. Both paths end in createReportContext. It
 * evaluates the expression once for sample data, lets the caller adjust the template properties,
 * stores the generated template in the Report and registers the report with ReportManager. When a
 * step yields null, processing stops without a redirect.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.ContextStatistics;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import org.rrd4j.DsType;

/**
 * Overrides the per-variable hook of VariableRelatedAction; the helper methods are protected, so
 * subclasses can change the channel setup or how the report is created.
 */
public class ReportForVariableAction extends VariableRelatedAction
{
  /**
   * Keys of the type dialog; TYPE_HISTORY is also the preselected option.
   */
  private static final int TYPE_HISTORY = 0;
  private static final int TYPE_CURRENT = 1;
  private static final int TYPE_USAGE = 2;

  /**
   * Model context whose callDetailedByInterval function both usage expressions call.
   */
  private static final String USAGE_CALCULATOR_MODEL = "users.admin.models.usageCalculator";
  /**
   * Appended to the variable name to form the channel name, e.g. variable temp gives channel
   * tempUsage.
   */
  private static final String CHANNEL_SUFFIX = "Usage";

  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
  {
    // The variable is looked up again by name in the context; if the context no longer defines it,
    // the action ends before any dialog is shown.
    VariableDefinition def = con.getVariableDefinition(vd.getName());

    if (def == null)
    {
      return;
    }

    // LinkedHashMap keeps the options in insertion order in the dialog: history, current value,
    // usage.
    Map<Integer, String> options = new LinkedHashMap<Integer, String>();

    options.put(TYPE_HISTORY, Lsres.get().getString("rptVarHistory"));
    options.put(TYPE_CURRENT, Lsres.get().getString("rptCurrentVarValue"));
    options.put(TYPE_USAGE, Lsres.get().getString("rptVarUsage"));

    // A null result means the selection was dismissed, so nothing is created.
    Integer type = ServerActionHelper.selectOption(Cres.get().getString("type"), options, TYPE_HISTORY, getProcessor());

    if (type == null)
    {
      return;
    }

    ReportContext reportContext;

    // The Integer is unboxed here; history and current share the naming below, while usage builds
    // its own name in createVariableUsageReportContext.
    if (type != TYPE_USAGE)
    {
      // The variable name is shaped by makeName with a 48 argument and then passed to
      // generateChildName of the caller's own reports context, which gives the report's child
      // name.
      String name = ReportManager.get().getReportsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
      String description = StringUtils.makeName(vd.toString() + " " + Cres.get().getString("report"), 100);

      Expression expression;

      switch (type)
      {
        case TYPE_HISTORY:
          // History report: the context path and variable name are spliced into the text as quoted
          // arguments, so path P and variable v give {utilities:variableHistory("P", "v")}.
          expression = new Expression("{utilities:variableHistory(\"" + con.getPath() + "\", \"" + vd.getName() + "\")}");
          break;
        case TYPE_CURRENT:
          // Current-value report: a variable Reference object to the same context and variable,
          // with no string splicing.
          expression = new Expression(new Reference(con.getPath(), vd.getName(), Reference.ET_VARIABLE, null));
          break;
        default:
          // Reached only if selectOption returns a key other than the two handled in this branch.
          throw new ContextException("Unknown option type: " + type);
      }

      Report report = new Report(name, description);

      // The report stores only the expression's string form; the Expression object itself goes on
      // to be evaluated for sample data.
      report.setExpression(expression.toString());

      reportContext = createReportContext(con, name, description, expression, report);
    } else
      reportContext = createVariableUsageReportContext(con, vd);

    // Null means that evaluating the data failed, with the error already shown, or that the
    // template properties step was cancelled.
    if (reportContext == null)
    {
      return;
    }

    // show it

    ActionDefinition ad = reportContext.getActionDefinition("show");

    // Redirects to the new report's show action with the original parameters.
    redirect(reportContext, ad, parameters);
  }

  /**
   * Usage report: makes sure the statistics channel exists, then builds a report that carries a
   * parameter form instead of a plain expression. Throws before any channel work if the context is
   * not a BaseServerContext.
   */
  protected ReportContext createVariableUsageReportContext(ServerContext con, VariableDefinition vd) throws ContextException
  {
    String channelName = vd.getName() + CHANNEL_SUFFIX;

    // ensureStatisticsChannelExists casts without a check, so this test must stay ahead of that
    // call.
    if (!(con instanceof BaseServerContext))
    {
      throw new ContextException("Statistics is unavailable for this type of context");
    }

    ensureStatisticsChannelExists(con, vd, channelName);

    String username = getCallerController().getUsername();
    // Same naming scheme as the other branch but starts from the channel name, so the name begins
    // with e.g. tempUsage.
    String name = ReportManager.get().getReportsContext(username).generateChildName(StringUtils.makeName(channelName, 48));
    String description = StringUtils.makeName(vd.toString() + " " + Cres.get().getString("usageReport"), 100);

    // Fixed sample query: this channel and context, from one week ago to now, in periods of 1 day;
    // it is evaluated only to derive the template's columns.
    Expression sampleDataExpression = new Expression(new StringBuilder()
            .append("{").append(USAGE_CALCULATOR_MODEL).append(":callDetailedByInterval(\n")
            .append("    \"").append(channelName).append("\", ")
            .append("\"").append(con.getPath()).append("\", ")
            .append("    'dateAdd(now(), -1, \"week\")', 'now()', ")
            .append("    1, \"day\"")
            .append(")}").toString());

    // The <format> section declares the form fields and, in the B= block, their defaults, which
    // equal the sample query's arguments; the <expression> section rebuilds the same call from the
    // form values through the <e>{field}</e> placeholders.
    Expression reportExpression = new Expression(new StringBuilder()
            .append("<form>\n")
            .append("<format>\n")
            .append("  <![CDATA[\n")
            .append("    <<devicePath><S><D=Device Path><E=context><O=device><F=N>>\n")
            .append("    <<channel><S><D=Channel Name>>\n")
            .append("    <<fromDate><D><D=From Date>>  <<toDate><D><D=To Date>>\n")
            .append("    <<periodCount><I><D=Period Count>>\n")
            .append("    <<periodUnit><S><D=Period Unit><S=<Hours=hour><Days=day><Weeks=week><Months=month><Years=year>>>\n")
            .append("    <B=\n")
            .append("        <devicePath=\"").append(con.getPath()).append("\">\n")
            .append("        <channel=\"").append(channelName).append("\">\n")
            .append("        <fromDate=dateAdd(now(), -1, \"week\")>\n")
            .append("        <toDate=now()>\n")
            .append("        <periodCount=1>\n")
            .append("        <periodUnit=\"day\">\n")
            .append("    >\n")
            .append("  ]]>\n")
            .append("</format>\n")
            .append("<expression>\n")
            .append("{").append(USAGE_CALCULATOR_MODEL).append(":callDetailedByInterval(\n")
            .append("  \"<e>{channel}</e>\", \"<e>{devicePath}</e>\", \n")
            .append("  \"<e>{fromDate}</e>\", \"<e>{toDate}</e>\", \n")
            .append("  \"<e>{periodCount}</e>\",\"<e>{periodUnit}</e>\"\n")
            .append(")}\n")
            .append("</expression>\n")
            .append("</form>").toString());


    Report report = new Report(name, description);

    // No report expression is set on this path; the report carries the form above as its
    // parameterizer instead.
    report.setParameterized(true);
    report.setParameterizer(reportExpression.toString());

    // The template is built from the sample expression, not from the form.
    return createReportContext(con, name, description, sampleDataExpression, report);
  }

  /**
   * Creates the channel only when none exists under this name, so later usage reports for the same
   * variable reuse it. The caller must pass a BaseServerContext, because the cast is unchecked.
   */
  protected void ensureStatisticsChannelExists(ServerContext con, VariableDefinition vd, String channelName)
  {
    BaseServerContext bsc = (BaseServerContext) con;
    ContextStatistics stats = bsc.getContextStatistics();

    if (stats.getStatisticsChannel(channelName) == null)
    {
      // The channel takes its data from the value field ({value}).
      ChannelProperties properties = new ChannelProperties("{value}");

      properties.setNullValuesProcessing(1);
      properties.setOutOfRangeValuesHandling(1);
      properties.setMinValue(0.0d);
      // 10 * 100000000 gives an upper bound of 1,000,000,000, with 0 set as the lower bound.
      properties.setMaxValue(10d * 100000000d);
      // rrd4j DERIVE type, so the channel stores the rate of change of the value, not the value
      // itself.
      properties.setType(DsType.DERIVE.toString());
      // Only the average and total aggregates stay on; minimum, maximum, first and last are off.
      properties.setAverage(true);
      properties.setMinimum(false);
      properties.setMaximum(false);
      properties.setTotal(true);
      properties.setFirst(false);
      properties.setLast(false);
      // The product is 360,000,000,000; the long literal keeps it from overflowing int arithmetic.
      properties.setMinutelyStats(360 * 1000_000_000L);
      properties.setHourlyStats(31708800_000L);
      // 1 * 60 * 1000L evaluates to 60000.
      properties.setStep(1 * 60 * 1000L);
      properties.setHeartbeat(0L);
      properties.setXff(0.999f);

      // Registers the channel under its name, bound to the variable by its name.
      stats.addStatisticsChannel(channelName, vd.getName(), properties);
    }
  }

  /**
   * Shared by all three report kinds. Returns null if evaluation fails, after an error is shown,
   * or if the properties processor cancels; template errors are thrown instead.
   */
  protected ReportContext createReportContext(ServerContext con, String name, String description, Expression sampleDataExpression, Report report) throws ContextException
  {
    DataTable source;

    try
    {
      // Evaluated under the caller's controller; any exception, including a bad reference, is
      // caught below.
      source = new Evaluator(con.getContextManager(), con, null, getCallerController()).evaluateToDataTable(sampleDataExpression);
    }
    catch (Exception ex)
    {
      // The message is the localized prefix directly followed by the exception's message.
      getProcessor().showError(Cres.get().getString("error"), 4, Lsres.get().getString("rptErrObtainingReportData") + ex.getMessage(), ex);
      return null;
    }

    try
    {
      String template = ReportHelper.buildTemplate(source, name, description, new DefaultTemplatePropertiesProcessor(getProcessor()));

      // A null template means DefaultTemplatePropertiesProcessor returned null, so no report is
      // created.
      if (template == null)
      {
        return null;
      }
      report.setTemplate(template);
    }
    catch (JRException ex)
    {
      // JasperReports errors are wrapped and propagate, unlike evaluation errors, which are only
      // shown.
      throw new ContextException(ex);
    }

    // create report context

    ReportContext reportContext = ReportManager.get().create(getCallerController().getUsername(), report);

    return reportContext;
  }
}
