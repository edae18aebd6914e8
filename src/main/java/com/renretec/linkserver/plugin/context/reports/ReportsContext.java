/*
 * Per-user container of report contexts. At class load, a static block registers three default
 * report builders with RepositoryManager: a users list, device settings and alert history. Each
 * builder composes a Report and stores it through ReportManager.create. On setup, an instance adds
 * the create, reportForVariable and reportForEvent actions, and each child it builds is a
 * ReportContext tied to the owning UserContext. Two nested processors adjust the generated
 * template properties for the settings and alert history reports.
 */
package com.renretec.linkserver.plugin.context.reports;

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
import com.renretec.aggregate.common.server.AlertEventFormat;
import com.renretec.aggregate.common.server.ReportsContextConstants;
import com.renretec.aggregate.common.util.ResourceAccessor;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.UtilitiesContext;
import com.renretec.linkserver.event.EventsContext;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;

public class ReportsContext extends EditableChildrenContext implements ReportsContextConstants
{

  /**
   * Loaded with getResourceAsStream relative to this class by the users report builder.
   */
  private static final String USERS_REPORT_TEMPLATE_FILE_NAME = "users.jrxml";
  final static public String REPORT_USERS = "users";
  final static public String REPORT_SETTINGS = "settings";
  final static public String REPORT_ALERT_HISTORY = "alertHistory";
  /**
   * Owner passed to each child ReportContext built by buildChild.
   */
  private final UserContext userContext;
    
