/*
 * Builds the top of the server's context tree. It declares the server's variables, functions,
 * events and actions, creates the first-level child contexts and drives the global lifecycle of
 * plugins. Variable values are computed on every read by the getV methods, and functions run in
 * the callF methods, each named after the definition it serves (getVstatus for "status",
 * callFlogin for "login"). The static table formats are built once, at class loading, from
 * resource strings and are shared by all instances. Plugins are initialized during setupChildren,
 * started in start, and stopped and deinitialized in stop.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.ContextVisitor;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.ClusterNodeStatus;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.RootContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.aggregate.common.util.ThreadUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ChainedEditPropertiesAction;
import com.renretec.linkserver.action.CreateResourcesAction;
import com.renretec.linkserver.action.EditPropertiesAction;
import com.renretec.linkserver.action.ImportByScriptAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.cdata.CommonDataContext;
import com.renretec.linkserver.cluster.ClusterController;
import com.renretec.linkserver.config.ConfigContext;
import com.renretec.linkserver.dao.DatabaseHelper;
import com.renretec.linkserver.dao.EventStorage;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.event.EventsContext;
import com.renretec.linkserver.plugin.PluginsGlobalConfigContext;
import com.renretec.linkserver.query.sql.SQLFacade;
import com.renretec.linkserver.scheduler.JobSchedulerContext;
import com.renretec.linkserver.security.License;
import com.renretec.linkserver.security.LicenseManager;
import com.renretec.linkserver.security.SecurityDirector;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;
import com.renretec.linkserver.user.UserUtils;
import com.renretec.linkserver.user.UsersContext;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.PluginDescriptor;

/**
 * Root context of the Aggregate Server.
 */
public class RootContext extends BaseServerContext {

  // Groups
  private static final String GROUP_STATISTICS = "statistics";

  // Variables
  public static final String V_ENVIRONMENT = "environment";
  /**
   * Variable names used in setupMyself; each has a getter named getV plus the name.
   */
  public static final String V_SYSINFO = "sysinfo";
  public static final String V_PLUGINS = "plugins";
  public static final String V_LICENSE = "license";
  public static final String V_STATUS = "status";
  public static final String V_CONNECTIONS = "connections";
  public static final String V_THREADS = "threads";
  public static final String V_POOLS = "pools";
  public static final String V_CLUSTER = "cluster";
  public static final String V_EVENT_STATISTICS = "eventStatistics";
  public static final String V_VARIABLE_STATISTICS = "variableStatistics";

  // Functions
  public static final String F_STOP = "stop";
  /**
   * Function names; the callF method with the same suffix runs each one.
   */
  public static final String F_RESTART = "restart";
  public static final String F_CHANGE_PASSWORD = "changePassword";
  public static final String F_EXECUTE_QUERY = "executeQuery";
  public static final String F_EXECUTE_NATIVE_QUERY = "executeNativeQuery";
  public static final String F_ADSORB_QUERY_RESULTS = "adsorbQueryResults";

  // Events
  public static final String E_CONTEXT_ADDED = "contextAdded";
  public static final String E_CONTEXT_REMOVED = "contextRemoved";
  public static final String E_CONTEXT_INFO_CHANGED = "contextInfoChanged";

  // Actions
  public static final String A_CREATE_RESOURCES = "createResources";
  /**
   * Action names; the stop, restart and change-password actions reuse their function names but are
   * separate action definitions that call those functions.
   */
  public static final String A_STOP_SERVER = "stop";
  public static final String A_RESTART_SERVER = "restart";
  public static final String A_CHANGE_PASSWORD = "changePassword";
  public static final String A_DELETE_EVENTS = "deleteEvents";
  public static final String A_EVENT_HISTORY = "eventHistory";
  public static final String A_VARIABLE_HISTORY = "variableHistory";
  public static final String A_VIEW_STATISTICS = "viewStatistics";
  public static final String A_VIEW_RAW_STATISTICS = "viewRawStatistics";
  public static final String A_VIEW_SERVER_INFO = "viewServerInfo";
  public static final String A_VIEW_DATABASE_STATISTICS = "viewDatabaseStatistics";
  public static final String A_CONFIGURE_SERVER = "configureServer";
  public static final String A_SEND_MAIL = "sendMail";
  public static final String A_SEND_SMS = "sendSms";
  public static final String A_UPDATE_HOST = "updateHost";
  public static final String A_IMPORT = "import";
  public static final String A_CHECK_MAIL = "checkMail";
  public static final String A_EXECUTE = "execute";

  // Variable subfields
  public static final String VF_STATUS_NAME = "name";
  /**
   * Field names of the status format, in the same order in which getVstatus adds its values.
   */
  public static final String VF_STATUS_VERSION = "version";
  public static final String VF_STATUS_START_TIME = "startTime";
  public static final String VF_STATUS_UPTIME = "uptime";
  public static final String VF_STATUS_FREE_MEMORY = "freeMemory";
  public static final String VF_STATUS_MAX_MEMORY = "maxMemory";
  public static final String VF_STATUS_TOTAL_MEMORY = "totalMemory";
  public static final String VF_STATUS_DATABASE = "database";
  /**
   * Field names of the plugin table; VF_PLUGINS_TYPE is also the sort column in getVplugins.
   */
  private static final String VF_PLUGINS_ID = "id";
  private static final String VF_PLUGINS_TYPE = "type";
  private static final String VF_PLUGINS_NAME = "name";
  
  // Function input subfields
  private static final String FIF_EXECUTE_NATIVE_QUERY_UPDATE = "update";
  /**
   * The native-query and plain-query inputs both name their text field "query".
   */
  private static final String FIF_EXECUTE_NATIVE_QUERY_QUERY = "query";
  private static final String FIF_EXECUTE_QUERY_QUERY = "query";
  private static final String FIF_CHANGE_PASSWORD_OLD_PASSWORD = "oldPassword";
  private static final String FIF_CHANGE_PASSWORD_NEW_PASSWORD = "newPassword";
  private static final String FIF_CHANGE_PASSWORD_REPEAT_PASSWORD = "repeatPassword";
  
  // Event fields
  public static final String EF_CONTEXT_ADDED_CONTEXT = "context";
  /**
   * Each context event carries the affected context's name in a field called "context".
   */
  public static final String EF_CONTEXT_REMOVED_CONTEXT = "context";
  public static final String EF_CONTEXT_INFO_CHANGED_CONTEXT = "context";

  // Internal fields
  private static final TableFormat VFT_VERSION = new TableFormat(1, 1, "<version><S>");
  /**
   * Its fields are added in the static block below.
   */
  private static final TableFormat VFT_STATUS = new TableFormat(1, 1);
  private static final TableFormat VFT_LICENSE;
  private static final TableFormat VFT_PLUGINS;
  private static final TableFormat VFT_SYSINFO;
  private static final TableFormat VFT_ENVIRONMENT;
  private static final TableFormat VFT_CONNECTIONS;
  private static final TableFormat VFT_THREADS;
  private static final TableFormat VFT_POOLS;
  private static final TableFormat VFT_CLUSTER;
  private static final TableFormat VFT_EVENT_STATISTICS;
  private static final TableFormat VFT_VARIABLE_STATISTICS;
  private static final TableFormat FIFT_EXECUTE_QUERY;
  public static final TableFormat FIFT_REGISTER;
  public static final TableFormat FIFT_CHANGE_PASSWORD;
  private static final TableFormat FIFT_EXECUTE_NATIVE_QUERY;
  private static final TableFormat EFT_FEEDBACK;
  private static final TableFormat EFT_CONTEXT_ADDED;
  private static final TableFormat EFT_CONTEXT_REMOVED;
  private static final TableFormat EFT_CONTEXT_INFO_CHANGED;

