/*
 * Holds a user's reports as editable child ReportContext instances. It exposes actions to create a
 * report and hidden actions that build a report for a variable or an event. The static block
 * registers three predefined reports with the repository manager: users, settings and alert
 * history. Each builder's build(username) assembles a Report and adds it through
 * ReportManager.create. The settings and alert history builders shape their templates from empty
 * sample tables, using the private properties processors and constructAlertHistoryExpression.
 */
package com.renretec.linkserver.report;

import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.UtilitiesContext;
import com.renretec.linkserver.event.EventsContext;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;

public class ReportsContext extends EditableChildrenContext
{
  
  public static final String A_REPORT_FOR_VARIABLE = "reportForVariable";
  public static final String A_REPORT_FOR_EVENT = "reportForEvent";
  private static final String A_CREATE = "create";
  
  private static final String USERS_REPORT_TEMPLATE_FILE_NAME = "users.jrxml";
  
  public final static String REPORT_USERS = "users";
  public final static String REPORT_SETTINGS = "settings";
  public final static String REPORT_ALERT_HISTORY = "alertHistory";
  
  /**
   * Passed to every child ReportContext built by buildChild.
   */
  private final UserContext userContext;
  
  static
  {
    // All three builders use the same pattern, the reports context name built from "%".
    String pattern = ContextUtils.reportsContextName("%");
    
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, REPORT_USERS, Cres.get().getString("report"), Lsres.get().getString("rptUsersReportTitle"))
    {
      
      @Override
      public void build(String username) throws ContextException
      {
        Report report = new Report(getName(), getDescription());
        report.setExpression(new Expression(new Reference("users", "list", Reference.ET_FUNCTION, null)).toString());
        
        try
        {
          // The template is read from a classpath resource beside this class and decoded with the
          // platform default charset. An IOException becomes a ContextException.
          report.setTemplate(new String(Util.readStream(getClass().getResourceAsStream(USERS_REPORT_TEMPLATE_FILE_NAME))));
        }
        catch (IOException ex)
        {
          throw new ContextException(ex);
        }
        // Lsres supplies the resource bundle for the template's text.
        report.setResourceBundle(Lsres.class.getName());
        ReportManager.create(username, report);
      }
    });
    
    pattern = ContextUtils.reportsContextName("%");
    
    RepositoryManager.get().add(
        new DefaultResourceBuilder(pattern, REPORT_SETTINGS, Cres.get().getString("report"), Lsres.get().getString("rptSettingsReportTitle"))
        {
          
          @Override
          public void build(String username) throws ContextException
          {
            try
            {
              Report report = new Report(getName(), getDescription());
              // Lists variables of device contexts matching "*", "*" with the "remote" argument.
              // The template comes from an empty table in the listVariables output format.
              Reference ref = new Reference("utilities", "listVariables", Reference.ET_FUNCTION);
              ref.addParameter(ContextUtils.deviceContextName("*", "*"));
              ref.addParameter("remote");
              report.setExpression(new Expression(ref).toString());
              
              DataTable source = new DataTable(UtilitiesContext.FOFT_LIST_VARIABLES, true);
              report.setTemplate(ReportHelper.buildTemplate(source, getName(), getDescription(), new SettingsTemplatePropertiesProcessor()));
              ReportManager.create(username, report);
            }
            catch (Exception ex)
            {
              throw new ContextException(ex.getMessage(), ex);
            }
          }
          
        });
    
    pattern = ContextUtils.reportsContextName("%");
    
    RepositoryManager.get().add(
        new DefaultResourceBuilder(pattern, REPORT_ALERT_HISTORY, Cres.get().getString("report"), Lsres.get().getString("rptAlertHistoryReportTitle"))
        {
          
          @Override
          public void build(String username) throws ContextException
          {
            try
            {
              Report report = new Report(getName(), getDescription());
              
              // '{.:}' refers to the report's current context, so the report fetches "alert"
              // events for whichever alert context it runs on.
              String eventsFetchingReference = "{events:get('{.:}', \"alert\", null, null, false, null, false)}";
              
              report.setExpression(constructAlertHistoryExpression(eventsFetchingReference));
              report.setType(0);
              // The validity expression limits the report to contexts whose type is the alert
              // context type.
              report.setValidityExpression("{.:#type} == '" + ContextUtils.getTypeForClass(AlertContext.class) + "'");
              report.setDefaultContext(ContextUtils.alertContextName("admin", "deviceOffline"));
              
              TableFormat format = EventsContext.buildGetEventsBaseFormat();
              // The sample format adds the alert's cause, message and trigger fields to the base
              // event columns, covering every column the subtable expression keeps.
              format.addField(AlertContext.EFT_ALERT.getField("cause"));
              format.addField(AlertContext.EFT_ALERT.getField("message"));
              format.addField(AlertContext.EFT_ALERT.getField("trigger"));
              
              // Empty sample table shaped like the real expression result, used to build the template
              DataTable source = new DataTable(format, true);
              // The evaluator is built over the empty sample table, so the {} reference in the
              // expression reads that table. The result is an empty table with the same six
              // columns as the real report.
              Evaluator ev = new Evaluator(source);
              source = ev.evaluateToDataTable(new Expression(constructAlertHistoryExpression("{}")));
              
              report.setTemplate(ReportHelper.buildTemplate(source, getName(), getDescription(), new AlertHistoryTemplatePropertiesProcessor()));
              ReportManager.create(username, report);
            }
            catch (Exception ex)
            {
              throw new ContextException(ex.getMessage(), ex);
            }
          }
          
        });
  }
  
  public ReportsContext(UserContext userContext)
  {
    // The name is "reports", children are ReportContext instances, and child data uses
    // Report.FORMAT.
    super("reports", Cres.get().getString("report"), ReportContext.class, Report.FORMAT);
    
    this.userContext = userContext;
    setDescription(Cres.get().getString("reports"));
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // The parent setup runs first, then the action definitions are added.
    super.setupMyself();
    
    // create is the default action and accepts any context type. Like both hidden actions, it
    // requires manager permissions.
    ServerActionDefinition addOp = new ServerActionDefinition(A_CREATE, CreateReportAction.class);
    addOp.setIcon("cm_create");
    addOp.setDescription(Lsres.get().getString("rptCreateReport"));
    addOp.setAcceptedContextTypes("*");
    addOp.setDefault(true);
    addOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(addOp);
    
    // The hidden actions are launched from variable and event views rather than shown in this
    // context's menu.
    ServerActionDefinition ac = new ServerActionDefinition(A_REPORT_FOR_VARIABLE, ReportForVariableAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);
    
    ac = new ServerActionDefinition(A_REPORT_FOR_EVENT, ReportForEventAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);
    
    setIconId("st_reports");
    addHelpAction("ls_conref_reports");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // readOnly and type are ignored, and every child is created with true as its last argument.
    return new ReportContext(userContext, cname, true);
  }
  
  private static class SettingsTemplatePropertiesProcessor implements TemplatePropertiesProcessor
  {
    @Override
    public DataTable process(DataTable properties)
    {
      // Groups rows by context and widens the value column to 1.5 when it exists.
      properties.rec().setValue("grouping", "context");
      DataTable fields = properties.rec().getDataTable("fields");
      DataRecord valueField = fields.select("name", "value");
      if (valueField != null)
        valueField.setValue("width", 1.5f);
      
      return properties;
    }
  }
  
  private static class AlertHistoryTemplatePropertiesProcessor implements TemplatePropertiesProcessor
  {
    @Override
    public DataTable process(DataTable properties)
    {
      // Stretches the layout, sets body font size 7, narrows the time and level columns, and
      // titles the time column.
      properties.rec().setValue("stretch", true);
      properties.rec().setValue("bodyFontSize", 7);
      DataTable fields = properties.rec().getDataTable("fields");
      DataRecord field = fields.select("name", "eCreationtime");
      if (field != null)
      {
        field.setValue("width", 0.4f);
        field.setValue("header", Cres.get().getString("time"));
      }
      
      field = fields.select("name", "eLevel");
      if (field != null)
        field.setValue("width", 0.3f);
      
      return properties;
    }
  }
  
  /**
   * Keeps six columns of the events table. For example, "{}" yields subtable({}, "eCreationtime",
   * "eLevel", "cause", "message", "trigger", "eAcknowledgements").
   */
  private static String constructAlertHistoryExpression(String eventsFetchingReference)
  {
    return "subtable(" + eventsFetchingReference + ", \"" + "eCreationtime" + "\", " + "\"" + "eLevel" + "\", " + "\""
        + "cause" + "\", " + "\"" + "message" + "\", " + "\"" + "trigger" + "\", " + "\""
        + "eAcknowledgements" + "\")";
  }
}