  /**
   * Runs once at class load; each builder's build passes its context argument to
   * ReportManager.create as the user name.
   */
  static
  {
    // Built with % in place of the user name; the same pattern is used for all three builders.
    String pattern = ContextUtils.reportsContextPath("%");
    
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, REPORT_USERS, 
        Cres.get().getString("report"), Cres.get().getString("rcCore"), Lsres.get().getString("rptUsersReportTitle"), true)
    {
      @Override
      public void build(String context) throws ContextException
      {
        Report report = new Report(getName(), getDescription());
        
        // Users report: calls the list function of the users context, and the template comes
        // prebuilt from users.jrxml rather than from DesignBuilder.
        report.setExpression(new Expression(new Reference("users", "list", Reference.ET_FUNCTION, null)).toString());
        
        try
        {
          // Reads the whole resource; an IOException is wrapped in a ContextException to fit
          // build's signature.
          report.setTemplate(new String(Util.readStream(getClass().getResourceAsStream(USERS_REPORT_TEMPLATE_FILE_NAME))));
        }
        catch (IOException ex)
        {
          throw new ContextException(ex);
        }
        
        // Attaches the Lsres bundle name to the report.
        report.setResourceBundle(ResourceAccessor.getBundleName(Lsres.class));
        
        ReportManager.get().create(context, report);
      }
    });
    
    pattern = ContextUtils.reportsContextPath("%");
    
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, REPORT_SETTINGS, 
        Cres.get().getString("report"), Cres.get().getString("rcCore"), Lsres.get().getString("rptSettingsReportTitle"), true)
    {
      @Override
      public void build(String context) throws ContextException
      {
        try
        {
          Report report = new Report(getName(), getDescription());
          
          // Settings report: listVariables is called with a device path built from * for both the
          // user and the device, plus the string remote.
          Reference ref = new Reference("utilities", "listVariables", Reference.ET_FUNCTION);
          ref.addParameter(ContextUtils.deviceContextPath("*", "*"));
          ref.addParameter("remote");
          
          report.setExpression(new Expression(ref).toString());          
          
          // The columns come from a table built from the listVariables output format, so no device
          // query is evaluated to build the template.
          DataTable source = new DataTable(UtilitiesContext.FOFT_LIST_VARIABLES, true);

          // This processor groups by context and widens the value column.
          report.setTemplate(ReportHelper.buildTemplate(source, getName(), getDescription(), new SettingsTemplatePropertiesProcessor()));
          
          ReportManager.get().create(context, report);
        }
        catch (Exception ex)
        {
          // Every failure, including a template error, becomes a ContextException with the same
          // message.
          throw new ContextException(ex.getMessage(), ex);  
        }
      }
    });
    
    
    pattern = ContextUtils.reportsContextPath("%");
    
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, REPORT_ALERT_HISTORY, 
        Cres.get().getString("report"), Cres.get().getString("rcCore"), Lsres.get().getString("rptAlertHistoryReportTitle"), true)
    {
      @Override
      public void build(String context) throws ContextException
      {
        try
        {
          Report report = new Report(getName(), getDescription());
          
          // {.:} stays in the text; the report is marked TYPE_RELATIVE, and its validity check
          // requires the context's type to be alert.
          String eventsFetchingReference = "{events:get('{.:}', \"alert\", null, null, null, false, null, false)}";
          
          report.setExpression(constructAlertHistoryExpression(eventsFetchingReference));
          report.setType(Report.TYPE_RELATIVE);
          report.setValidityExpression("{.:#type} == 'alert'");
          // The default context is the deviceOffline alert of user admin.
          report.setDefaultContext(ContextUtils.alertContextPath("admin", "deviceOffline"));
          
          // The sample format is the base event fields plus cause, message and trigger from the
          // alert format, matching columns that constructAlertHistoryExpression selects.
          TableFormat format = EventsContext.buildGetEventsBaseFormat();

          format.addField(AlertEventFormat.EFT_ALERT.getField("cause"));
          format.addField(AlertEventFormat.EFT_ALERT.getField("message"));
          format.addField(AlertEventFormat.EFT_ALERT.getField("trigger"));

          DataTable source = new DataTable(format, true);
          
          // Runs the same subtable selection over the sample table, with {} in place of the events
          // call, so the template's columns match the report's selection.
          Evaluator ev = new Evaluator(source);
          
          source = ev.evaluateToDataTable(new Expression(constructAlertHistoryExpression("{}")));

          report.setTemplate(ReportHelper.buildTemplate(source, getName(), getDescription(), new AlertHistoryTemplatePropertiesProcessor()));
          
          ReportManager.get().create(context, report);
        }
        catch (Exception ex)
        {
          throw new ContextException(ex.getMessage(), ex);  
        }
      }
    });    
  }
  
  /**
   * The context is named reports, and its children use Report.FORMAT.
   */
  public ReportsContext(UserContext userContext)
  {
    super("reports", Cres.get().getString("report"), ReportContext.class, Report.FORMAT);
    
    this.userContext = userContext; 
    
    setDescription(Cres.get().getString("reports"));
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // create is the default action, accepts any context type and requires manager permissions.
    ServerActionDefinition addOp = new ServerActionDefinition("create", CreateReportAction.class);
    addOp.setIconId("cm_create");
    addOp.setDescription(Lsres.get().getString("rptCreateReport"));
    addOp.setAcceptedContextTypes(new String[]{"*"});
    addOp.setDefault(true);
    addOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    
    addActionDefinition(addOp);
    
    // Hidden actions, reached through the descriptors that ReportsContextPlugin registers for
    // variables and events.
    ServerActionDefinition ac = new ServerActionDefinition("reportForVariable", ReportForVariableAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    
    addActionDefinition(ac);   
    
    ac = new ServerActionDefinition("reportForEvent", ReportForEventAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    
    addActionDefinition(ac);
    
    allowGrouping(Lsres.get().getString("rptReportGroups")); 
    
    setIconId("st_reports");
    
    addHelpAction("ls_reports");
  }  

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // readOnly and type are ignored; every child is a ReportContext of the owner with a true flag.
    return new ReportContext(userContext, cname, true);
  }  
  
  /**
   * Used by the settings report: groups rows by context and sets the value column's width to 1.5.
   */
  private static class SettingsTemplatePropertiesProcessor implements TemplatePropertiesProcessor
  {
    @Override
    public DataTable process(DataTable properties)
    {
      // enable grouping by context path
      
      properties.rec().setValue("grouping", "context");
      
      // Expects a fields table in the first record; if no field is named value, only the grouping
      // changes.
      DataTable fields = properties.rec().getDataTable("fields");
      
      DataRecord valueField = fields.select("name", "value");
      
      if (valueField != null)
      {
        valueField.setValue("width", 1.5f);
      }

      return properties;
    }
  }
  
  /**
   * Used by the alert history report.
   */
  private static class AlertHistoryTemplatePropertiesProcessor implements TemplatePropertiesProcessor
  {
    @Override
    public DataTable process(DataTable properties)
    {
      // stretch the layout and use a smaller body font
      
      properties.rec().setValue("stretch", true);      
      properties.rec().setValue("bodyFontSize", 7);
      
      DataTable fields = properties.rec().getDataTable("fields");
      
      // eCreationtime gets width 0.4 and the localized time header; eLevel gets 0.3. Missing
      // fields are skipped.
      DataRecord field = fields.select("name", "eCreationtime");
      
      if (field != null)
      {
        field.setValue("width", 0.4f);
        field.setValue("header", Cres.get().getString("time"));
      }
      
      field = fields.select("name", "eLevel");
      
      if (field != null)
      {
        field.setValue("width", 0.3f);
      }
      
      return properties;
    }
  }  

  /**
   * Wraps the events reference in subtable and keeps seven columns in this order, e.g. {} gives
   * subtable({}, "eCreationtime", "eLevel", "cause", "message", "trigger", "eAcknowledgements",
   * "eEnrichments").
   */
  private static String constructAlertHistoryExpression(String eventsFetchingReference)
  {
    return new StringBuilder().append("subtable(").append(eventsFetchingReference).append(", \"").
        append("eCreationtime").append("\", \"").append("eLevel").append("\", \"").
        append("cause").append("\", \"").append("message").append("\", \"").
        append("trigger").append("\", \"").append("eAcknowledgements").append("\", \"").
        append("eEnrichments").append("\")").toString();
  }
}