  static {
    // The getters fill records by position, not by name, so the order of addField calls here fixes
    // the order of values there; adding or moving a field means changing the matching getV method
    // in step.
    VFT_STATUS.addField("<name><S><D=" + Lsres.get().getString("confGenServerDescription") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_VERSION + "><S><D=" + Lsres.get().getString("srvServerVersion") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_START_TIME + "><D><D=" + Lsres.get().getString("srvStartTime") + ">");
    // Uptime is a long shown with the period editor; getVstatus fills it in milliseconds.
    VFT_STATUS.addField("<" + VF_STATUS_UPTIME + "><L><D=" + Cres.get().getString("uptime") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 8) + ">");
    VFT_STATUS.addField("<" + VF_STATUS_FREE_MEMORY + "><L><D=" + Lsres.get().getString("srvFreeMemory") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_MAX_MEMORY + "><L><D=" + Lsres.get().getString("srvMaxMemory") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_TOTAL_MEMORY + "><L><D=" + Lsres.get().getString("srvTotalMemory") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_DATABASE + "><S><D=" + Lsres.get().getString("srvDatabaseStats") + "><E=" + "textarea" + ">");

    VFT_LICENSE = new TableFormat(1, 1);
    // Filled in this order by getVlicense: date, holder, version, trial period, remaining trial,
    // device limit, current devices, key.
    VFT_LICENSE.addField("<issueData><D><F=N><D=" + Lsres.get().getString("licIssueDate") + ">");
    VFT_LICENSE.addField("<holder><S><D=" + Lsres.get().getString("licLicenseHolder") + ">");
    VFT_LICENSE.addField("<version><S><D=" + Lsres.get().getString("licVersionRange") + ">");
    VFT_LICENSE.addField("<trialPeriod><I><F=N><D=" + Lsres.get().getString("licTrialPeriod") + ">");
    VFT_LICENSE.addField("<trialRemaining><I><F=N><D=" + Lsres.get().getString("licTrialRemaining") + ">");
    VFT_LICENSE.addField("<maxDevices><I><D=" + Lsres.get().getString("licMaxDevices") + ">");
    VFT_LICENSE.addField("<curDevices><I><D=" + Lsres.get().getString("licCurDevices") + ">");
    VFT_LICENSE.addField("<activationKey><S><D=" + Lsres.get().getString("guiActivationKey") + ">");

    VFT_PLUGINS = new TableFormat();
    VFT_PLUGINS.addField(FieldFormat.create("<" + VF_PLUGINS_ID + "><S><D=" + Cres.get().getString("id") + ">"));
    VFT_PLUGINS.addField(FieldFormat.create("<" + VF_PLUGINS_TYPE + "><S><D=" + Cres.get().getString("type") + "><G=0>"));
    VFT_PLUGINS.addField(FieldFormat.create("<" + VF_PLUGINS_NAME + "><S><D=" + Cres.get().getString("name") + "><O=#770000>"));

    VFT_SYSINFO = new TableFormat();
    VFT_SYSINFO.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    VFT_SYSINFO.addField("<variableCount><I><D=" + Lsres.get().getString("srvVariableCount") + ">");
    VFT_SYSINFO.addField("<functionCount><I><D=" + Lsres.get().getString("srvFunctionCount") + ">");
    VFT_SYSINFO.addField("<eventCount><I><D=" + Lsres.get().getString("srvEventCount") + ">");
    VFT_SYSINFO.addField("<actionCount><I><D=" + Lsres.get().getString("srvActionCount") + ">");

    VFT_ENVIRONMENT = new TableFormat();
    VFT_ENVIRONMENT.addField("<property><S><D=" + Cres.get().getString("property") + ">");
    VFT_ENVIRONMENT.addField("<value><S><D=" + Cres.get().getString("value") + "><E=" + "textarea" + "><O=250>");

    VFT_CONNECTIONS = new TableFormat();
    VFT_CONNECTIONS.addField("<user><S><D=" + Cres.get().getString("user") + ">");
    VFT_CONNECTIONS.addField("<type><S><F=N><D=" + Cres.get().getString("type") + ">");
    VFT_CONNECTIONS.addField("<date><D><F=N><D=" + Lsres.get().getString("srvConnectionTime") + ">");
    VFT_CONNECTIONS.addField("<address><S><F=N><D=" + Lsres.get().getString("srvClientAddress") + ">");

    VFT_THREADS = new TableFormat();
    VFT_THREADS.addField("<id><L><D=" + Cres.get().getString("id") + ">");
    VFT_THREADS.addField("<name><S><D=" + Cres.get().getString("name") + ">");
    VFT_THREADS.addField("<group><S><F=N><D=" + Cres.get().getString("group") + ">");
    VFT_THREADS.addField("<priority><I><D=" + Cres.get().getString("priority") + ">");
    VFT_THREADS.addField("<state><S><D=" + Cres.get().getString("state") + ">");
    VFT_THREADS.addField("<daemon><B><D=" + Cres.get().getString("daemon") + ">");
    VFT_THREADS.addField("<interrupted><B><D=" + Cres.get().getString("interrupted") + ">");
    VFT_THREADS.addField("<stack><T><D=" + Cres.get().getString("stack") + ">");

    VFT_POOLS = new TableFormat();
    VFT_POOLS.addField("<poolName><S><D=" + Lsres.get().getString("srvPoolName") + ">");
    VFT_POOLS.addField("<activeCount><I><D=" + Lsres.get().getString("srvPoolActiveCount") + ">");
    VFT_POOLS.addField("<completedCount><L><D=" + Lsres.get().getString("srvPoolCompletedCount") + ">");
    VFT_POOLS.addField("<totalCount><L><D=" + Lsres.get().getString("srvPoolTotalCount") + ">");
    VFT_POOLS.addField("<coreSize><I><D=" + Lsres.get().getString("srvPoolCoreSize") + ">");
    VFT_POOLS.addField("<largestSize><I><D=" + Lsres.get().getString("srvPoolLargestSize") + ">");

    VFT_CLUSTER = new TableFormat();
    VFT_CLUSTER.addField("<id><S><D=" + Lsres.get().getString("srvClusterNodeId") + ">");
    // The role is stored as an int with three selection values; a node whose getRole returns 0, 1
    // or 2 is shown with the matching role label.
    FieldFormat ff = FieldFormat.create("<role><I><F=E><D=" + Lsres.get().getString("srvClusterNodeRole") + ">");
    ff.addSelectionValue(0, Lsres.get().getString("confClusterRoleNone"));
    ff.addSelectionValue(1, Lsres.get().getString("confClusterRoleMaster"));
    ff.addSelectionValue(2, Lsres.get().getString("confClusterRoleFailover"));
    VFT_CLUSTER.addField(ff);
    // Milliseconds since the node's last heartbeat, shown with the period editor; the value is
    // null when no heartbeat time is known.
    VFT_CLUSTER.addField("<time><L><F=N><D=" + Lsres.get().getString("srvClusterNodeTime") + "><E=" + "period" + ">");

