/*
 * Hooks network management features into the server at several lifecycle points. initialize
 * registers the SNMP device controller classes and topology providers by type name.
 * install(ContextManager) builds the shared resources, such as tables, filters, alerts, reports,
 * widgets, dashboards and the per-technology monitoring resources. install(ServerContext) runs for
 * a given context and adds only what suits its kind: the netmanagement child under the root,
 * extras on IP or SNMP device contexts, and single-device discovery on the devices container.
 * globalStart links syslog and SNMP trap events to automatic discovery through a one-row enable
 * flag and a listener on the administration context.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.plugin.context.favourites.Favourite;
import com.renretec.linkserver.plugin.context.favourites.FavouriteManager;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netmanagement.discovery.DiscoverSingleDevice;
import com.renretec.linkserver.plugin.context.netmanagement.discovery.ReDiscoverServicesActionDefinition;
import com.renretec.linkserver.plugin.context.netmanagement.printers.PrinterMonitoring;
import com.renretec.linkserver.plugin.context.netmanagement.processes.ProcessListGetter;
import com.renretec.linkserver.plugin.context.netmanagement.processes.ProcessLister;
import com.renretec.linkserver.plugin.context.netmanagement.services.ServicesStatusFunction;
import com.renretec.linkserver.plugin.context.netmanagement.statistics.UsageCalculatorModelBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.syslog.AutomaticDiscoverer;
import com.renretec.linkserver.plugin.context.netmanagement.tools.SetupMonitoringProfileAction;
import com.renretec.linkserver.plugin.context.netmanagement.topology.GenericNetworkTopologyProvider;
import com.renretec.linkserver.plugin.context.netmanagement.topology.Level2TopologyProvider;
import com.renretec.linkserver.plugin.context.netmanagement.topology.Level3TopologyProvider;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VMware;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VmWareMonitoring;
import com.renretec.linkserver.plugin.context.netmanagement.wireless.WirelessMonitoring;
import com.renretec.linkserver.plugin.device.snmp.controllers.PrinterController;
import com.renretec.linkserver.plugin.device.snmp.controllers.RouterController;
import com.renretec.linkserver.plugin.device.snmp.controllers.ServerController;
import com.renretec.linkserver.plugin.device.snmp.controllers.SwitchController;
import com.renretec.linkserver.plugin.device.snmp.controllers.WorkstationController;
import com.renretec.linkserver.topology.TopologyProviderManager;

import org.apache.log4j.Logger;

/**
 * Plugin to include code related to network management solutions
 */
public class NetworkManagementContextPlugin extends AbstractContextPlugin implements ContextPlugin {
  /**
   * Logger category that setupAutomaticDiscovery uses for its warning when a target plugin context
   * is missing.
   */
  public static final String LOG = "ag.netmanagement";

  /**
   * These groups read Lres at class load, so Lres must initialize without error before this plugin
   * class can load.
   */
  static final Group GROUP_DEVICE_AVAILABILITY = new Group("availability", Lres.get().getString("deviceAvailability"), true);
  static final Group GROUP_PROCESSES_SERVICES = new Group("processes", Lres.get().getString("processesServices"), true);
  static final Group GROUP_MEMORY_USAGE = new Group("memory", Lres.get().getString("memoryUsage"), true);
  static final Group GROUP_DISK_SPACE_UTILIZATION = new Group("space", Lres.get().getString("diskSpaceUtilization"), true);
  static final Group GROUP_TRAFFIC_AND_BANDWIDTH = new Group("traffic", Lres.get().getString("trafficAndBandwidth"), true);
  /**
   * These six groups pass true as the third Group argument, while NETWORK_MANAGEMENT_GROUP below
   * passes false.
   */
  static final Group GROUP_CPU_UTILIZATION = new Group("cpu", Lres.get().getString("cpuUtilization"), true);

  /**
   * A plain string, not a Group, with the same value as DASHBOARD_TOP10, so the two names cannot
   * be told apart by value.
   */
  static final String GROUP_TOP10 = "top10";

