/*
 * Stores one dashboard's settings and element list as a server context, and for relative
 * dashboards installs a launch action into target contexts. Setup registers the childInfo variable
 * backed by the Dashboard bean, the elements variable, two functions and a default open action,
 * then sets the status from the dashboard type. getDashboard reads the stored variable on every
 * call, so each method sees the current settings. On a settings write, setVchildInfo compares the
 * old and new beans to move validity expressions and listeners, which only relative dashboards
 * pass on.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.DashboardContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.dashboards.wrapper.ActionCommandWrapper;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

/**
 * Context for storing custom dashboard layouts.
 */
public class DashboardContext extends InstallableContext implements DashboardContextConstants
{
  private static final String LAUNCH_ACTION_PREFIX = "dashboard_";
  
  static
  {
    // Registers two path masks for this context type, one with "%" and one with "*" in the user
    // segment, each under a localized label.
    String conType = ContextUtils.getTypeForClass(DashboardContext.class);
    
    Server.getMaskRepository().registerMask(conType, ContextUtils.dashboardContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(conType, ContextUtils.dashboardContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  /**
   * Input format of elementParameters: a string element type and a nested parameters table, which
   * callFelementParameters reads from the first record.
   */
  public static final TableFormat FIFT_PARAMETERS = new TableFormat(1, 1);
  static
  {
    FIFT_PARAMETERS.addField("<type><S>");
    FIFT_PARAMETERS.addField("<parameters><T>");
  }
  
  /**
   * Creates a new context with given name
   */
  public DashboardContext(CallerController callerController, String name)
  {
    super(name, true, Log.DASHBOARDS, callerController);
  }
  
  /**
   * This method performs initial context setup.
   */
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // This is the variable that getDashboard reads back as childInfo and that setVchildInfo
    // handles on write.
    addChildInfoVariable(Dashboard.FORMAT, false, Dashboard.class, "ls_dashboards_properties");
    addConfigureAction(false);
    addDeleteAction();
    addReplicateAction(false, getType());
    
    setIconId("st_dashboard");
    
    addHelpAction("ls_dashboards");
    
    // Writing elements requires manager permissions; DashboardManager.addElement appends records
    // to it.
    VariableDefinition vd = new VariableDefinition("elements", DashboardElement.FORMAT, true, true, Lsres.get().getString("dbElements"), "default"); // NON-NLS
    vd.setHelpId("ls_dashboards_elements");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    // No output format is declared because the result takes the format of the wrapper for the
    // requested element type.
    addFunctionDefinition(new FunctionDefinition("elementParameters", FIFT_PARAMETERS, null));
    addFunctionDefinition(new FunctionDefinition("dashboardProperties", TableFormat.EMPTY_FORMAT, DashboardProperties.FORMAT));
    
    // The context's own default open action at index 200; install adds separate per-target copies
    // named by getLaunchActionName.
    ServerActionDefinition open = new OpenDashboardAction("open", Lsres.get().getString("dbOpenDashboard"), this); // NON-NLS
    open.setDefault(true);
    open.setIndex(200);
    addActionDefinition(open);
    
    enableStatus();
    // Status starts from the stored type and is refreshed by setVchildInfo after each settings
    // write.
    updateStatus(getDashboard().getType());
  }
  
  private void updateStatus(int type)
  {
    // The status code is the type value itself; the text is "relative" for TYPE_RELATIVE and
    // "absolute" for any other type.
    setStatus(type, type == Dashboard.TYPE_RELATIVE ? Cres.get().getString("relative") : Cres.get().getString("absolute"));
  }
  
  @Override
  protected Expression getCurrentValidityExpression()
  {
    // Only relative dashboards expose a validity expression; every other type gives null, while
    // the listeners below are returned for all types.
    return getDashboard().getType() == Dashboard.TYPE_RELATIVE ? getDashboard().getCachedValidityExpression() : null;
  }
  
  @Override
  protected List<ValidityListenerInfo> getCurrentValidityListeners()
  {
    return getDashboard().getValidityListeners();
  }
  
  @Override
  protected void install(ServerContext context) throws ContextException
  {
    Log.REPORTS.debug("Installing '" + this + "' open dashboard action to " + context.getPath());
    // Absolute dashboards install nothing into target contexts.
    if (getDashboard().getType() != Dashboard.TYPE_RELATIVE) {
      return;
    }
    ActionDefinition existingAction = context.getActionDefinition(getLaunchActionName());
    
    // If the launch name is already taken, nothing is added: an OpenDashboardAction only gets its
    // description refreshed, and any other action under that name is left as it is.
    if (existingAction != null)
    {
      if (existingAction instanceof OpenDashboardAction)
      {
        OpenDashboardAction action = (OpenDashboardAction) existingAction;
        action.setDescription(toString());
      }
      return;
    }
    
    // A new action gets the install permissions computed for this target and sort index -110.
    OpenDashboardAction launchAction = new OpenDashboardAction(getLaunchActionName(), toString(), this);
    launchAction.setIconId("st_dashboard"); // NON-NLS
    launchAction.setPermissions(getInstallPermissions(context));
    launchAction.setIndex(-110);
    context.addActionDefinition(launchAction);
  }
  
  @Override
  protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException
  {
    Log.REPORTS.debug("Uninstalling '" + this + "' open dashboard action from " + context.getPath());
    
    // Removal runs for every dashboard type, by launch name alone.
    context.removeActionDefinition(getLaunchActionName());
  }
  
  private String getLaunchActionName()
  {
    // Uses the owning user's name when a user context exists, otherwise builds the name without a
    // user part.
    return getLaunchActionName(getUserContext() != null ? getUserContext().getName() : null, getName());
  }
  
  public static String getLaunchActionName(String username, String dashboardName)
  {
    // Example: user "admin" and dashboard "main" give "dashboard_admin_main"; a null user gives
    // "dashboard_main".
    return LAUNCH_ACTION_PREFIX + (username != null ? username + "_" : "") + dashboardName;
  }
  
  public Dashboard getDashboard()
  {
    // Reads childInfo with the context manager's caller and casts it, so no bean is cached between
    // calls.
    return (Dashboard) getVariableObject("childInfo", getContextManager().getCallerController());
  }
  
  public String evaluateTitle(ServerContext target, DataTable parameters, CallerController caller)
  {
    Evaluator evaluator = new Evaluator(getContextManager(), target, parameters, caller);
    
    String title;
    Dashboard dashboard = getDashboard();
    
    // A non-empty title is evaluated as an expression against the target, parameters and caller; a
    // syntax error silently keeps the raw text, and an evaluation error keeps it and logs the
    // error.
    if (dashboard.getTitle().length() > 0)
    {
      try
      {
        title = evaluator.evaluateToString(new Expression(dashboard.getTitle()));
      }
      catch (SyntaxErrorException ex)
      {
        title = dashboard.getTitle();
      }
      catch (EvaluationException ex)
      {
        title = dashboard.getTitle();
        Log.DASHBOARDS.error("Error evaluating dashboard title expression", ex);
      }
    }
    else
    {
      // Empty title: the context description, plus " - " and the target description for a relative
      // dashboard with a target; e.g. "Alarms" and target "Pump 1" give "Alarms - Pump 1".
      title = getDescription() + (dashboard.getType() == Dashboard.TYPE_RELATIVE && target != null ? " - " + target.getDescription() : ""); // NON-NLS
    }
    
    return title;
  }
  
  public DashboardProperties createDashboardProperties(Dashboard dashboard, String windowPath, String title)
  {
    DashboardProperties dp = new DashboardProperties();
    
    // The window path becomes the name and the title the description; layout, columns and closable
    // come from the dashboard.
    dp.setName(windowPath);
    dp.setDescription(title);
    dp.setLayout(dashboard.getLayout());
    dp.setColumns(dashboard.getColumns());
    dp.setClosable(dashboard.isClosable());
    
    return dp;
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // Read before super stores the value, so this is still the old bean while newDashboard holds
    // the incoming one.
    Dashboard oldDashboard = getDashboard();
    Dashboard newDashboard = DataTableConversion.beanFromTable(value, Dashboard.class, Dashboard.FORMAT, true);
    
    Expression newValidityExpression = newDashboard.getType() == Dashboard.TYPE_RELATIVE ? newDashboard.getCachedValidityExpression() : null;
    Expression oldValidityExpression = oldDashboard.getType() == Dashboard.TYPE_RELATIVE ? oldDashboard.getCachedValidityExpression() : null;
    
    // If the description changed, the old expression is passed with a null replacement before the
    // store; afterwards the new and old are passed together.
    if (!Util.equals(newDashboard.getDescription(), oldDashboard.getDescription()))
    {
      updateValidityExpression(null, oldValidityExpression);
    }
    
    super.setVchildInfo(def, caller, request, value);
    
    updateValidityExpression(newValidityExpression, oldValidityExpression);
    
    // Both lists are null for non-relative dashboards, so a switch to absolute passes null as the
    // new listeners.
    List<ValidityListenerInfo> newValidityListeners = newDashboard.getType() == Dashboard.TYPE_RELATIVE ? newDashboard.getValidityListeners() : null;
    List<ValidityListenerInfo> oldValidityListeners = oldDashboard.getType() == Dashboard.TYPE_RELATIVE ? oldDashboard.getValidityListeners() : null;
    updateValidityListeners(newValidityListeners, oldValidityListeners);
    
    updateStatus(newDashboard.getType());
  }
  
  public DataTable callFelementParameters(FunctionDefinition def, CallerController<ServerCallerData> caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    String type = rec.getString("type");
    DataTable original = rec.getDataTable("parameters");
    // Unknown element types throw ContextException; otherwise a new table in the wrapper's format
    // receives a copy of the given parameters.
    ActionCommandWrapper wrapper = ActionCommandWrapper.getWrapper(type);
    
    if (wrapper == null)
    {
      throw new ContextException("Unsupported element type: " + type); // NON-NLS
    }
    
    DataTable res = new DataTable(wrapper.getFormat(), true);
    
    DataTableReplication.copy(original, res);
    
    return res;
  }
  
  public DataTable callFdashboardProperties(FunctionDefinition def, CallerController<ServerCallerData> caller, RequestController request, DataTable parameters) throws ContextException
  {
    Dashboard db = getDashboard();
    // Uses an empty window path and no target, so a relative dashboard with an empty title gets
    // only its description.
    DashboardProperties dp = createDashboardProperties(db, new String(), evaluateTitle(null, parameters, caller));
    return dp.toDataTable();
  }
}