    VFT_EVENT_STATISTICS = new TableFormat();
    VFT_EVENT_STATISTICS.addField(FieldFormat.create("<table><S><D=" + Cres.get().getString("table") + ">"));
    VFT_EVENT_STATISTICS.addField(FieldFormat.create("<context><S><D=" + Cres.get().getString("context") + ">"));
    VFT_EVENT_STATISTICS.addField(FieldFormat.create("<event><S><D=" + Cres.get().getString("event") + ">"));
    VFT_EVENT_STATISTICS.addField(FieldFormat.create("<count><L><D=" + Cres.get().getString("count") + ">"));

    VFT_VARIABLE_STATISTICS = new TableFormat();
    VFT_VARIABLE_STATISTICS.addField(FieldFormat.create("<context><S><D=" + Cres.get().getString("context") + ">"));
    VFT_VARIABLE_STATISTICS.addField(FieldFormat.create("<count><L><D=" + Cres.get().getString("count") + ">"));

    FIFT_EXECUTE_QUERY = new TableFormat(1, 1, "<query><S><D=" + Lsres.get().getString("sqlQuery") + ">");

    FIFT_REGISTER = new TableFormat(1, 1);
    FIFT_REGISTER.addField("<name><S><D=" + Cres.get().getString("username") + ">");
    FIFT_REGISTER.addField("<password><S><D=" + Cres.get().getString("password") + "><E=" + "password" + ">");
    FIFT_REGISTER.addField("<passwordre><S><D=" + Lsres.get().getString("userPasswordRe") + "><E=" + "password" + ">");
    FieldFormat ff1 = FieldFormat.create("<permissions><S><D=" + Lsres.get().getString("userPermissions") + ">");
    // Reads the permission checker during class initialization, so LinkServer must already hold
    // one when RootContext is first loaded. The default choice, "manager", is also the level
    // callFregister forces for callers who are not administrators.
    ff1.setSelectionValues(LinkServer.getPermissionChecker().getPermissions());
    ff1.setDefault("manager");
    FIFT_REGISTER.addField(ff1);

    FIFT_CHANGE_PASSWORD = new TableFormat(1, 1);
    FIFT_CHANGE_PASSWORD.addField("<" + FIF_CHANGE_PASSWORD_OLD_PASSWORD + "><S><D=" + Lsres.get().getString("userOldPassword") + "><E=" + "password" + ">");
    FIFT_CHANGE_PASSWORD.addField("<" + FIF_CHANGE_PASSWORD_NEW_PASSWORD + "><S><D=" + Lsres.get().getString("userNewPassword") + "><E=" + "password" + ">");
    FIFT_CHANGE_PASSWORD.addField("<" + FIF_CHANGE_PASSWORD_REPEAT_PASSWORD + "><S><D=" + Lsres.get().getString("userPasswordRe") + "><E=" + "password" + ">");

    FIFT_EXECUTE_NATIVE_QUERY = new TableFormat(1, 1);
    FieldFormat ff2 = FieldFormat.create("<" + FIF_EXECUTE_NATIVE_QUERY_QUERY + "><S><D=" + Lsres.get().getString("sqlQuery") + "><E=" + "text" + "><O=" + "sql" + ">");
    // The default text counts events per context and name in ag_events, the same query
    // getVeventStatistics runs for each event storage table.
    ff2.setDefault("SELECT\n ag_context as context, ag_name as event, count(*) as number\nFROM\n ag_events\nGROUP BY\n context, event\nORDER BY\n number desc");
    FIFT_EXECUTE_NATIVE_QUERY.addField(ff2);
    // This flag switches callFexecuteNativeQuery between running an update and running a select.
    FIFT_EXECUTE_NATIVE_QUERY.addField("<update><B><D=" + Lsres.get().getString("sqlUpdateQuery") + ">");