  /**
   * The group holding the resources the plugin creates for network management.
   */
  public static final Group NETWORK_MANAGEMENT_GROUP = new Group("networkManagement", Lres.get().getString("networkManagementGroup"), false);

  /**
   * Dashboard names that the resource helpers refer to.
   */
  public static final String DASHBOARD_NETWORK_OVERVIEW = "networkOverview";
  public static final String DASHBOARD_TOP10 = "top10";
  public static final String DASHBOARD_NETWORK_DEVICE = "networkDevice";

  /**
   * SERVICES_FAVOURITE_NAME is the resource name passed to the builder in addServicesStatus; the
   * other two serve the same role for other favourites.
   */
  static final String DISCOVERY_FAVOURITE_NAME = "discovery";
  static final String MAP_FAVOURITE_NAME = "map";
  static final String SERVICES_FAVOURITE_NAME = "services";

  /**
   * Both column pairs use the same values, "type" and "description", so code reading either table
   * by field name can treat the interface types and device types tables alike.
   */
  static final String FIELD_INTERFACE_TYPES_TYPE = "type";
  static final String FIELD_INTERFACE_TYPES_DESCRIPTION = "description";

  static final String FIELD_DEVICE_TYPES_TYPE = "type";
  static final String FIELD_DEVICE_TYPES_DESCRIPTION = "description";

  /**
   * 50 and 1000 are thresholds for packet loss and response time alerts; units follow the alert
   * definitions that use them.
   */
  public static final int HIGH_PACKET_LOSS_THRESHOLD = 50;
  public static final int HIGH_RESPONSE_TIME_THRESHOLD = 1000;

  /**
   * Alert names that go with the two thresholds above.
   */
  public static final String ALERT_HIGH_RESPONSE_TIME = "highResponseTime";
  public static final String ALERT_HIGH_PACKET_LOSS_RATE = "highPacketLossRate";

