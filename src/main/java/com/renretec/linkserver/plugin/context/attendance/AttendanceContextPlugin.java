/*
 * Plugs time attendance into the server. initialize registers TimeRecorderController under the
 * "timerecorder" type and adds a shifts permission. install(ContextManager) registers
 * RepositoryManager builders for a quick-start widget, an autorun action and a favourite that
 * launch it, and an attendance event filter. install(ServerContext) runs for each context and acts
 * by path and type: it adds the shifts and attendance children to the root, adds shift, attendance
 * and lastTransaction variables and an update listener to cardholder-related contexts, and adds
 * report builders on the admin reports context. deinstall removes those variables and the
 * listener. The single shiftsCtx is both a root child and the source of every shift selection
 * list.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.ParameterizerUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.plugin.context.autorun.AutorunAction;
import com.renretec.linkserver.plugin.context.autorun.AutorunManager;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.favourites.Favourite;
import com.renretec.linkserver.plugin.context.favourites.FavouriteManager;
import com.renretec.linkserver.plugin.context.filters.EventFilterContext;
import com.renretec.linkserver.plugin.context.filters.EventFilterManager;
import com.renretec.linkserver.plugin.context.attendance.resource.ResourceClass;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.CardholdersContext;
import com.renretec.linkserver.plugin.context.cardholders.DepartmentContext;
import com.renretec.linkserver.plugin.context.cardholders.DivisionContext;
import com.renretec.linkserver.plugin.context.cardholders.OrganizationContext;
import com.renretec.linkserver.plugin.context.cardholders.OrganizationsContext;
import com.renretec.linkserver.plugin.context.reports.Report;
import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.linkserver.plugin.context.reports.ReportManager;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AttendanceContextPlugin extends AbstractContextPlugin implements ContextPlugin
{

  private static final String TIME_ATTENDANCE_QUICK_START_FILE_NAME = "time_attendance_quick_start.xml";
  /**
   * Name shared by the widget, autorun action and favourite builders below; it is also the
   * resource key of their description.
   */
  private static final String TIME_ATTENDANCE_QUICK_START = "timeAttendanceQuickStart";
  
  
  /**
   * A single static instance, so install and deinstall add and remove the same listener object on
   * every cardholder context. On a cardholder update it expands the mask that matches all device
   * contexts. It then asks each device whose controller is a TimeRecorderController to synchronize
   * "TBL_WL".
   */
  private static ContextEventListener cardholderUpdateListener = new ServerEventListener()
  {
    
    @Override
    public void handle(Event event) throws EventHandlingException
    {
      String mask = ContextUtils.deviceContextName("*", "*");
      for (Context con : ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), Server.getCallerController()))
      {
        // The cast relies on every context matched by the device mask being a
        // DefaultDeviceContext.
        DefaultDeviceContext deviceContext = ((DefaultDeviceContext) con);
        if (deviceContext.getController() != null && deviceContext.getController() instanceof TimeRecorderController)
          deviceContext.requestSynchronization("TBL_WL");
      }
    }
  };
  
  /**
   * One instance per plugin. install adds it under the root context, and
   * createShiftsSelectionValues lists its children, so shift choices follow the shifts present at
   * read time.
   */
  private final ShiftsContext shiftsCtx = new ShiftsContext();
  
  public final static String TIME_RECORDER_CONTROLLER_TYPE = "timerecorder";
  public final static String V_SHIFT = "shift";
  public final static String V_CUSTOM_SHIFT = "customShift";
  public final static String V_ATTENDANCE = "attendance";
  
  public static TableFormat VFT_LAST_TRANSACTION = new TableFormat();
  
  public final static String LOG_ATTENDANCE = "ag.attendance";
  
  /**
   * Name of the event filter built in install(ContextManager); it is also the resource key of that
   * filter's description.
   */
  public final static String ATTENDANCE_EVENT_FILTER = "timerecorderEvents";
  
  public AttendanceContextPlugin()
  {
    super(Lres.get().getString("attendance"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    
    // The update listener above recognizes these devices by their TimeRecorderController
    // controller class.
    Server.getDeviceManager().registerController(TIME_RECORDER_CONTROLLER_TYPE, TimeRecorderController.class);
    
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission("shifts", Lres.get().getString("shifts"), true));
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // The '%' pattern lets one builder cover the widgets context of every user; build then
    // receives the concrete user name.
    String pattern = ContextUtils.widgetsContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, TIME_ATTENDANCE_QUICK_START, Cres.get().getString("widget"),
        Lres.get().getString(TIME_ATTENDANCE_QUICK_START))
    {
      @Override
      public void build(String username) throws ContextException
      {
        try
        {
          Widget widget = new Widget(getName(), getDescription());
          // Reads the XML template from the resources beside ResourceClass and decodes it with the
          // platform default charset; an IOException is rethrown below as a ContextException.
          widget.setTemplate(new String(Util.readStream(ResourceClass.class.getResourceAsStream(TIME_ATTENDANCE_QUICK_START_FILE_NAME))));
          widget.setType(Widget.TYPE_ABSOLUTE);
          widget.setResourceBundle(Lres.class.getName());
          
          WidgetManager.get().create(username, widget);
        }
        catch (IOException ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
      }
    });
    
    // Both the autorun action and the favourite target the widget in the admin user's widgets
    // context, whatever user they are built for. The path and the (0, 0) location are computed
    // once and captured by both builders.
    final String widgetContextPath = ContextUtils.widgetContextName("admin", TIME_ATTENDANCE_QUICK_START);
    
    final WindowLocation location = new WindowLocation(0, 0);
    
    pattern = ContextUtils.autorunActionsContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, TIME_ATTENDANCE_QUICK_START, Lsres.get().getString("autorunAutorunAction"),
        Lres.get().getString(TIME_ATTENDANCE_QUICK_START))
    {
      @Override
      public void build(String username) throws ContextException
      {
        AutorunManager autorunManager = AutorunManager.get();
        
        AutorunAction autorunAction = new AutorunAction(getName(), getDescription(), widgetContextPath, "launch");
        
        // The location table goes in as the "location" execution parameter of the "launch" action,
        // so that call receives the (0, 0) position.
        autorunAction.addExecutionParameter("location", location.toDataTable());
        
        autorunManager.create(username, autorunAction);
      }
    });
    
    pattern = ContextUtils.favouritesContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, TIME_ATTENDANCE_QUICK_START, Lsres.get().getString("favFavourite"),
        Lres.get().getString(TIME_ATTENDANCE_QUICK_START))
    {
      @Override
      public void build(String username) throws ContextException
      {
        FavouriteManager favouriteManager = FavouriteManager.get();
        
        Favourite fav = new Favourite(getName(), getDescription(), widgetContextPath, "launch");
        
        fav.addExecutionParameter("location", location.toDataTable());
        
        favouriteManager.create(username, fav);
      }
    });
    
    pattern = ContextUtils.eventFiltersContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, ATTENDANCE_EVENT_FILTER, Cres.get().getString("efEventFilter"), Lres.get().getString(ATTENDANCE_EVENT_FILTER))
    {
      @Override
      public void build(String username) throws ContextException
      {
        EventFilterManager eventFilterManager = EventFilterManager.get();
        
        EventFilter filter = new EventFilter(getName(), getDescription());
        // The filter has to exist first, because the rule and the visible-field settings below are
        // attached to the context returned here.
        EventFilterContext fc = eventFilterManager.create(username, filter);
        
        // Add rules for attendance events.
        String mask = ContextUtils.createName(new String[] {"attendance"});
        EventFilterRule rule = new EventFilterRule(Lres.get().getString("attendanceEvents"), mask, "attendance");
        rule.setParameterized(true);
        
        // The form has two boolean switches and the values they gate. The eventType field offers
        // two choices that map the in and out event descriptions to "in" and "out". The trailing
        // binding enables cardID and eventType only while their switch is on.
        String format = "<<byCardID><B><D=" + Lres.get().getString("filterByCardID") + ">>";
        format += "<<cardID><S><D=" + Lres.get().getString("cardId") + ">>";
        format += "<<byType><B><D=" + Lres.get().getString("filterByEventType") + ">>";
        format += "<<eventType><S><D=" + Lres.get().getString("eventType") + "><S=<" + AttendanceContext.IN_EVENT_DESCRIPTION + "=" + "in" + "><" + AttendanceContext.OUT_EVENT_DESCRIPTION + "=" + "out" + ">>>";
        format += "<B=<cardID#enabled={byCardID}><eventType#enabled={byType}>>";
        
        // Starts from "true" so that each enabled clause can append an && condition, written
        // XML-escaped as &amp;&amp;. With both switches off, the condition stays plain "true".
        // Example: byCardID on with cardID 1234 gives true && {cardId} == '1234'.
        String expression = "true ";
        expression += "<p enabled=\"{byCardID}\">&amp;&amp; {cardId} == '<e>{cardID}</e>'</p>";
        expression += "<p enabled=\"{byType}\"> &amp;&amp; {type} == '<e>{eventType}</e>'</p>";
        
        rule.setParameterizer(ParameterizerUtils.createSourceData(format, expression));
        eventFilterManager.addRule(fc, rule);
        
        // All standard columns are hidden. The LinkedHashMap keeps the extra columns in the order
        // timestamp, cardId, cardholder, type.
        PrimaryVisibleFields pf = new PrimaryVisibleFields();
        pf.setContext(false);
        pf.setEvent(false);
        pf.setLevel(false);
        pf.setData(false);
        pf.setAck(false);
        eventFilterManager.setPrimaryVisibleFields(fc, pf);
        
        Map<String, Boolean> fields = new LinkedHashMap<String, Boolean>();
        fields.put("timestamp", true);
        fields.put("cardId", true);
        fields.put("cardholder", true);
        fields.put("type", true);
        
        eventFilterManager.setAdditionalVisibleFields(fc, fields);
      }
    });
    
    // Base installation runs only after all the builders above are registered.
    super.install(cm);
  }
  
  /**
   * Called for each context. The checks below are independent, so one context can match several of
   * them; for example, a CardholderContext receives lastTransaction, customShift, attendance and
   * the update listener.
   */
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // An empty path identifies the root context. Only the shifts child is made visible there; the
    // attendance child is added without that call.
    if ("".equals(context.getPath()))
    {
      context.addChild(shiftsCtx);
      context.addVisibleChild("shifts");
      
      AttendanceContext atCtx = new AttendanceContext();
      context.addChild(atCtx);
    }
    
    if (context instanceof CardholderContext)
    {
      // Added only when absent, so a context that already defines lastTransaction keeps its own
      // definition; deinstall removes it either way.
      VariableDefinition existV = context.getVariableDefinition("lastTransaction", Server.getCallerController());
      if (existV == null)
      {
        VariableDefinition vd = new VariableDefinition("lastTransaction", AttendanceContext.EFT_ATTENDANCE, true, true, Lres.get().getString("lastTransaction"), null);
        
        context.addVariableDefinition(vd);
      }
    }
    
    // Organizations and the top-level cardholders context (whose parent has the empty root name)
    // get the non-nullable "shift" variable, defaulting to "defaultShift". Departments, divisions
    // and cardholders get the nullable "customShift" instead, whose list adds a not-defined
    // choice.
    if (context instanceof OrganizationContext || (context instanceof CardholdersContext && context.getParent().getName().equals("")))
    {
      addShiftVariable(context, V_SHIFT, false, "defaultShift");
    }
    
    if (context instanceof DepartmentContext || context instanceof DivisionContext || context instanceof CardholderContext)
    {
      addShiftVariable(context, V_CUSTOM_SHIFT, true, null);
    }
    
    if (context instanceof CardholderContext)
    {
      addAttendanceVariable(context);
    }
    
    if (context instanceof CardholderContext)
    {
      context.addEventListener("updated", cardholderUpdateListener);
    }
    
    // Report builders are registered only when the admin's reports context is installed, though
    // each builder's pattern covers every user's reports context.
    if (ContextUtils.reportsContextName("admin").equals(context.getPath()))
    {
      // Context types on which the reports are valid. Each builder keeps a reference to this list
      // and reads it only when build runs.
      List<String> types = new LinkedList<String>();
      types.add(ContextUtils.getTypeForClass((OrganizationsContext.class)));
      types.add(ContextUtils.getTypeForClass((OrganizationContext.class)));
      types.add(ContextUtils.getTypeForClass((DivisionContext.class)));
      types.add(ContextUtils.getTypeForClass((DepartmentContext.class)));
      types.add(ContextUtils.getTypeForClass((CardholdersContext.class)));
      types.add(ContextUtils.getTypeForClass((CardholderContext.class)));
      
      createReportContext(context, "attendance", Lres.get().getString("attendanceReport"), true, "attendanceData", null, "attendance_report.xml", types, true, true);
      createReportContext(context, "dailyActivity", Lres.get().getString("dailyActivityReport"), true, "dailyActivityData", null, "daily_activity_report.xml", types, true, true);
      createReportContext(context, "dailyUtilization", Lres.get().getString("dailyUtilizationReport"), false, "dailyUtilizationData", null, "daily_utilization_report.xml", types, true, true);
      createReportContext(context, "timecard", Lres.get().getString("timecardReport"), true, "timecardData", null, "timecard_report.xml", types, true, true);
      // Unlike the other reports, this one passes an empty default context, which
      // createReportContext keeps as given instead of replacing it with "organizations".
      createReportContext(context, "timeRecorderEvents", Lres.get().getString("timerecorderEvents"), true, "timeRecorderEvData", "", "timerecorder_events_report.xml", types, true, true);
      
      // A copy is made before CardholderContext is removed, because the five builders above still
      // hold the original list and would otherwise lose that type too.
      types = new LinkedList<String>(types);
      types.remove(ContextUtils.getTypeForClass((CardholderContext.class)));
      
      // With parametrized false, these two reports get a fixed expression that takes only the
      // context, so their twoDates and editorDate arguments have no effect.
      createReportContext(context, "whoIsIn", Lres.get().getString("whoIsInReport"), true, "whoIsIn", null, "who_is_in_report.xml", types, true, false);
      createReportContext(context, "whoIsOut", Lres.get().getString("whoIsOutReport"), true, "whoIsOut", null, "who_is_out_report.xml", types, true, false);
    }
  }
  
  /**
   * Defines the cardholder's "attendance" table in ShiftContext's format; writes to it go through
   * ShiftContext's setter.
   */
  private void addAttendanceVariable(ServerContext context)
  {
    VariableDefinition vd = new VariableDefinition(V_ATTENDANCE, ShiftContext.VFT_ATTENDANCE, true, true, Lres.get().getString("attendanceExceptions"), "default");
    vd.setSetter(ShiftContext.getAttendanceVariableSetter());
    context.addVariableDefinition(vd);
  }
  
  /**
   * Undoes install(ServerContext) using the same type checks, so each variable is removed from the
   * kinds of context that received it. Because the listener is the shared static instance,
   * removeEventListener gets the same object that was added.
   */
  @Override
  public void deinstall(ServerContext context) throws ContextException, PluginException
  {
    if (context instanceof CardholderContext)
    {
      context.removeVariableDefinition("lastTransaction");
    }
    
    if (context instanceof OrganizationContext || (context instanceof CardholdersContext && context.getParent().getName().equals("")))
    {
      context.removeVariableDefinition(V_SHIFT);
    }
    
    if (context instanceof DepartmentContext || context instanceof DivisionContext || context instanceof CardholderContext)
    {
      context.removeVariableDefinition(V_CUSTOM_SHIFT);
    }
    
    if (context instanceof CardholderContext)
    {
      context.removeVariableDefinition(V_ATTENDANCE);
    }
    
    if (context instanceof CardholderContext)
    {
      context.removeEventListener("updated", cardholderUpdateListener);
    }
  }
  
  /**
   * Registers a builder that, when run, creates an admin report and, if the report is
   * parameterized, its parameter table. twoDates chooses a start/end date form over a single
   * reportDate. editorDate adds a date editor to those fields. A null defaultContext becomes
   * "organizations".
   */
  private void createReportContext(Context reports, String name, String description, boolean twoDates, final String funcName, final String defaultContext, final String templateFile, final List<String> contextTypes,
                                   final boolean editorDate, final boolean parametrized) throws PluginException, ContextException
  {
    String pattern = ContextUtils.reportsContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, name, Cres.get().getString("report"), description)
    {
      
      @Override
      public void build(String username) throws ContextException
      {
        Report report = new Report(getName(), getDescription());
        report.setResourceBundle(Lres.class.getName());
        report.setType(Report.TYPE_RELATIVE);
        
        // Builds an OR of type checks; for example, types [a, b] give "{.:#type} == 'a' ||
        // {.:#type} == 'b'". The counter puts the separator only between items.
        String validityExpression = "";
        
        int i = 0;
        for (String contextType : contextTypes)
        {
          if (i > 0)
          {
            validityExpression += " || ";
          }
          validityExpression += "{.:#type} == '" + contextType + "'";
          
          i++;
        }
        
        String memberTypeExpr = "{.:groupInfo$memberType}";
        // Groups also qualify when their member type is division, department or cardholder.
        validityExpression += " || ({.:#type} =='group' && (" + memberTypeExpr + "=='division' || " + memberTypeExpr + "=='department' || " + memberTypeExpr + "=='cardholder'))";
        
        if (defaultContext == null)
        {
          report.setDefaultContext("organizations");
        }
        else
        {
          report.setDefaultContext(defaultContext);
        }
        
        report.setValidityExpression(validityExpression);
        
        if (parametrized)
        {
          report.setParameterized(true);
          
          String editor = "";
          if (editorDate)
          {
            editor = "<E=date>";
          }
          
          String parameterizer;
          if (twoDates)
          {
            // Calls the attendance context function named by funcName with the current context and
            // both chosen dates; the format's binding sets both dates to now() by default.
            String expression = "{attendance:" + funcName + "('{.:}',\"<e>{startDate}</e>\", \"<e>{endDate}</e>\")}";
            parameterizer = ParameterizerUtils.createSourceData("<<startDate><D><D=" + Lres.get().getString("startDate") + ">" + editor + "><"
                + "<endDate><D><D=" + Lres.get().getString("endDate") + ">" + editor + "><B=<startDate=now()><endDate=now()>>", expression);
          }
          else
          {
            // The single-date variant passes only reportDate, which also defaults to now().
            String expression = "{attendance:" + funcName + "('{.:}', \"<e>{reportDate}</e>\")}";
            parameterizer = ParameterizerUtils.createSourceData("<<reportDate><D><D=" + Lres.get().getString("reportDate") + ">" + editor + "><B=<reportDate=now()>>", expression);
          }
          
          report.setParameterizer(parameterizer);
        }
        else
        {
          report.setParameterized(false);
          // Without parameters, the function is called with the current context only.
          report.setExpression("{attendance:" + funcName + "('{.:}')}");
        }
        
        try
        {
          report.setTemplate(readTemplateForReport(templateFile));
        }
        catch (IOException ex)
        {
          throw new ContextException("Failed to read template resource file for report: '" + getName() + "'", ex);
        }
        
        // Always created for the admin user, whatever username build receives; the returned
        // context is needed next to store the parameter values.
        ReportContext reportContext = ReportManager.get().create("admin", report);
        
        if (parametrized)
        {
          // Maps each report parameter to its form field reference; for example, parameter
          // startDate takes the value {startDate}.
          DataTable params = new DataTable(ReportContext.VFT_PARAMETERS);
          if (twoDates)
          {
            params.addRecord().setValue("parameter", "startDate").setValue("value", "{startDate}");
            params.addRecord().setValue("parameter", "endDate").setValue("value", "{endDate}");
          }
          else
          {
            params.addRecord().setValue("parameter", "reportDate").setValue("value", "{reportDate}");
          }
          
          reportContext.setVariable("parameters", Server.getCallerController(), params);
        }
      }
    });
  }
  
  /**
   * Adds a shift-choice variable only if the context lacks one. Writes need manager permissions.
   * Reads go through a getter that rebuilds the format on every call, so the selection values
   * follow the shifts currently under shiftsCtx.
   */
  private void addShiftVariable(ServerContext context, final String varName, final boolean nullable, final String defaultValue)
  {
    if (context.getVariableDefinition(varName) == null)
    {
      VariableDefinition vd = new VariableDefinition(varName, null, true, true, Lres.get().getString(varName), "default");
      vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
      vd.setGetter(new VariableGetter()
      {
        
        @Override
        public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
        {
          // Uses the captured context, not the con argument, and reads the value stored through
          // the default getter.
          BaseServerContext lsc = (BaseServerContext) context;
          // The stored table is cloned before its format is replaced, so the stored copy is not
          // changed. Nothing stored reads as an empty table.
          DataTable stored = lsc.executeDefaultGetter(varName, caller);
          DataTable dt = stored != null ? stored.clone() : new DataTable();
          
          // A one-field string format named after the variable carries the nullable flag, the
          // localized description and the default ("defaultShift" for shift, null for
          // customShift).
          FieldFormat<String> customShiftF = FieldFormat.create(varName, 'S');
          customShiftF.setNullable(nullable);
          customShiftF.setDescription(Lres.get().getString(varName));
          customShiftF.setDefault(defaultValue);
          
          TableFormat rf = new TableFormat(1, 1);
          rf.addField(customShiftF);
          
          rf.getField(varName).setSelectionValues(createShiftsSelectionValues(caller, nullable));
          
          // With no stored records, a new one-record table is made, so its field takes the
          // format's default. Otherwise the stored records keep their values under the refreshed
          // format.
          if (dt.getRecordCount() == 0)
          {
            dt = new DataTable(rf);
            dt.addRecord();
          }
          else
            dt.setFormat(rf);
          
          return dt;
        }
      });
      context.addVariableDefinition(vd);
    }
  }
  
  /**
   * Maps each shift name to its description in child order. When nullable is true, a null key
   * labelled "not defined" comes last. Example: shifts day and night with nullable true give keys
   * day, night, null.
   */
  private Map<String, String> createShiftsSelectionValues(CallerController caller, boolean nullable)
  {
    Map<String, String> map = new LinkedHashMap<String, String>();
    
    for (Context shift : (List<Context>) shiftsCtx.getChildren(caller))
    {
      map.put(shift.getName(), (shift.getDescription()));
    }
    
    if (nullable)
    {
      map.put(null, Lres.get().getString("notDefined"));
    }
    
    return map;
  }
  
  /**
   * Loads a report template from the resources beside ResourceClass, decoded with the platform
   * default charset.
   */
  private static String readTemplateForReport(String name) throws IOException
  {
    InputStream is = ResourceClass.class.getResourceAsStream(name);
    
    return new String(Util.readStream(is));
  }
  
}