    EFT_FEEDBACK = new TableFormat(1, 1, "<message><S><D=" + Cres.get().getString("message") + ">");
    EFT_CONTEXT_ADDED = new TableFormat(1, 1, "<context><S>");
    EFT_CONTEXT_REMOVED = new TableFormat(1, 1, "<context><S>");
    EFT_CONTEXT_INFO_CHANGED = new TableFormat(1, 1, "<context><S>");
  }

  public RootContext() {
    super("");
  }

  @Override
  public void setupPermissions() {
    // The root itself gets the null permission set, while viewing its children is granted at
    // observer level.
    setPermissions(DefaultPermissionChecker.getNullPermissions());
    setChildrenViewPermissions(ServerPermissionChecker.getObserverPermissions());
  }

  /**
   * Defines the variables, functions, events and actions of the server root.
   */
  @Override
  public void setupMyself() throws ContextException {
    // The superclass definitions are added first; everything below adds to them.
    super.setupMyself();

    // The description joins the configured server description with the same version literal that
    // getVversion and getVstatus report.
    setDescription(LinkServer.getConfig().getServerDescription() + " v" + "4.50.00");
    setIconId("st_server");

    // No read permissions are set on this variable, unlike the ones below, which all require
    // administrator rights.
    addVariableDefinition(new VariableDefinition("version", VFT_VERSION, true, false, Lsres.get().getString("srvServerVersion"), "default"));

    VariableDefinition vd = new VariableDefinition(V_STATUS, VFT_STATUS, true, false, Lsres.get().getString("srvServerStatus"), "status");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_SYSINFO, VFT_SYSINFO, true, false, Lsres.get().getString("srvContextStatistics"), "status");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_LICENSE, VFT_LICENSE, true, false, Lsres.get().getString("licLicenseInformation"), "status");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_PLUGINS, VFT_PLUGINS, true, false, Lsres.get().getString("srvActivePlugins"), "status");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_CONNECTIONS, VFT_CONNECTIONS, true, false, Lsres.get().getString("srvActiveClientConnections"), "status");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_CLUSTER, VFT_CLUSTER, true, false, Lsres.get().getString("srvClusterStatus"), "status");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_THREADS, VFT_THREADS, true, false, Cres.get().getString("threads"), "status");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_POOLS, VFT_POOLS, true, false, Lsres.get().getString("srvPoolStats"), "status");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_ENVIRONMENT, VFT_ENVIRONMENT, true, false, Lsres.get().getString("srvServerEnvironment"), "status");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    // The two statistics variables share GROUP_STATISTICS, the group the database statistics
    // action opens, so that action shows both together.
    vd = new VariableDefinition(V_EVENT_STATISTICS, VFT_EVENT_STATISTICS, true, false, Lsres.get().getString("srvEventStatistics"), GROUP_STATISTICS);
    vd.setIconId("fi_event");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_VARIABLE_STATISTICS, VFT_VARIABLE_STATISTICS, true, false, Lsres.get().getString("srvVariableStatistics"), GROUP_STATISTICS);
    vd.setIconId("fi_variable");
    vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    // No permissions are set on register, login and logout here; callFregister checks for
    // administrator rights itself at call time.
    addFunctionDefinition(new FunctionDefinition("register", FIFT_REGISTER, TableFormat.EMPTY_FORMAT, Lsres.get().getString("userRegisterNewUser"), "default"));
    addFunctionDefinition(new FunctionDefinition("login", RootContextConstants.FIFT_LOGIN, TableFormat.EMPTY_FORMAT, Lsres.get().getString("userLogIn")));
    addFunctionDefinition(new FunctionDefinition("logout", TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("userLogOut")));

    // Set to operator level, lower than the administrator level of restart and stop.
    FunctionDefinition fd = new FunctionDefinition(F_CHANGE_PASSWORD, FIFT_CHANGE_PASSWORD, TableFormat.EMPTY_FORMAT, Lsres.get().getString("userChangePassword"), "default");
    fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addFunctionDefinition(fd);

    FunctionDefinition fdef = new FunctionDefinition(F_RESTART, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("srvRestartServer"), "default");
    fdef.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addFunctionDefinition(fdef);

    fdef = new FunctionDefinition(F_STOP, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("srvStopServer"), "default");
    fdef.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addFunctionDefinition(fdef);

    // There is no fixed output format, because the result's columns come from the query; observers
    // may run it, while native queries below need administrators.
    fd = new FunctionDefinition(F_EXECUTE_QUERY, FIFT_EXECUTE_QUERY, null, Lsres.get().getString("sqlExecuteQuery"), "default");
    fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
    addFunctionDefinition(fd);

    // There is no fixed input format; SQLFacade.absorbData receives whatever table the caller
    // passes.
    fd = new FunctionDefinition(F_ADSORB_QUERY_RESULTS, null, TableFormat.EMPTY_FORMAT, Lsres.get().getString("sqlAdsorbQueryResults"));
    fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
    addFunctionDefinition(fd);

    fdef = new FunctionDefinition(F_EXECUTE_NATIVE_QUERY, FIFT_EXECUTE_NATIVE_QUERY, null, Lsres.get().getString("sqlExecuteNativeQuery"), "default");
    fdef.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addFunctionDefinition(fdef);

    EventDefinition ed = new EventDefinition(E_CONTEXT_ADDED, EFT_CONTEXT_ADDED);
    ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
    ed.setExpirationPeriod(0);
    addEventDefinition(ed);

    ed = new EventDefinition(E_CONTEXT_REMOVED, EFT_CONTEXT_REMOVED);
    ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
    ed.setExpirationPeriod(0);
    addEventDefinition(ed);

    ed = new EventDefinition(E_CONTEXT_INFO_CHANGED, EFT_CONTEXT_INFO_CHANGED);
    ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
    ed.setExpirationPeriod(0);
    addEventDefinition(ed);

    // No permissions are set on the feedback event, unlike the three context events above.
    ed = new EventDefinition("feedback", EFT_FEEDBACK);
    ed.setExpirationPeriod(0);
    addEventDefinition(ed);

    EditPropertiesAction configureBeforeRestart = new EditPropertiesAction(A_CONFIGURE_SERVER, Lsres.get().getString("confServerConfiguration"), Lsres.get().getString("confConfigureServer"), "config", "default");

    // Created here because the chained configure action needs it; its permissions, confirmation,
    // error header and icon are set further down, before it is also registered as its own action.
    CallFunctionAction restartOp = new CallFunctionAction(A_RESTART_SERVER, Lsres.get().getString("srvRestartServer"), this, F_RESTART);

    // Combines the configuration edit with restartOp; this combined action, not the bare edit, is
    // registered and marked as the default action.
    ChainedEditPropertiesAction configureOp = new ChainedEditPropertiesAction(this, configureBeforeRestart, this, restartOp);
    configureOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    configureOp.setIcon("cm_properties");
    configureOp.setDefault(true);
    addActionDefinition(configureOp);

    EditPropertiesAction viewOp = new EditPropertiesAction(A_VIEW_SERVER_INFO,
            Lsres.get().getString("srvServerInformation"),
            Lsres.get().getString("srvViewServerInformation"),
            this, V_STATUS);
    viewOp.setIcon("cm_status");
    viewOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    // Server information opens in a dockable frame rather than a modal dialog.
    viewOp.setUseDockableFrame(true);
    addActionDefinition(viewOp);

    ServerActionDefinition createResources = new ServerActionDefinition(A_CREATE_RESOURCES,
            Lsres.get().getString("conCreateResources"), CreateResourcesAction.class);
    createResources.setIcon("cm_create");
    // Creating resources needs only manager rights, the lowest level among these actions.
    createResources.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(createResources);

    CallFunctionAction stopOp = new CallFunctionAction(A_STOP_SERVER, Lsres.get().getString("srvStopServer"), this, F_STOP);
    stopOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    // Stop and restart both ask for confirmation before the function is called.
    stopOp.setNeedConfirmation(true);
    stopOp.setErrorMessageHeader(Lsres.get().getString("srvErrStoppingServer"));
    stopOp.setIcon("cm_stop");
    addActionDefinition(stopOp);

    restartOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    restartOp.setNeedConfirmation(true);
    restartOp.setErrorMessageHeader(Lsres.get().getString("srvErrRestartingServer"));
    restartOp.setIcon("cm_restart");
    addActionDefinition(restartOp);

    CallFunctionAction changePasswordOp = new CallFunctionAction(A_CHANGE_PASSWORD, Lsres.get().getString("userChangePassword"), this, F_CHANGE_PASSWORD);
    changePasswordOp.setShowParamsDialog(true);
    changePasswordOp.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addActionDefinition(changePasswordOp);

    // Calls the "execute" function of the "utilities" context, asking for parameters first and
    // showing the result in a dockable frame.
    CallFunctionAction execute = new CallFunctionAction(A_EXECUTE, Lsres.get().getString("acExecuteApp"), "utilities", "execute");
    execute.setShowParamsDialog(true);
    execute.setShowResult(true);
    execute.setShowResultInDockableFrame(true);
    execute.setPermissions(ServerPermissionChecker.getAdminPermissions());
    execute.setGroup(Lsres.get().getString("acAdvancedActions"));
    addActionDefinition(execute);

    CallFunctionAction checkMail = new CallFunctionAction(A_CHECK_MAIL, Lsres.get().getString("mailCheckMail"), "utilities", "checkMail");
    // Checking mail needs only engineer rights, unlike the administrator-only actions in the same
    // advanced group.
    checkMail.setPermissions(ServerPermissionChecker.getEngineerPermissions());
    checkMail.setGroup(Lsres.get().getString("acAdvancedActions"));
    addActionDefinition(checkMail);

    CallFunctionAction action = new CallFunctionAction(A_VARIABLE_HISTORY, Lsres.get().getString("conViewVariableHistory"), "utilities", "variableHistory");
    action.setIcon("cm_history");
    action.setShowParamsDialog(true);
    action.setShowResult(true);
    action.setShowResultInDockableFrame(true);
    action.setPermissions(ServerPermissionChecker.getAdminPermissions());
    action.setResultDialogHeader(Lsres.get().getString("conVariableHistory"));
    addActionDefinition(action);

    // Reads history through the "get" function of the "events" context, so it shows whatever that
    // function returns for the parameters entered.
    action = new CallFunctionAction(A_EVENT_HISTORY, Lsres.get().getString("conViewEventHistory"), "events", "get");
    action.setIcon("cm_history");
    action.setShowParamsDialog(true);
    action.setShowResult(true);
    action.setShowResultInDockableFrame(true);
    action.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addActionDefinition(action);

    // Deletion goes through the "massDelete" function of the "events" context, after a parameter
    // dialog.
    CallFunctionAction deleteHistoryOp = new CallFunctionAction(A_DELETE_EVENTS, Lsres.get().getString("conDeleteEventHistory"), "events", "massDelete");
    deleteHistoryOp.setShowParamsDialog(true);
    deleteHistoryOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addActionDefinition(deleteHistoryOp);

    action = new CallFunctionAction(A_VIEW_STATISTICS, Lsres.get().getString("conViewStatistics"), "utilities", "statistics");
    action.setIcon("var_statistics");
    action.setShowParamsDialog(true);
    action.setShowResult(true);
    action.setShowResultInDockableFrame(true);
    action.setPermissions(ServerPermissionChecker.getAdminPermissions());
    action.setResultDialogHeader(Lsres.get().getString("spcStatistics"));
    addActionDefinition(action);

    action = new CallFunctionAction(A_VIEW_RAW_STATISTICS, Lsres.get().getString("conViewRawStatistics"), "utilities", "rawStatistics");
    action.setIcon("var_statistics");
    action.setShowParamsDialog(true);
    action.setShowResult(true);
    action.setShowResultInDockableFrame(true);
    action.setPermissions(ServerPermissionChecker.getAdminPermissions());
    action.setResultDialogHeader(Lsres.get().getString("conRawStatistics"));
    addActionDefinition(action);

    ServerActionDefinition importAction = new ServerActionDefinition(A_IMPORT, Cres.get().getString("import"), ImportByScriptAction.class);
    importAction.setIcon("cm_import");
    importAction.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addActionDefinition(importAction);

    // Edits this context's GROUP_STATISTICS group, so opening it computes both statistics
    // variables and runs their database queries.
    EditPropertiesAction dbStatsOp = new EditPropertiesAction(A_VIEW_DATABASE_STATISTICS, Lsres.get().getString("srvDatabaseStatistics"), Lsres.get().getString("srvViewDatabaseStatistics"), this, GROUP_STATISTICS);
    dbStatsOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    dbStatsOp.setUseDockableFrame(true);
    dbStatsOp.setGroup(Lsres.get().getString("acAdvancedActions"));
    addActionDefinition(dbStatsOp);

    CallFunctionAction sendMail = new CallFunctionAction(A_SEND_MAIL, Lsres.get().getString("mailSendMail"), "utilities", "sendMail");
    sendMail.setShowParamsDialog(true);
    sendMail.setPermissions(ServerPermissionChecker.getAdminPermissions());
    sendMail.setGroup(Lsres.get().getString("acAdvancedActions"));
    addActionDefinition(sendMail);

    CallFunctionAction sendSms = new CallFunctionAction(A_SEND_SMS, Lsres.get().getString("conSendSms"), "utilities", "sendSms");
    sendSms.setShowParamsDialog(true);
    sendSms.setPermissions(ServerPermissionChecker.getAdminPermissions());
    sendSms.setGroup(Lsres.get().getString("acAdvancedActions"));
    addActionDefinition(sendSms);

    CallFunctionAction updateHost = new CallFunctionAction(A_UPDATE_HOST, Lsres.get().getString("conUpdateHost"), "utilities", "updateHost");
    updateHost.setShowParamsDialog(true);
    updateHost.setPermissions(ServerPermissionChecker.getAdminPermissions());
    updateHost.setGroup(Lsres.get().getString("acAdvancedActions"));
    addActionDefinition(updateHost);

    addHelpAction("ls_conref_root");
  }

  @Override
  public void setupChildren() throws ContextException {
    super.setupChildren();
    addChild(new UtilitiesContext());
    addChild(new PluginsGlobalConfigContext());
    addChild(new AdministrationContext());
    // Plugins receive globalInit after the utilities, plugin configuration and administration
    // children exist and before the rest are added; moving this call changes which children a
    // plugin finds during initialization.
    initPlugins();
    addChild(new ConfigContext(LinkServer.getConfig(), false));
    addChild(new EventsContext());
    addChild(new CommonDataContext(null, Lsres.get().getString("cdataGlobalCommonData")));
    // The mask matches every device context under every user, which the "devices" aggregation
    // context gathers.
    String mask = ContextUtils.createName(new String[]{"users", "*", "devices", "*"});
    addChild(new AggregationContext(null, "devices", Lsres.get().getString("devAllDevices"), null, ContextUtils.getTypeForClass(DeviceContext.class), "st_devices", "ls_conref_devices", mask));
    addChild(new UsersContext());
    addChild(new JobSchedulerContext());
    // The debug context is added only when the server runs in debugging mode.
    if (LinkServer.isDebugging()) {
      addChild(new DebugContext());
    }
  }

  @Override
  protected Collection<String> getVisibleChildrenImpl(CallerController caller) {
    // Insertion order is kept and duplicates are dropped, so a name already returned by the
    // superclass appears only once, at its first position.
    Set<String> children = new LinkedHashSet<>();
    children.addAll(super.getVisibleChildrenImpl(caller));

    // Per-user names are built from the caller's username; for user "u" this entry is the name
    // ContextUtils builds from userContextName("u") and "devices".
    String cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "devices"});
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "devgroups"});
    children.add(cname);
    children.add(ContextUtils.deviceServersContextName(caller.getUsername()));

    // Admin rights are checked against this root context, not against the users context.
    boolean adminInRoot = LinkServer.getPermissionChecker().have(caller.getPerms(), ServerPermissionChecker.getAdminPermissions(), this);
    Context usersContext = LinkServer.getContextManager().get("users", caller);
    // A missing users context counts as having no more than one user.
    boolean moreThenOneUser = usersContext != null ? usersContext.getChildren(caller).size() > 1 : false;

    // A non-administrator who can see only one user does not get the users list.
    if (adminInRoot || moreThenOneUser) {
      children.add("users");
    }

    children.add("plugins");

    cname = ContextUtils.eventFiltersContextName(caller.getUsername());
    children.add(cname);
    cname = ContextUtils.alertsContextName(caller.getUsername());
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "reports"});
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "trackers"});
    children.add(cname);
    // Both the global "common" context and the caller's own common context are listed.
    children.add("common");
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "common"});
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "jobs"});
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "queries"});
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "widgets"});
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "dashboards"});
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "autorun"});
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "favourites"});
    children.add(cname);
    cname = ContextUtils.createName(new String[]{ContextUtils.userContextName(caller.getUsername()), "scripts"});
    children.add(cname);
    return children;
  }

  private void initPlugins() {
    // Raw cast of the director's list. A PluginException from one plugin is logged and the loop
    // goes on, so a failing plugin does not stop the others from initializing.
    List<AggreGatePlugin> plugins = (List) LinkServer.getPluginDirector().getPlugins(AggreGatePlugin.class);
    for (AggreGatePlugin plugin : plugins) {
      try {
        plugin.globalInit(this);
      } catch (PluginException ex) {
        Logger.getLogger("ag.plugins").error("Error initializing device plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
      }
    }
  }

  private void startPlugins() {
    List<AggreGatePlugin> plugins = (List) LinkServer.getPluginDirector().getPlugins(AggreGatePlugin.class);
    for (AggreGatePlugin plugin : plugins) {
      try {
        // A start failure is logged and the other plugins are still started.
        plugin.globalStart();
      } catch (PluginException ex) {
        Logger.getLogger("ag.plugins").error("Error starting plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
      }
    }
  }

  @Override
  public void start() {
    // In safe mode neither the plugins nor the superclass are started.
    if (LinkServer.getRuntimeConfig().isSafeMode()) {
      return;
    }
    // Plugins are started before the superclass start runs.
    startPlugins();
    super.start();
  }

  @Override
  public void stop() {
    // Plugins are stopped and deinitialized before the superclass stops.
    stopAndDeinitPlugins();
    super.stop();
  }

  private void stopAndDeinitPlugins() {
    List<AggreGatePlugin> plugins = (List) LinkServer.getPluginDirector().getPlugins(AggreGatePlugin.class);
    for (AggreGatePlugin plugin : plugins) {
      // Each plugin is stopped and then deinitialized before the next one; the separate try blocks
      // let globalDeinit run even when globalStop threw.
      try {
        plugin.globalStop();
      } catch (PluginException ex) {
        Logger.getLogger("ag.plugins").error("Error stopping plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
      }
      try {
        plugin.globalDeinit(this);
      } catch (PluginException ex) {
        Logger.getLogger("ag.plugins").error("Error deinitializing plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
      }
    }
  }

  /**
   * Version variable getter.
   *
   * @return DataTable variable value
   */
  public DataTable getVversion(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    // One-record table holding the version literal in its only field.
    return new DataRecord(def.getFormat()).addString("4.50.00").wrap();
  }

  /**
   * @return The server status record.
   * @throws ContextException In case of errors in the variable.
   */
  public DataTable getVstatus(VariableDefinition def, CallerController controller, RequestController request) throws ContextException {
    DataRecord rec = new DataRecord(def.getFormat());
    rec.addString(LinkServer.getConfig().getServerDescription());
    rec.addString("4.50.00");
    rec.addDate(LinkServer.getStartTime());
    // Uptime in milliseconds; a server started 90,000 ms ago reports 90000.
    rec.addLong(System.currentTimeMillis() - LinkServer.getStartTime().getTime());
    // Runtime reports bytes, so the three memory values are stored in kilobytes; 2,097,152 free
    // bytes give 2048.
    rec.addLong(Runtime.getRuntime().freeMemory() / 1024);
    rec.addLong(Runtime.getRuntime().maxMemory() / 1024);
    rec.addLong(Runtime.getRuntime().totalMemory() / 1024);
    // Database stats
    rec.addString(LinkServer.getDaoFactory().getSessionFactory().getStatistics().toString());
    return rec.wrap();
  }

  public DataTable getVsysinfo(VariableDefinition def, CallerController caller, final RequestController request) throws ContextException {
    final DataTable res = new DataTable(def.getFormat());
    // Holders let the anonymous visitor update counters, because locals it captures cannot be
    // reassigned.
    final Holder<Integer> contexts = new Holder<>(0);
    final Holder<Integer> variables = new Holder<>(0);
    final Holder<Integer> functions = new Holder<>(0);
    final Holder<Integer> events = new Holder<>(0);
    final Holder<Integer> actions = new Holder<>(0);

    accept(new ContextVisitor() {
      @Override
      public void visit(Context context) throws ContextException {
        // Cast to ServerContext to count actions; a visited context of another type would throw
        // ClassCastException.
        ServerContext lsc = (ServerContext) context;

        // Counts are taken with the context manager's own caller, not the requester, so
        // definitions hidden from the requester are still counted.
        int vc = context.getVariableDefinitions(getContextManager().getCallerController()).size();
        int fc = context.getFunctionDefinitions(getContextManager().getCallerController()).size();
        int ec = context.getEventDefinitions(getContextManager().getCallerController()).size();
        int ac = lsc.getActionDefinitions(getContextManager().getCallerController()).size();

        contexts.put(contexts.get() + 1);
        variables.put(variables.get() + vc);
        functions.put(functions.get() + fc);
        events.put(events.get() + ec);
        actions.put(actions.get() + ac);

        DataRecord rec = res.addRecord();
        rec.addString(context.toDetailedString());
        rec.addInt(vc);
        rec.addInt(fc);
        rec.addInt(ec);
        rec.addInt(ac);
      }
    });

    // The totals row comes last; for two contexts with 3 and 5 variables it shows 8 variables and
    // passes a context count of 2 to the srvContextCount message.
    DataRecord rec = res.addRecord();
    rec.addString(Cres.get().getString("total") + " (" + MessageFormat.format(Lsres.get().getString("srvContextCount"), contexts.get()) + ")");
    rec.addInt(variables.get());
    rec.addInt(functions.get());
    rec.addInt(events.get());
    rec.addInt(actions.get());

    return res;
  }

  public DataTable getVenvironment(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable sysinfo = new DataTable(def.getFormat());
    // The TreeMap copy sorts the properties by name, so the rows come out in key order.
    TreeMap properties = new TreeMap(System.getProperties());

    for (Object property : properties.keySet()) {
      // Each value is read again from the live system properties and converted with toString.
      sysinfo.addRecord().addString(property.toString()).addString(System.getProperties().get(property).toString());
    }

    return sysinfo;
  }

  public DataTable getVconnections(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable sysinfo = new DataTable(def.getFormat());

    for (CallerController client : AbstractCallerController.getControllers()) {
      // Only named, non-headless, logged-in callers are listed; the user column shows the user
      // context's text when there is one, otherwise the raw username.
      if (client.getUsername() != null && !client.isHeadless() && client.isLoggedIn()) {
        UserContext userContext = UserManager.getUserContext(client.getUsername());

        DataRecord rec = sysinfo.addRecord();
        rec.addString(userContext != null ? userContext.toString() : client.getUsername());
        rec.addString(client.getType());
        rec.addDate(client.getCreationTime());
        rec.addString(client.getAddress());
      }
    }

    return sysinfo;
  }

  public DataTable getVcluster(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable nodes = new DataTable(def.getFormat());

    ClusterController controller = LinkServer.getClusterController();
    // Without a cluster controller the table is returned empty.
    if (controller != null) {
      for (ClusterNodeStatus ns : controller.getStatuses()) {
        DataRecord rec = nodes.addRecord();
        rec.addString(ns.getId());
        rec.addInt(ns.getRole());
        Date hbt = ns.getLastHeartBeatTime();
        // Example: a heartbeat seen 1500 ms ago gives 1500; a node with no heartbeat time gets
        // null.
        rec.addLong(hbt != null ? Long.valueOf(System.currentTimeMillis() - hbt.getTime()) : null);
      }
      return nodes;
    }
    return nodes;
  }

  public DataTable getVthreads(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable res = new DataTable(def.getFormat());

    // Every thread is listed, daemon threads included, and each row carries its current stack as a
    // nested table.
    Thread[] threads = ThreadUtils.getAllThreads();
    for (int i = 0; i < threads.length; i++) {
      Thread t = threads[i];

      DataRecord rec = res.addRecord();
      rec.addLong(t.getId());
      rec.addString(t.getName());
      rec.addString(t.getThreadGroup() != null ? t.getThreadGroup().getName() : null);
      rec.addInt(t.getPriority());
      rec.addString(t.getState().toString());
      rec.addBoolean(t.isDaemon());
      rec.addBoolean(t.isInterrupted());

      StackTraceElement[] elements = t.getStackTrace();
      rec.addDataTable(ThreadUtils.createStackTraceTable(elements));
    }

    return res;
  }

  public DataTable getVpools(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable res = new DataTable(def.getFormat());

    // Four rows in a fixed order: sync timers, sync threads, client command processors and context
    // operation executors.
    initThreadPoolRecord(res.addRecord(), Lsres.get().getString("srvPoolSyncTimers"), LinkServer.getSyncTimersPool());
    initThreadPoolRecord(res.addRecord(), Lsres.get().getString("srvPoolSyncThreads"), LinkServer.getSyncThreadsPool());
    initThreadPoolRecord(res.addRecord(), Lsres.get().getString("srvPoolClientCommandProcessors"), LinkServer.getClientThreadsPool());
    initThreadPoolRecord(res.addRecord(), Lsres.get().getString("srvPoolContextOpExecutors"), LinkServer.getContextManager().getExecutorService());

    return res;
  }

  /**
   * Fills the fields in VFT_POOLS order; ThreadPoolExecutor's counts are snapshots taken while the
   * pool runs, so completed and total counts may be approximate.
   */
  private void initThreadPoolRecord(DataRecord rec, String poolName, ThreadPoolExecutor pool) {
    rec.addString(poolName);
    rec.addInt(pool.getActiveCount());
    rec.addLong(pool.getCompletedTaskCount());
    rec.addLong(pool.getTaskCount());
    rec.addInt(pool.getCorePoolSize());
    rec.addInt(pool.getLargestPoolSize());
  }

  public DataTable getVlicense(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataRecord res = new DataRecord(def.getFormat());

    SecurityDirector sd = LinkServer.getSecurityDirector();
    License license = sd.getLicense();

    res.addDate(license.getDate());
    res.addString(license.getHolder());
    res.addString(license.getVersion());
    // A period of 0 or less is stored as null, so the field shows empty instead of zero; a period
    // of 30 is stored as 30.
    res.addInt(license.getPeriod() > 0 ? Integer.valueOf(license.getPeriod()) : null);
    // The remaining trial follows the same rule: positive values are shown and others are left
    // empty.
    res.addInt(LicenseManager.getRemainingTrial() > 0 ? Integer.valueOf(LicenseManager.getRemainingTrial()) : null);
    res.addInt(license.getDevices());
    res.addInt(sd.getCurrentDeviceNumber());
    res.addString(LicenseManager.getKey());
    return res.wrap();
  }

  public DataTable getVplugins(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable plugins = new DataTable(def.getFormat());
    for (PluginDescriptor pd : LinkServer.getPluginDirector().getPluginManager().getRegistry().getPluginDescriptors()) {
      // Descriptors whose documentation gives no text are skipped; that text becomes the name
      // column for all their extensions.
      String name = pd.getDocumentation() != null ? pd.getDocumentation().getText() : null;
      if (name == null) {
        continue;
      }
      // One row per extension, with the extended point's id in the type column.
      for (Extension ext : pd.getExtensions()) {
        DataRecord rec = plugins.addRecord();
        rec.addString(ext.getId());
        rec.addString(ext.getExtendedPointId());
        rec.addString(name);
      }
    }
    // Sorted on the type column so that extensions of the same point sit together.
    plugins.sort(VF_PLUGINS_TYPE, true);
    return plugins;
  }

  public DataTable getVeventStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    try {
      DataTable res = new DataTable(def.getFormat());
      // The default storage is queried first, then the extra storages in the order the event DAO
      // lists them.
      List<EventStorage> storages = new LinkedList<>();
      storages.add(LinkServer.getDaoFactory().getEventDao().getDefaultStorage());
      storages.addAll(LinkServer.getDaoFactory().getEventDao().getStorages());

      // One connection serves every storage, and try-with-resources closes it even when a query
      // fails.
      try (Connection connection = LinkServer.getDaoFactory().getConnectionProvider().getConnection()) {
        for (EventStorage es : storages) {
          // Storages not created yet, or already deleted, are skipped, so their tables are never
          // queried.
          if (es.isCreated() && !es.isDeleted()) {
            // Sends each storage's name to the caller as progress feedback before its query runs.
            caller.sendFeedback(es.toString());
            // The query targets the storage's own table, and its columns come back as context,
            // event and count, read by position below.
            String query = "SELECT\n ag_context as context, ag_name as event, count(*) as number\nFROM\n " + es.getTable() + "\n" +
                    "GROUP BY\n" + " context, event\n" +
                    "ORDER BY\n" + " number desc";
            DataTable table = DatabaseHelper.executeNativeSelectQuery(connection, query);
            for (DataRecord eventRec : table) {
              DataRecord rec = res.addRecord();
              rec.addString(es.getTable());
              rec.addString(eventRec.getString(0));
              rec.addString(eventRec.getString(1));
              // The count column is converted through Util.convertToNumber and then to a long, so
              // the row gets a long whatever numeric type the query returns.
              rec.addLong(Util.convertToNumber(eventRec.getValue(2), false, false).longValue());
            }
          }
        }
      }
      return res;
    } catch (Exception ex) {
      // Any failure, including SQL errors and the feedback call, is rethrown as a
      // ContextException.
      throw new ContextException(ex);
    }
  }

  public DataTable getVvariableStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    try {
      DataTable res = new DataTable(def.getFormat());
      // Counts stored variable rows per context in ag_properties, largest count first.
      String query = "SELECT\n ag_context as context, count(*) as number\nFROM\n ag_properties\nGROUP BY\n context\nORDER BY\n number desc";

      try (Connection connection = LinkServer.getDaoFactory().getConnectionProvider().getConnection()) {
        DataTable table = DatabaseHelper.executeNativeSelectQuery(connection, query);
        for (DataRecord eventRec : table) {
          DataRecord rec = res.addRecord();
          rec.addString(eventRec.getString(0));
          rec.addLong(Util.convertToNumber(eventRec.getValue(1), false, false).longValue());
        }
      }
      return res;
    } catch (Exception ex) {
      throw new ContextException(ex);
    }
  }

  public DataTable callFregister(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // checkPermissionsMessage returns null when the caller has the rights, so a null result means
    // the caller is an administrator in the root.
    boolean adminInRoot = checkPermissionsMessage(ServerPermissionChecker.getAdminPermissions(), caller) == null;
    // With self-registration turned off, only administrators may register users.
    if (!LinkServer.getConfig().isUsersSelfRegistration() && !adminInRoot) {
      throw new ContextException(Lsres.get().getString("userUsersSelfRegDisabled"));
    }

    // Builds the User bean from the first parameter record using this function's input format.
    User user = (User) DataTableConversion.beanFromTable(parameters, User.class, def.getInputFormat(), true);

    String err = UserUtils.checkUsername(user.getName());
    if (err != null) {
      throw new ContextException(err);
    }

    err = UserUtils.checkPassword(user.getPassword());
    if (err != null) {
      throw new ContextException(err);
    }

    // The password must match the repeated field; this check runs only after the password itself
    // has passed validation.
    if (!user.getPassword().equals(parameters.rec().getString("passwordre"))) {
      throw new ContextException(Lsres.get().getString("userPasswordsAreNotEqual"));
    }

    // An existing user context with the same name rejects the request before anything is created.
    if (get(ContextUtils.userContextName(user.getName()), getContextManager().getCallerController()) != null) {
      throw new ContextException(Lsres.get().getString("userUserAlreadyExists") + ": " + user.getName());
    }

    user.setTimezone(LinkServer.getConfig().getTimezone());

    Logger.getLogger("ag.users").info("Registering new user '" + user.getName() + "'");

    // Creation, permissions and status are all written with the context manager's own caller, so
    // the new user is set up regardless of what the requesting caller may do.
    Context usersContext = getChild("users", getContextManager().getCallerController());
    // The user is created through the users context's "create" function; the new child is then
    // fetched by name to set its variables.
    usersContext.callFunction("create", getContextManager().getCallerController(), DataTableConversion.beanToTable(user, UserUtils.FORMAT, true));
    Context userContext = usersContext.getChild(user.getName(), getContextManager().getCallerController());
    // Only administrators can choose the permission level; every other registration gets
    // "manager".
    DataTable perms = UserUtils.getDefaultPermissions(user.getName(), adminInRoot ? parameters.rec().getString("permissions") : "manager");
    userContext.setVariable("permissions", getContextManager().getCallerController(), perms);

    Date time = new Date();
    DataTable tab = userContext.getVariable("status", getContextManager().getCallerController());
    // Creation time and update time get the same instant.
    tab.rec().setValue("creationtime", time);
    tab.rec().setValue("updatetime", time);
    userContext.setVariable("status", getContextManager().getCallerController(), tab);

    EventHelper.fireInfoEvent("administration", 2, Lsres.get().getString("userNewUserRegistered") + user.getName());
    return null;
  }

  public DataTable callFchangePassword(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    String username = caller.getUsername();
    // For a caller without a username the call does nothing and returns no error.
    if (username == null) {
      return null;
    }

    String oldPass = parameters.rec().getString(FIF_CHANGE_PASSWORD_OLD_PASSWORD);
    String newPass = parameters.rec().getString(FIF_CHANGE_PASSWORD_NEW_PASSWORD);
    String rePass = parameters.rec().getString(FIF_CHANGE_PASSWORD_REPEAT_PASSWORD);

    UserContext userContext = UserManager.getUserContext(username);
    User user = userContext != null ? userContext.getUser() : null;
    // An unknown user and a wrong old password give the same error message.
    if (user == null || !oldPass.equals(user.getPassword())) {
      throw new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
    }

    // The new password is compared with the repeated one only after the old password has been
    // accepted.
    if (!newPass.equals(rePass)) {
      throw new ContextException(Lsres.get().getString("userPasswordsAreNotEqual"));
    }

    Logger.getLogger("ag.users").info("Changing password for user '" + username + "'");

    // The new password is stored through the "password" field of the user's childInfo variable,
    // written with the context manager's caller.
    userContext.setVariableField("childInfo", "password", newPass, getContextManager().getCallerController());

    return null;
  }

  public DataTable callFlogin(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    String username = parameters.rec().getString("username");
    String password = parameters.rec().getString("password");

    Logger.getLogger("ag.users").debug("Validating login info for user '" + username + "'");

    UserContext userContext = UserManager.getUserContext(username);
    User user = userContext != null ? userContext.getUser() : null;

    // An unknown username throws without firing an event, while a wrong password below fires one
    // first.
    if (user == null) {
      throw new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
    }

    if (!user.getPassword().equals(password)) {
      EventHelper.fireInfoEvent("administration", 2, MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userInvalidUsernameAndOrPwd"));
      throw new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
    }

    DataRecord accountSettings = userContext.getVariable("settings", getContextManager().getCallerController()).rec();
    boolean accountEnabled = accountSettings.getBoolean("enabled");
    Date activationTime = accountSettings.getDate("activationTime");
    Date expirationTime = accountSettings.getDate("expirationTime");

    // The checks run in a fixed order: password, enabled flag, activation time, expiration time;
    // each failure fires an administration event before it throws.
    if (!accountEnabled) {
      EventHelper.fireInfoEvent("administration", 2, MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userAccountDisabled"));
      throw new ContextException(Lsres.get().getString("userAccountDisabled"));
    }

    Date currentTime = new Date();
    // Example: an activation time one hour ahead rejects the login, while a null activation time
    // never does.
    if (activationTime != null && activationTime.getTime() > currentTime.getTime()) {
      EventHelper.fireInfoEvent("administration", 2, MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userAccountNotActivated"));
      throw new ContextException(Lsres.get().getString("userAccountNotActivated"));
    }

    // Example: an expiration time one second in the past rejects the login, while a null
    // expiration time never does.
    if (expirationTime != null && expirationTime.getTime() < currentTime.getTime()) {
      EventHelper.fireInfoEvent("administration", 2, MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userAccountExpired"));
      throw new ContextException(Lsres.get().getString("userAccountExpired"));
    }

    // The caller is logged in only after every check has passed, with the permissions held by the
    // user context.
    caller.login(user.getName(), userContext.getUserPermissions());

    Context uc = LinkServer.getContextManager().get("users", getContextManager().getCallerController());
    if (uc == null) {
      throw new IllegalStateException("Users context not available");
    }

    // The login time is recorded, and the events are fired, only after the login itself has
    // succeeded.
    userContext.setVariableField("status", "logintime", new Date(), getContextManager().getCallerController());

    EventHelper.fireInfoEvent(userContext, 2, Cres.get().getString("login") + " (" + caller.getType() + ", " + caller.getAddress() + ")");
    // The users context's "login" event receives name, caller type, address and permissions, in
    // that order.
    uc.fireEvent("login",
            new Object[]{user.getName(),
              caller.getType(),
              caller.getAddress(),
              userContext.getUserPermissions().toString()});

    // Logging in as "admin" with the password "admin" succeeds but raises an extra administration
    // event.
    if (username.equals("admin") && password.equals("admin")) {
      EventHelper.fireInfoEvent("administration", 3, Lsres.get().getString("userAdminUsingDefaultPwd"));
    }

    Logger.getLogger("ag.users").info("Login successful for user '" + username + "' (controller: " + caller + ")");

    return null;
  }

  public DataTable callFlogout(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // Events fire only for callers with a username; either the users context or the user context
    // may be missing, and its event is then skipped.
    if (caller.getUsername() != null) {
      Logger.getLogger("ag.users").info("Logout successful for user '" + caller.getUsername() + "' (controller: " + caller + ")");
      Context usersContext = LinkServer.getContextManager().get("users", caller);
      if (usersContext != null) {
        usersContext.fireEvent("logout", new Object[]{caller.getUsername()});
      }

      Context userContext = LinkServer.getContextManager().get(ContextUtils.userContextName(caller.getUsername()), caller);
      if (userContext != null) {
        EventHelper.fireInfoEvent(userContext, 2, Cres.get().getString("logout") + " (" + caller.getType() + ", " + caller.getAddress() + ")");
      }
    }

    // Runs for every caller, named or not.
    caller.logout();

    return null;
  }

  public DataTable callFrestart(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // Restart is refused unless the server runs in service mode.
    if (!LinkServer.getRuntimeConfig().isServiceMode()) {
      throw new ContextException(Lsres.get().getString("conRestartUnavailable"));
    }

    LinkServer.restart();

    return null;
  }

  public DataTable callFstop(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    LinkServer.stop();

    return null;
  }

  public DataTable callFexecuteQuery(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    try {
      // Any failure is rethrown as a ContextException that keeps the original message.
      return SQLFacade.executeSQLSelect(parameters.rec().getString(FIF_EXECUTE_QUERY_QUERY), caller);
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }

  public DataTable callFadsorbQueryResults(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // Returns no data; any result is only the effect of absorbData.
    SQLFacade.absorbData(parameters, caller);
    return null;
  }
  
  public DataTable callFexecuteNativeQuery(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {

    try {
      String query = parameters.rec().getString(FIF_EXECUTE_NATIVE_QUERY_QUERY);
      boolean update = parameters.rec().getBoolean(FIF_EXECUTE_NATIVE_QUERY_UPDATE);

      if (update) {
        // Example: an update touching 3 rows returns a one-record table whose "rows" field holds
        // 3.
        int rows = DatabaseHelper.executeNativeUpdateQuery(LinkServer.getDaoFactory().getConnectionProvider(), query);
        return new DataRecord(new TableFormat(1, 1, "<rows><I><D=" + Lsres.get().getString("sqlAffectedRows") + ">"), new Object[]{rows}).wrap();
      } else {
        // A select returns the query's own table, with the columns the query defines.
        return DatabaseHelper.executeNativeSelectQuery(LinkServer.getDaoFactory().getConnectionProvider(), query);
      }
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
}