  /**
   * Resource names only; any threshold or row count suggested by a suffix such as Over50 or Top10
   * is set where the resource is built, not here.
   */
  public static final String CPU_LOAD = "cpuLoad";
  public static final String CPU_OVER_50 = "cpuOver50";
  public static final String CPU_OVER_90 = "cpuOver90";
  public static final String CPU_TOP_10 = "cpuTop10";
  public static final String CPU_TOP_50 = "cpuTop50";
  public static final String INTERFACES = "interfaces";
  public static final String DOWN_INTERFACES = "downInterfaces";
  public static final String INTERFACE_TRAFFIC = "interfaceTraffic";
  public static final String TRAFFIC_TOP_10 = "trafficTop10";
  public static final String TRAFFIC_TOP_50 = "trafficTop50";
  public static final String BANDWIDTH_OVER_50 = "bandwidthOver50";
  public static final String BANDWIDTH_OVER_90 = "bandwidthOver90";
  public static final String BANDWIDTH_TOP_10 = "bandwidthTop10";
  public static final String BANDWIDTH_TOP_50 = "bandwidthTop50";
  public static final String INTERFACE_ERRORS_TOP_10 = "interfaceErrorsTop10";
  public static final String INTERFACE_ERRORS_TOP_50 = "interfaceErrorsTop50";
  public static final String INTERFACE_DISCARDS_TOP_10 = "interfaceDiscardsTop10";
  public static final String INTERFACE_DISCARDS_TOP_50 = "interfaceDiscardsTop50";
  public static final String INTERFACE_BANDWIDTH = "interfaceBandwidth";
  public static final String INTERFACES_BY_TYPE = "interfacesByType";
  public static final String VOLUMES = "volumes";
  public static final String VOLUMES_OVER_75 = "volumesOver75";
  public static final String VOLUMES_OVER_90 = "volumesOver90";
  public static final String VOLUMES_UTILIZATION_TOP_10 = "volumesUtilizationTop10";
  public static final String VOLUMES_UTILIZATION_TOP_50 = "volumesUtilizationTop50";
  public static final String VOLUMES_FREE_SPACE_TOP_10 = "volumesFreeSpaceTop10";
  public static final String VOLUMES_FREE_SPACE_TOP_50 = "volumesFreeSpaceTop50";
  public static final String MEMORY_USAGE = "memoryUsage";
  public static final String MEMORY_OVER_75 = "memoryOver75";
  public static final String MEMORY_OVER_90 = "memoryOver90";
  public static final String MEMORY_USAGE_TOP_10 = "memoryUsageTop10";
  public static final String MEMORY_USAGE_TOP_50 = "memoryUsageTop50";
  public static final String PING_TIME = "pingTime";
  public static final String PING_TIME_OVER_100 = "pingTimeOver100";
  public static final String PING_TIME_OVER_500 = "pingTimeOver500";
  public static final String PING_TIME_TOP_10 = "pingTimeTop10";
  public static final String PING_TIME_TOP_50 = "pingTimeTop50";
  public static final String PING_PACKET_LOSS = "pingPacketLoss";
  public static final String PING_PACKET_LOSS_OVER_10 = "pingPacketLossOver10";
  public static final String PING_PACKET_LOSS_OVER_50 = "pingPacketLossOver50";
  public static final String PING_AVAILABILITY_NOT_100 = "pingAvailabilityNot100";
  public static final String PING_PACKET_LOSS_TOP_10 = "pingPacketLossTop10";
  public static final String PING_PACKET_LOSS_TOP_50 = "pingPacketLossTop50";
  public static final String DEVICE_AVAILABILITY = "deviceAvailability";
  /**
   * These values put the count before the metric, so "processTop10Cpu" stands for
   * PROCESS_CPU_TOP_10; do not derive these strings from the constant names.
   */
  public static final String PROCESS_CPU_TOP_10 = "processTop10Cpu";
  public static final String PROCESS_CPU_TOP_50 = "processTop50Cpu";
  public static final String PROCESS_MEMORY_TOP_10 = "processTop10Memory";
  public static final String PROCESS_MEMORY_TOP_50 = "processTop50Memory";
  public static final String PROCESS_MEMORY_RELATIVE_TOP_10 = "processTop10MemoryRelative";
  public static final String PROCESS_MEMORY_RELATIVE_TOP_50 = "processTop50MemoryRelative";

  /**
   * Names for the device summary resources.
   */
  public static final String SNMP_DEVICES_BY_TYPE = "snmpDevicesByType";
  public static final String SNMP_DEVICE_SUMMARY = "snmpDeviceSummary";
  public static final String CURRENT_PROBLEMS = "currentProblems";

  /**
   * File and table names; the two table names go with the field name constants above.
   */
  public static final String HOST_INFO_TEMPLATE_NAME = "hostInfo.xml";
  public static final String INTERFACE_TYPES_TABLE_NAME = "interfaceTypes";
  public static final String DEVICE_TYPES_TABLE_NAME = "deviceTypes";

  /**
   * Event filter names.
   */
  public static final String SNMP_TRAPS_FILTER_NAME = "snmpTraps";
  public static final String SERVICE_OUTAGES_FILTER_NAME = "serviceOutages";

  /**
   * The quick start file and the two widget names.
   */
  public static final String NETWORK_MANAGER_QUICK_START_FILE_NAME = "quickStart.xml";
  public static final String WIDGET_QUICK_START = "networkManagerQuickStart";
  public static final String WIDGET_HOST_INFO = "hostInfo";

  /**
   * Id of the profile setup action that installToDeviceContextIfSuitable adds to each IP or SNMP
   * device context.
   */
  private static final String ACTION_SETUP_PROFILE = "setupNetworkMonitoringProfile";

  /**
   * Name of the read-only process list variable added to each IP or SNMP device context.
   */
  public static final String V_PROCESS_LIST = "processList";

  /**
   * The function and the action share the string "servicesStatus"; in addServicesStatus the action
   * uses F_SERVICES_STATUS both as its own name and as the function it calls.
   */
  public static final String F_SERVICES_STATUS = "servicesStatus";
  public static final String A_SERVICES_STATUS = "servicesStatus";

  /**
   * Names for the device information resource and the WMI event filter.
   */
  public static final String DEVICE_INFORMATION = "deviceInfo";

  public static final String WMI_EVENTS_FILTER_NAME = "wmiEvents";

  /**
   * Registers three things in order: the function on the given context, then an action on the root
   * context that calls it, then a repository resource that creates a per-user favourite. A
   * ContextException from adding the function stops the later steps.
   */
  public static void addServicesStatus(Context netmanagementContext) throws ContextException {
    // Takes no input and needs manager permissions; ServicesStatusFunction supplies the result.
    FunctionDefinition fd = new FunctionDefinition(F_SERVICES_STATUS, TableFormat.EMPTY_FORMAT, null, Lres.get().getString("servicesStatus"));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    fd.setImplementation(new ServicesStatusFunction());
    netmanagementContext.addFunctionDefinition(fd);

    // The root comes from the global Server manager, not from the tree of the context that was
    // passed in.
    ServerContextManager cm = Server.getContextManager();
    ServerContext rootContext = cm.getRoot();

    // The action lives on the root context but calls the function on the netmanagement context, so
    // it is reachable from the top of the tree.
    CallFunctionAction action = new CallFunctionAction(F_SERVICES_STATUS, Lres.get().getString("servicesStatus"), netmanagementContext, F_SERVICES_STATUS);
    // The action is listed under a localized group name on the root context.
    action.setGroup(Lres.get().getString("networkManagementActionsGroup"));
    // The result is shown in a dockable frame rather than discarded.
    action.setShowResult(true);
    action.setShowResultInDockableFrame(true);
    // Uses the same manager permissions as the function, so users who can see the action can also
    // run what it calls.
    action.setPermissions(ServerPermissionChecker.getManagerPermissions());
    rootContext.addActionDefinition(action);

    // Built from "%" instead of one user's name, so the pattern covers favourites contexts in
    // general and build below receives each matching user.
    String pattern = ContextUtils.favouritesContextName("%");

    // Per-user favourite pointing at the services status action; the empty string is passed as the
    // third Favourite argument.
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, SERVICES_FAVOURITE_NAME, Lsres.get().getString("favFavourite"), Cres.get().getString("rcNM"), Lres.get().getString("servicesStatus"), true) {
      // Runs with the user's name and creates that user's favourite through the FavouriteManager
      // singleton; F_SERVICES_STATUS as the last argument links the favourite to the action.
      @Override
      public void build(String username) throws ContextException {
        FavouriteManager favouriteManager = FavouriteManager.get();
        Favourite fav = new Favourite(getName(), getDescription(), "", F_SERVICES_STATUS);
        favouriteManager.create(username, fav);
      }
    });
  }

  /**
   * The localized extension description goes to the superclass.
   */
  public NetworkManagementContextPlugin() {
    super(Lres.get().getString("netMgmtExtensions"));

  }

  /**
   * Syslog is set up before SNMP traps, and neither call is guarded, so a runtime exception in the
   * first skips the second. A missing target plugin context only logs a warning and returns.
   */
  @Override
  public void globalStart() throws PluginException {
    setupSyslogAutomaticDiscovery();
    setupSnmpTrapAutomaticDiscovery();
  }

  @Override
  public void initialize() throws PluginException {
    // The superclass setup runs before this plugin registers anything.
    super.initialize();

    // Maps device controller type names to SNMP controller classes; the names must match those
    // used elsewhere to select a controller.
    Server.getDeviceManager().registerController("router", RouterController.class);
    Server.getDeviceManager().registerController("switch", SwitchController.class);
    Server.getDeviceManager().registerController("printer", PrinterController.class);
    Server.getDeviceManager().registerController("workstation", WorkstationController.class);
    Server.getDeviceManager().registerController("server", ServerController.class);

    // Provider keys "network", "l2" and "l3" are the names under which topology providers are
    // looked up.
    TopologyProviderManager.registerProvider("network", GenericNetworkTopologyProvider.class);
    TopologyProviderManager.registerProvider("l2", Level2TopologyProvider.class);
    TopologyProviderManager.registerProvider("l3", Level3TopologyProvider.class);
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
    // Resources are created in this order, common tables first, possibly because later resources
    // refer to them. Any failure aborts the remaining steps and is rethrown as ContextException.
    try {
      NetResourceHelper.createCommonTables();
      NetResourceHelper.createEventFilters();
      NetResourceHelper.createAlerts();
      NetResourceHelper.createQueriesAndReports();
      NetResourceHelper.createWidgets();
      NetResourceHelper.createCharts();
      NetResourceHelper.createScripts();
      NetResourceHelper.createFavourites();
      NetResourceHelper.createDashboards();
      NetResourceHelper.createDeviceTypeGroups();
      NetResourceHelper.createAutorunActions();

      // Per-technology monitoring resources come after the generic ones and follow the same
      // catch-all wrapping.
      VmWareMonitoring.createResources();
      PrinterMonitoring.createResources();
      ApacheMonitoring.createResources();
      WirelessMonitoring.createResources();
      UsageCalculatorModelBuilder.install();
    } catch (Exception ex) {
      throw new ContextException(ex);
    }
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException {
    installToRootContextIfSuitable(context);
    installToDeviceContextIfSuitable(context);

    // Single-device discovery is offered only on the devices container context, not on individual
    // devices.
    if (context instanceof DevicesContext) {
      context.addFunctionDefinition(DiscoverSingleDevice.createFunctionDefinition());
      context.addActionDefinition(DiscoverSingleDevice.createActionDefinition(context));
    }

    // Called for every context; createActionIfNeeded decides whether this context gets the action.
    ReDiscoverServicesActionDefinition.createActionIfNeeded(context);
  }

  /**
   * Adds device extras only when the context is a DefaultDeviceContext whose driver is present and
   * whose driver id exactly equals the IP or SNMP device plugin id.
   */
  private void installToDeviceContextIfSuitable(ServerContext context) throws ContextException {
    if (!(context instanceof DefaultDeviceContext)) {
      return;
    }

    DefaultDeviceContext deviceContext = (DefaultDeviceContext) context;

    // Devices without a driver are skipped, and only IP and SNMP driven devices get the process
    // list, VMware, printer and profile extras.
    if (deviceContext.getDriver() == null) {
      return;
    }

    // The driver id is a plugin id string, compared with equals, so case or spelling differences
    // exclude a device.
    String driverType = deviceContext.getDriver().getId();

    // For example, a device whose driver id is "com.renretec.linkserver.plugin.device.snmp" goes
    // on, while any other id returns here with nothing added.
    if (!(driverType.equals("com.renretec.linkserver.plugin.device.ip") || driverType.equals("com.renretec.linkserver.plugin.device.snmp"))) {
      return;
    }

    // Read-only process list variable in the "status" group, filled on demand by
    // ProcessListGetter.
    VariableDefinition vd = new VariableDefinition(V_PROCESS_LIST, ProcessLister.VFT_PROCESS_LIST, true, false, Lres.get().getString("processList"), "status");
    // The variable holds no stored value; each read goes through ProcessListGetter.
    vd.setGetter(new ProcessListGetter());
    deviceContext.addVariableDefinition(vd);

    // VMware variables and listeners and the printer setup are applied to every IP or SNMP device;
    // the printer step runs as the current caller controller.
    VMware.createVariablesAndListeners(deviceContext);
    PrinterMonitoring.configureOrSubscribe(deviceContext, Server.getCallerController());

    // The action is defined by the class it runs, SetupMonitoringProfileAction, rather than by a
    // prebuilt instance.
    ServerActionDefinition ad = new ServerActionDefinition(ACTION_SETUP_PROFILE, Lres.get().getString("setupMonitoringProfile"), SetupMonitoringProfileAction.class);
    ad.setIcon("nm_monitoring_profile");
    // Index 100 fixes the action's position among the device's actions.
    ad.setIndex(100);
    deviceContext.addActionDefinition(ad);
  }

  /**
   * Adds the netmanagement child only when the context path is the empty string.
   */
  private void installToRootContextIfSuitable(ServerContext context) {
    // The root context is the only one with an empty path, so the netmanagement child is added
    // exactly once under it.
    if (!"".equals(context.getPath())) {
      return;
    }

    // A fresh NetManagementContext is created for each root context given to install.
    context.addChild(new NetManagementContext());
  }

  /**
   * Adds a one-row boolean "enabled" variable to the target plugin's global config context and
   * attaches the discovery listener to the administration context.
   */
  private void setupAutomaticDiscovery(String pluginId, String variableName, String variableDescriptionString, String enabledFieldName, String enabledFieldDescriptionString, String listenerNameString, ContextEventListener aListener) {
    // The target context name is derived from the plugin id, for example the SNMP device plugin id
    // for trap discovery.
    String pluginContextName = ContextUtils.pluginGlobalConfigContextName(pluginId);

    // The lookup runs as the current caller controller; a null result means no matching context
    // was returned.
    ServerContext context = Server.getContextManager().get(pluginContextName, Server.getCallerController());

    // If the target plugin is not installed, discovery setup is skipped with a warning and no
    // listener is registered.
    if (context == null) {
      Logger.getLogger(LOG).warn("Unable to find plugin " + pluginId + " by name " + pluginContextName);

      return;
    }

    // TableFormat(1, 1, ...) fixes the table at exactly one row; the flag defaults to false, so
    // discovery stays off until enabled.
    VariableDefinition vd = new VariableDefinition(variableName, new TableFormat(1, 1, FieldFormat.create(enabledFieldName, 'B', enabledFieldDescriptionString, false)), true, true, variableDescriptionString, "default");
    context.addVariableDefinition(vd);

    // The plugin context gets only the enable variable, while the listener goes on the
    // administration context, where the trap and syslog events are expected to arrive.
    String cn = "administration";
    // Assumes the administration context always exists; a null result here would throw
    // NullPointerException.
    context = Server.getContextManager().get(cn, Server.getCallerController());

    // The listener name ("trap" or "syslog") selects which events aListener receives;
    // AutomaticDiscoverer gets the plugin id, variable and field names so it can read the enable
    // flag set up above.
    context.addEventListener(listenerNameString, aListener);
  }

  /**
   * Sets up trap discovery on the SNMP device plugin's global config under variable
   * "automaticDiscovery" with field "enable".
   */
  private void setupSnmpTrapAutomaticDiscovery() {
    String pluginId = "com.renretec.linkserver.plugin.device.snmp";
    String variableName = "automaticDiscovery";
    String enabledFieldName = "enable";

    // SNMP traps identify the device by "agentAddress" with no secondary field.
    setupAutomaticDiscovery(pluginId, variableName, Lres.get().getString("snmpAutomaticDiscoveryVariableDescription"), enabledFieldName, Lres.get().getString("enableSnmpAutomaticDiscovery"), "trap", new AutomaticDiscoverer(pluginId, variableName, enabledFieldName, "agentAddress", null));
  }

  /**
   * Same variable and field names as trap discovery, but on the syslog plugin's config context
   * with listener name "syslog".
   */
  private void setupSyslogAutomaticDiscovery() {
    String pluginId = "com.renretec.linkserver.plugin.context.syslog";
    String variableName = "automaticDiscovery";
    String enabledFieldName = "enable";

    // Syslog messages use "host" plus the "source" field to identify the sending device.
    setupAutomaticDiscovery(pluginId, variableName, Lres.get().getString("syslogAutomaticDiscoveryVariableDescription"), enabledFieldName, Lres.get().getString("enableSyslogAutomaticDiscovery"), "syslog", new AutomaticDiscoverer(pluginId, variableName, enabledFieldName, "host", "source"));
  }

}
