/*
 * Builds the server's root context. It declares status and statistics variables, login,
 * registration, session and query functions, lifecycle events and the root menu actions, and it
 * creates the top-level children. The getV… and callF… methods match, by suffix, the variable and
 * function names declared in setupMyself, and most of them read live state through the static
 * Server accessors. Plugins get globalInit while children are set up, are started in start unless
 * safe mode is on, and are stopped and deinitialised in stop before the base class stops. Each
 * caller's visible children depend on admin rights, the number of users and that user's resource
 * availability.
 */
package com.renretec.linkserver.context;

import com.sun.management.OperatingSystemMXBean;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextVisitor;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.AuthPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.CommonServerFormats;
import com.renretec.aggregate.common.server.ConfigContextConstants;
import com.renretec.aggregate.common.server.RootContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.ThreadUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.BrowseAction;
import com.renretec.linkserver.action.common.ChainedEditPropertiesAction;
import com.renretec.linkserver.action.common.CompareAction;
import com.renretec.linkserver.action.common.CreateResourcesAction;
import com.renretec.linkserver.action.common.DeleteResourcesAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.client.ClientController;
import com.renretec.linkserver.cluster.ClusterController;
import com.renretec.linkserver.config.ConfigContext;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.PluginGroupVariableRegistry;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.event.EventsContext;
import com.renretec.linkserver.module.ModulesManager;
import com.renretec.linkserver.module.action.ConnectToStoreAction;
import com.renretec.linkserver.module.action.DeleteModulesAction;
import com.renretec.linkserver.plugin.PluginsGlobalConfigContext;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.security.License;
import com.renretec.linkserver.security.LicenseManager;
import com.renretec.linkserver.security.PermissionsContext;
import com.renretec.linkserver.security.PluginGroup;
import com.renretec.linkserver.security.SecurityDirector;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;
import com.renretec.linkserver.user.UserUtils;
import com.renretec.linkserver.user.UsersContext;
import com.renretec.linkserver.util.ServerUtils;
import com.renretec.linkserver.util.ThreadPoolDescriptor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.java.plugin.registry.Extension;
import org.java.plugin.registry.PluginDescriptor;

public class RootContext extends BaseServerContext implements RootContextConstants
{
	/**
	 * One-row layout for database counters; getVdatabase returns the DAO factory's statistics
	 * table rather than filling this format itself.
	 */
	public static final TableFormat VFT_DATABASE = new TableFormat(1, 1);
	static
	{
		VFT_DATABASE.addField("<queries><L><D=" + Lsres.get().getString("dbQueries") + ">");
		VFT_DATABASE.addField("<transactions><L><D=" + Lsres.get().getString("dbTransactions") + ">");
		VFT_DATABASE.addField("<loaded><L><D=" + Lsres.get().getString("dbLoaded") + ">");
		VFT_DATABASE.addField("<updated><L><D=" + Lsres.get().getString("dbUpdated") + ">");
		VFT_DATABASE.addField("<inserted><L><D=" + Lsres.get().getString("dbInserted") + ">");
		VFT_DATABASE.addField("<deleted><L><D=" + Lsres.get().getString("dbDeleted") + ">");
		VFT_DATABASE.addField("<maxQueryTime><L><D=" + Lsres.get().getString("dbMaxQueryTime") + ">" +
				"<E=period>");
	}
	
	/**
	 * One-row layout for connection pool counts, returned as-is by getVdatabaseConnection from the
	 * DAO factory.
	 */
	public static final TableFormat VFT_DATABASE_CONNECTION = new TableFormat(1, 1);
	static
	{
		VFT_DATABASE_CONNECTION.addField("<connections><I><D=" + Lsres.get().getString("dbConnections") + ">");
		VFT_DATABASE_CONNECTION.addField("<idleConnections><I><D=" + Lsres.get().getString("dbIdleConnections") + ">");
		VFT_DATABASE_CONNECTION.addField("<busyConnections><I><D=" + Lsres.get().getString("dbBusyConnections") + ">");
		VFT_DATABASE_CONNECTION.addField("<unclosedConnections><I><D=" + Lsres.get().getString("dbUnclosedConnections") + ">");
		
	}
	
	/**
	 * One row per cluster node, supplied by the cluster DAO's getStatus through
	 * getVdatabaseCluster.
	 */
	public static final TableFormat VFT_DATABASE_CLUSTER = new TableFormat();
	static
	{
		VFT_DATABASE_CLUSTER.addField("<node><S><D=" + Cres.get().getString("node") + ">");
		VFT_DATABASE_CLUSTER.addField("<alive><B><D=" + Lsres.get().getString("clusterDatabaseAlive") + ">");
		VFT_DATABASE_CLUSTER.addField("<active><B><D=" + Cres.get().getString("active") + ">");
		VFT_DATABASE_CLUSTER.addField("<synchronizationDuration><L><F=N><D=" + Lsres.get().getString("clusterDatabaseSyncDucation") + ">" +
				"<E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">");
	}
	
	/**
	 * One row per table with its load, update, insert and delete counters, returned by getVtables
	 * from the DAO factory.
	 */
	public static final TableFormat VFT_TABLES = new TableFormat();
	static
	{
		VFT_TABLES.addField("<table><S><D=" + Cres.get().getString("table") + ">");
		VFT_TABLES.addField("<loaded><L><D=" + Lsres.get().getString("dbLoaded") + ">");
		VFT_TABLES.addField("<updated><L><D=" + Lsres.get().getString("dbUpdated") + ">");
		VFT_TABLES.addField("<inserted><L><D=" + Lsres.get().getString("dbInserted") + ">");
		VFT_TABLES.addField("<deleted><L><D=" + Lsres.get().getString("dbDeleted") + ">");
	}
	
	/**
	 * Three text columns per plugin group, filled by pluginGroupsTable and, with a fourth column
	 * added, by extendedPluginGroupsTable.
	 */
	public static final TableFormat VFT_LICENSE_PLUGIN_GROUPS = new TableFormat();
	static
	{
		VFT_LICENSE_PLUGIN_GROUPS.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");
		VFT_LICENSE_PLUGIN_GROUPS.addField("<plugins><S><F=N><D=" + Lsres.get().getString("plugins") + ">" + "<E=text>");
		VFT_LICENSE_PLUGIN_GROUPS.addField("<properties><S><F=N><D=" + Cres.get().getString("properties") + ">"
				+ "<E=text>");
	}
	
	/**
	 * This is a clone, so adding currentValues below leaves the three-column base format unchanged
	 * for pluginGroupsTable and for VFT_LICENSE's default value.
	 */
	private static final TableFormat VFT_EXTENDED_LICENSE_PLUGIN_GROUPS = VFT_LICENSE_PLUGIN_GROUPS.clone();
	static
	{
		VFT_EXTENDED_LICENSE_PLUGIN_GROUPS.addField("<currentValues><S><F=N><D=" + Lsres.get().getString("currentValues") + ">"
				+ "<E=text>");
	}
	
	/**
	 * Builds one row per plugin group of the license, walking the group map by key; the plugin
	 * list and the properties are printed as single strings.
	 */
	public static DataTable pluginGroupsTable(License license)
	{
		DataTable tblPluginGroups = new SimpleDataTable(VFT_LICENSE_PLUGIN_GROUPS);
		for (String pluginId : license.getPluginGroups().keySet())
		{
			DataRecord rec = tblPluginGroups.addRecord();
			PluginGroup pluginGroup = license.getPluginGroups().get(pluginId);
			rec.addString(pluginGroup.getDescription());
			// When a group has no plugin list, both the plugins and the properties columns are set
			// to null.
			rec.addString(pluginGroup.getPlugins() == null ? null : StringUtils.print(pluginGroup.getPlugins()));
			rec.addString(pluginGroup.getPlugins() == null ? null : StringUtils.print(pluginGroup.getProperties()));
		}
		return tblPluginGroups;
	}
	
	/**
	 * Single-row license layout; getVlicense fills it positionally, so its add calls must follow
	 * this field order exactly.
	 */
	public static final TableFormat VFT_LICENSE = new TableFormat(1, 1);
	static
	{
		VFT_LICENSE.addField("<issueDate><D><F=N><D=" + Lsres.get().getString("licIssueDate") + ">");
		VFT_LICENSE.addField("<holder><S><D=" + Lsres.get().getString("licLicenseHolder") + ">");
		VFT_LICENSE.addField("<version><S><D=" + Lsres.get().getString("licVersionRange") + ">");
		VFT_LICENSE.addField("<trialPeriod><I><F=N><D=" + Lsres.get().getString("licTrialPeriod") + ">");
		VFT_LICENSE.addField("<trialRemaining><I><F=N><D=" + Lsres.get().getString("licTrialRemaining") + ">");
		VFT_LICENSE.addField("<maxDevices><I><D=" + Lsres.get().getString("licMaxDevices") + ">");
		VFT_LICENSE.addField("<curDevices><I><D=" + Lsres.get().getString("licCurDevices") + ">");
        VFT_LICENSE.addField("<activationKey><S><D=" + Lsres.get().getString("guiActivationKey") + ">");
		// The nested plugin groups field defaults to an empty table in the base three-column
		// format.
		VFT_LICENSE.addField(FieldFormat.create("<pluginGroups><T><D=" + Lsres.get().getString("pluginGroups") + ">").setDefault(new SimpleDataTable(VFT_LICENSE_PLUGIN_GROUPS)));
	}
	
	/**
	 * One row per plugin extension: extension ID, extension point ID and the plugin's
	 * documentation text, built in getVplugins.
	 */
	private static final TableFormat VFT_PLUGINS = new TableFormat();
	static
	{
		VFT_PLUGINS.addField(FieldFormat.create("<id><S><D=" + Cres.get().getString("id") + ">"));
		VFT_PLUGINS.addField(FieldFormat.create("<type><S><D=" + Cres.get().getString("type") + "><G=0>"));
		VFT_PLUGINS.addField(FieldFormat.create("<name><S><D=" + Cres.get().getString("name") + "><O=#770000>"));
	}
	
	/**
	 * Cloned so the modules variable owns its own copy of the module format.
	 */
	private static final TableFormat VFT_MODULES = Module.VFT_MODULES.clone();
	
	/**
	 * One row per visited context plus a closing total row; getVsysinfo adds values positionally
	 * in exactly this column order.
	 */
	private static final TableFormat VFT_SYSINFO = new TableFormat();
	static
	{
		VFT_SYSINFO.addField("<context><S><D=" + Cres.get().getString("context") + ">");
		VFT_SYSINFO.addField("<variableCount><I><D=" + Lsres.get().getString("srvVariableCount") + ">");
		VFT_SYSINFO.addField("<functionCount><I><D=" + Lsres.get().getString("srvFunctionCount") + ">");
		VFT_SYSINFO.addField("<eventCount><I><D=" + Lsres.get().getString("srvEventCount") + ">");
		VFT_SYSINFO.addField("<actionCount><I><D=" + Lsres.get().getString("srvActionCount") + ">");
		VFT_SYSINFO.addField("<variablesRead><L><D=" + Lsres.get().getString("srvVariablesRead") + ">");
		VFT_SYSINFO.addField("<variablesWritten><L><D=" + Lsres.get().getString("srvVariablesWritten") + ">");
		VFT_SYSINFO.addField("<functionsCalled><L><D=" + Lsres.get().getString("srvFunctionsCalled") + ">");
		VFT_SYSINFO.addField("<eventsFired><L><D=" + Lsres.get().getString("srvEventsFired") + ">");
		VFT_SYSINFO.addField("<eventHandleOffers><L><D=" + Lsres.get().getString("srvEventOffers") + ">" + "<F=A>");
		VFT_SYSINFO.addField("<eventHandleExecutions><L><D=" + Lsres.get().getString("srvEventExecutions") + ">" + "<F=A>");
		VFT_SYSINFO.addField("<eventListenerCount><L><D=" + Lsres.get().getString("srvEventListenerCount") + ">" + "<F=A>");
		VFT_SYSINFO.addField("<eventQueuesLength><L><D=" + Lsres.get().getString("srvEventQueuesLength") + ">" + "<F=A>");
	}
	
	/**
	 * Single-row layout for the server-wide device counters that getVdeviceStatistics reads from
	 * DefaultDeviceContext.
	 */
	private static final TableFormat VFT_DEVICE_STATISTICS = new TableFormat(1, 1);
	static
	{
		VFT_DEVICE_STATISTICS.addField("<variablesRead><L><D=" + Lsres.get().getString("srvVariablesRead") + ">");
		VFT_DEVICE_STATISTICS.addField("<variablesWritten><L><D=" + Lsres.get().getString("srvVariablesWritten") + ">");
		VFT_DEVICE_STATISTICS.addField("<functionsCalled><L><D=" + Lsres.get().getString("srvFunctionsCalled") + ">");
		VFT_DEVICE_STATISTICS.addField("<eventsFired><L><D=" + Lsres.get().getString("srvEventsFired") + ">");
	}
	
	/**
	 * Property and value pairs, one row per JVM system property, filled by getVenvironment.
	 */
	private static final TableFormat VFT_ENVIRONMENT = new TableFormat();
	static
	{
		VFT_ENVIRONMENT.addField("<property><S><D=" + Cres.get().getString("property") + ">");
		VFT_ENVIRONMENT.addField("<value><S><D=" + Cres.get().getString("value") + ">" +
				"<E=textarea>" + "<O=250>");
	}
	
	/**
	 * One row per logged-in interactive connection; the two event counters are filled only for
	 * client connections.
	 */
	private static final TableFormat VFT_CONNECTIONS = new TableFormat();
	static
	{
		VFT_CONNECTIONS.addField("<user><S><D=" + Cres.get().getString("user") + ">");
		VFT_CONNECTIONS.addField("<login><S><F=N><D=" + Cres.get().getString("login") + ">");
		VFT_CONNECTIONS.addField("<type><S><F=N><D=" + Cres.get().getString("type") + ">");
		VFT_CONNECTIONS.addField("<date><D><F=N><D=" + Lsres.get().getString("srvConnectionTime") + ">");
		VFT_CONNECTIONS.addField("<address><S><F=N><D=" + Lsres.get().getString("srvClientAddress") + ">");
		VFT_CONNECTIONS.addField("<eventsQueued><L><A=0><D=" + Lsres.get().getString("srvEventsQueued") + ">");
		VFT_CONNECTIONS.addField("<eventsDiscarded><L><A=0><D=" + Lsres.get().getString("srvEventsDiscarded") + ">");
	}
	
	/**
	 * One row per live JVM thread, with the stack trace kept as a nested table in the last field.
	 */
	private static final TableFormat VFT_THREADS = new TableFormat();
	static
	{
		VFT_THREADS.addField("<id><L><D=" + Cres.get().getString("id") + ">");
		VFT_THREADS.addField("<name><S><D=" + Cres.get().getString("name") + ">");
		VFT_THREADS.addField("<group><S><F=N><D=" + Cres.get().getString("group") + ">");
		VFT_THREADS.addField("<priority><I><D=" + Cres.get().getString("priority") + ">");
		VFT_THREADS.addField("<state><S><D=" + Cres.get().getString("state") + ">");
		VFT_THREADS.addField("<daemon><B><D=" + Cres.get().getString("daemon") + ">");
		VFT_THREADS.addField("<interrupted><B><D=" + Cres.get().getString("interrupted") + ">");
		VFT_THREADS.addField("<stack><T><D=" + Cres.get().getString("stack") + ">");
	}
	
	/**
	 * Single-row thread counters taken from the platform ThreadMXBean.
	 */
	private static final TableFormat VFT_THREAD_STATISTICS = new TableFormat(1, 1);
	static
	{
		VFT_THREAD_STATISTICS.addField("<live><I><D=" + Lsres.get().getString("srvLive") + ">");
		VFT_THREAD_STATISTICS.addField("<maximumLive><I><D=" + Lsres.get().getString("srvMaximumLive") + ">");
		VFT_THREAD_STATISTICS.addField("<totalStarted><L><D=" + Lsres.get().getString("srvTotalStarted") + ">");
	}
	
	/**
	 * Public because initThreadPoolRecord, also public, fills records in this column order; the
	 * name column comes first and is skipped when no name is given.
	 */
	public static final TableFormat VFT_POOLS = new TableFormat();
	static
	{
		VFT_POOLS.addField("<poolName><S><D=" + Lsres.get().getString("srvPoolName") + ">");
		VFT_POOLS.addField("<activeCount><I><D=" + Lsres.get().getString("srvPoolActiveCount") + ">");
		VFT_POOLS.addField("<completedCount><L><D=" + Lsres.get().getString("srvPoolCompletedCount") + ">");
		VFT_POOLS.addField("<totalCount><L><D=" + Lsres.get().getString("srvPoolTotalCount") + ">");
		VFT_POOLS.addField("<coreSize><I><D=" + Lsres.get().getString("srvPoolCoreSize") + ">");
		VFT_POOLS.addField("<largestSize><I><D=" + Lsres.get().getString("srvPoolLargestSize") + ">");
		VFT_POOLS.addField("<maximumSize><I><D=" + Lsres.get().getString("srvPoolMaximumSize") + ">");
		VFT_POOLS.addField("<queueLength><I><D=" + Lsres.get().getString("srvPoolQueueLength") + ">");
	}
	
	/**
	 * Node role is an integer with labelled selection values 0, 1 and 2; time holds the
	 * milliseconds since the node's last heartbeat.
	 */
	private static final TableFormat VFT_CLUSTER = new TableFormat();
	static
	{
		VFT_CLUSTER.addField("<id><S><D=" + Lsres.get().getString("srvClusterNodeId") + ">");
		FieldFormat ff = FieldFormat.create("<role><I><F=E><D=" + Lsres.get().getString("srvClusterNodeRole") + ">");
		ff.addSelectionValue(0, Lsres.get().getString("confClusterRoleNone"));
		ff.addSelectionValue(1, Lsres.get().getString("confClusterRoleMaster"));
		ff.addSelectionValue(2, Lsres.get().getString("confClusterRoleFailover"));
		VFT_CLUSTER.addField(ff);
		VFT_CLUSTER.addField("<time><L><F=N><D=" + Lsres.get().getString("srvClusterNodeTime") + "><E=period>");
	}
	
	/**
	 * One row per event processing rule with its prefilter, storage and duplicate counters.
	 */
	private static final TableFormat VFT_EVENT_RULE_STATISTICS = new TableFormat();
	static
	{
		VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<mask><S><F=N><D=" + Cres.get().getString("conContextMask") + ">"));
		VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<event><S><D=" + Cres.get().getString("event") + ">"));
		VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<filtered><L><D=" + Lsres.get().getString("evtSuppressedByPrefilter") + ">"));
		VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<stored><L><D=" + Lsres.get().getString("evtStoredInDatabase") + ">"));
		VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<duplicates><L><D=" + Lsres.get().getString("evtDuplicatesFound") + ">"));
	}
	
	/**
	 * One row per entry of the context manager's event queue statistics map.
	 */
	private static final TableFormat VFT_EVENT_QUEUE_STATISTICS = new TableFormat();
	static
	{
		VFT_EVENT_QUEUE_STATISTICS.addField(FieldFormat.create("<context><S><D=" + Cres.get().getString("context") + ">"));
		VFT_EVENT_QUEUE_STATISTICS.addField(FieldFormat.create("<eventCount><L><D=" + Lsres.get().getString("srvEventCount") + ">"));
	}
	
	/**
	 * One row per context and event name per event table, plus a total row per table, built in
	 * getVeventStatistics.
	 */
	private static final TableFormat VFT_EVENT_STATISTICS = new TableFormat();
	static
	{
		VFT_EVENT_STATISTICS.addField(FieldFormat.create("<table><S><D=" + Cres.get().getString("table") + ">"));
		VFT_EVENT_STATISTICS.addField(FieldFormat.create("<context><S><F=N><D=" + Cres.get().getString("context") + ">"));
		VFT_EVENT_STATISTICS.addField(FieldFormat.create("<event><S><F=N><D=" + Cres.get().getString("event") + ">"));
		VFT_EVENT_STATISTICS.addField(FieldFormat.create("<count><L><D=" + Cres.get().getString("count") + ">"));
	}
	
	/**
	 * One row per context with the number of stored property rows, built in
	 * getVvariableStatistics.
	 */
	private static final TableFormat VFT_VARIABLE_STATISTICS = new TableFormat();
	static
	{
		VFT_VARIABLE_STATISTICS.addField(FieldFormat.create("<context><S><D=" + Cres.get().getString("context") + ">"));
		VFT_VARIABLE_STATISTICS.addField(FieldFormat.create("<count><L><D=" + Cres.get().getString("count") + ">"));
	}
	
	/**
	 * Name and percentage of used space per file store; both fields accept null.
	 */
	public static final TableFormat VFT_DISK_UTILIZATION = new TableFormat();
    static {
        VFT_DISK_UTILIZATION.addField(FieldFormat.create("diskUtilizationName", 'S', Cres.get().getString("name")).setNullable(true));
        VFT_DISK_UTILIZATION.addField(FieldFormat.create("diskUtilizationSpace", 'E', Cres.get().getString("value")).setEditor("bar").setNullable(true));
    }
	
	/**
	 * Single string value used to wrap the username, login and type session values.
	 */
	public static final TableFormat VFT_SESSION_DEFAULT_VARIABLES = new TableFormat(1, 1);
	static
	{
		VFT_SESSION_DEFAULT_VARIABLES.addField(FieldFormat.create("value", 'S', Cres.get().getString("value")));
	}
	
	/**
	 * VFT_VERSION holds the version text and the read time; VFT_STATUS fields are set by name in
	 * getVstatus.
	 */
	private static final TableFormat VFT_VERSION = new TableFormat(1, 1);
	private static final TableFormat VFT_STATUS = new TableFormat(1, 1);
	static
	{
		VFT_VERSION.addField("<version><S>");
		VFT_VERSION.addField("<time><D>");
		VFT_STATUS.addField("<name><S><D=" + Lsres.get().getString("confGenServerDescription") + ">");
		VFT_STATUS.addField("<version><S><D=" + Lsres.get().getString("srvServerVersion") + ">");
		VFT_STATUS.addField("<installationDate><D><F=N><D=" + Lsres.get().getString("srvInstallationDate") + ">" + "<E=date>");
		VFT_STATUS.addField("<startTime><D><D=" + Lsres.get().getString("srvStartTime") + ">");
		VFT_STATUS.addField("<startupDuration><L><F=N><D=" + Lsres.get().getString("srvStartupDuration") + ">" + "<E=period>" + "<O=" + LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">");
		VFT_STATUS.addField("<uptime><L><D=" + Cres.get().getString("uptime") + "><E=period>" + "<O=" + LongFieldFormat.encodePeriodEditorOptions(1, 8) + ">");
		VFT_STATUS.addField("<freeMemory><L><D=" + Lsres.get().getString("srvFreeMemory") + ">" +
				"<E=bytes>");
		VFT_STATUS.addField("<maxMemory><L><D=" + Lsres.get().getString("srvMaxMemory") + ">" +
				"<E=bytes>");
		VFT_STATUS.addField("<totalMemory><L><D=" + Lsres.get().getString("srvTotalMemory") + ">" +
				"<E=bytes>");
		VFT_STATUS.addField("<cpuLoad><E><F=N><D=" + Lsres.get().getString("srvCPULoad") + ">" +
				"<E=bar>");
		VFT_STATUS.addField("<cpuLoadSystem><E><F=N><D=" + Lsres.get().getString("sysCPULoad") + ">" +
				"<E=bar>");
		VFT_STATUS.addField("<eventQueueLength><I><D=" + Lsres.get().getString("srvEventQueueLength") + ">");
		VFT_STATUS.addField("<eventsScheduled><L><D=" + Lsres.get().getString("srvEventsScheduled") + ">");
		VFT_STATUS.addField("<eventsProcessed><L><D=" + Lsres.get().getString("srvEventsProcessed") + ">");
        VFT_STATUS.addField("<diskUtilization><T><F=N><D=" + Lsres.get().getString("srvDiskUtilization") + ">");
	}
	
	private static final TableFormat FIFT_EXECUTE_QUERY = new TableFormat(1, 1, "<query><S><D=" + Lsres.get().getString("sqlQuery") + ">");
	
	/**
	 * The defaults below ("manager", "observer", "observer") are the same values callFregister
	 * forces for callers who are not administrators.
	 */
	public static final TableFormat FIFT_REGISTER = new TableFormat(1, 1);
	static
	{
		FIFT_REGISTER.addField("<name><S><D=" + Cres.get().getString("username") + ">"
				+ "<H=" + Lsres.get().getString("userHelpUsername") + ">");
		FIFT_REGISTER.addField("<password><S><D=" + Cres.get().getString("password") + ">"
				+ "<E=password>");
		FIFT_REGISTER.addField("<passwordRe><S><D=" + Cres.get().getString("userPasswordRe") + ">"
				+ "<E=password>");
		
		FieldFormat ff = FieldFormat.create("<permissions><S><D=" + Lsres.get().getString("userOwnResourcePermissions") + ">" +
				"<G=" + Cres.get().getString("permissions") + ">");
		// Selection values come from Server.getPermissionChecker(), so this static block needs
		// that checker available when RootContext is first loaded.
		ff.setSelectionValues(Server.getPermissionChecker().getPermissionLevels());
		ff.setDefault("manager");
		FIFT_REGISTER.addField(ff);
		
		ff = FieldFormat.create("<adminPermissions><S><D=" + Lsres.get().getString("userAdminResourcePermissions") + ">" +
				"<G=" + Cres.get().getString("permissions") + ">");
		ff.setSelectionValues(Server.getPermissionChecker().getPermissionLevels());
		ff.setDefault("observer");
		FIFT_REGISTER.addField(ff);
		
		ff = FieldFormat.create("<globalPermissions><S><D=" + Lsres.get().getString("userGlobalResourcePermissions") + ">" +
				"<G=" + Cres.get().getString("permissions") + ">");
		ff.setSelectionValues(Server.getPermissionChecker().getPermissionLevels());
		ff.setDefault("observer");
		FIFT_REGISTER.addField(ff);
		
	}
	
	/**
	 * The bindings enable delay and reason only while instantly is false;
	 * defaultRestartImplementation acts only when instantly is true.
	 */
	public static final TableFormat FIFT_RESTART = new TableFormat(1, 1);
	static
	{
		FIFT_RESTART.addField("<instantly><B><A=1><D=" + Cres.get().getString("instantly") + ">");
		FIFT_RESTART.addField("<delay><L><A=300000><D=" + Cres.get().getString("delay") + ">" +
				"<E=period>" + "<O=" +
				LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">");
		FIFT_RESTART.addField("<reason><S><D=" + Cres.get().getString("reason") + ">");
		FIFT_RESTART.addBinding("delay#enabled", "!{instantly}");
		FIFT_RESTART.addBinding("reason#enabled", "!{instantly}");
	}
	
	/**
	 * Same layout and bindings as FIFT_RESTART, used by defaultStopImplementation.
	 */
	public static final TableFormat FIFT_STOP = new TableFormat(1, 1);
	static
	{
		FIFT_STOP.addField("<instantly><B><A=1><D=" + Cres.get().getString("instantly") + ">");
		FIFT_STOP.addField("<delay><L><A=300000><D=" + Cres.get().getString("delay") + ">" +
				"<E=period>" + "<O=" +
				LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">");
		FIFT_STOP.addField("<reason><S><D=" + Cres.get().getString("reason") + ">");
		FIFT_STOP.addBinding("delay#enabled", "!{instantly}");
		FIFT_STOP.addBinding("reason#enabled", "!{instantly}");
	}
	
	/**
	 * The default query counts stored events per context and name, most frequent first; the update
	 * flag makes callFexecuteNativeQuery run an update instead of a select.
	 */
	private static final TableFormat FIFT_EXECUTE_NATIVE_QUERY = new TableFormat(1, 1);
	static
	{
		FieldFormat ff = FieldFormat.create("<query><S><D=" + Lsres.get().getString("sqlQuery") + ">" +
				"<E=text>" + "<O=sql>");
		ff.setDefault("SELECT\n ag_context as context, ag_name as event, count(*) as number\nFROM\n ag_events\nGROUP BY\n context, event\n" +
				"ORDER BY\n number desc");
		FIFT_EXECUTE_NATIVE_QUERY.addField(ff);
		FIFT_EXECUTE_NATIVE_QUERY.addField("<update><B><D=" + Lsres.get().getString("sqlUpdateQuery") + ">");
	}
	
	/**
	 * Variable name plus a table value; callFsessionSet does nothing unless both are non-null.
	 */
	public static final TableFormat FIFT_SESSION_SET = new TableFormat();
	static
	{
		FIFT_SESSION_SET.addField(FieldFormat.create("sessionVariable", 'S', Cres.get().getString("variable")).setNullable(true));
		FIFT_SESSION_SET.addField(FieldFormat.create("sessionValue", 'T', Cres.get().getString("value")).setNullable(true));
	}
	
	public static final TableFormat FIFT_SESSION_GET = new TableFormat();
	static
	{
		FIFT_SESSION_GET.addField(FieldFormat.create("sessionVariable", 'S', Cres.get().getString("variable")).setNullable(true));
	}
	
	/**
	 * Event formats below that have a single context field carry the path of the context affected.
	 */
	private static final TableFormat EFT_FEEDBACK = new TableFormat(1, 1, "<message><S><D=" + Cres.get().getString("message") + ">");
	
	public static final TableFormat EFT_CONTEXT_ADDED = new TableFormat(1, 1, "<context><S>");
	public static final TableFormat EFT_CONTEXT_REMOVED = new TableFormat(1, 1, "<context><S>");
	private static final TableFormat EFT_CONTEXT_CREATED = new TableFormat(1, 1, "<context><S>");
	private static final TableFormat EFT_CONTEXT_DESTROYED = new TableFormat(1, 1, "<context><S>");
	private static final TableFormat EFT_CONTEXT_INFO_CHANGED = new TableFormat(1, 1, "<context><S>");
	
	/**
	 * Carries the server startup duration as a long.
	 */
	private static final TableFormat EFT_SERVER_STARTED = new TableFormat(1, 1, "<startupDuration><L>");
	
	/**
	 * Old and new path of a relocated context.
	 */
	private static final TableFormat EF_CONTEXT_RELOCATED = new TableFormat(1, 1);
	static
	{
		EF_CONTEXT_RELOCATED.addField("<oldPath><S>");
		EF_CONTEXT_RELOCATED.addField("<newPath><S>");
	}
	
	/**
	 * Context path, entity name and an integer entity type, for the added and removed entity
	 * events.
	 */
	public static final TableFormat EFT_CONTEXT_ENTITY_ADDED = new TableFormat(1, 1);
	static
	{
		EFT_CONTEXT_ENTITY_ADDED.addField("<context><S>");
		EFT_CONTEXT_ENTITY_ADDED.addField("<entity><S>");
		EFT_CONTEXT_ENTITY_ADDED.addField("<entityType><I>");
	}
	
	public static final TableFormat EFT_CONTEXT_ENTITY_REMOVED = new TableFormat(1, 1);
	static
	{
		EFT_CONTEXT_ENTITY_REMOVED.addField("<context><S>");
		EFT_CONTEXT_ENTITY_REMOVED.addField("<entity><S>");
		EFT_CONTEXT_ENTITY_REMOVED.addField("<entityType><I>");
	}
	
	/**
	 * Variable name with its previous and new tables; the previous value is null the first time a
	 * variable is set.
	 */
	public static final TableFormat EFT_SESSION_VARIABLE_UPDATED = new TableFormat(1, 1);
	static
	{
		EFT_SESSION_VARIABLE_UPDATED.addField(FieldFormat.create("sessionVariable", 'S', Cres.get().getString("variable")).setNullable(true));
		EFT_SESSION_VARIABLE_UPDATED.addField(FieldFormat.create("sessionOldValue", 'T', Cres.get().getString("oldValue")).setNullable(true));
		EFT_SESSION_VARIABLE_UPDATED.addField(FieldFormat.create("sessionNewValue", 'T', Cres.get().getString("newValue")).setNullable(true));
	}
	
	public static final TableFormat EFT_EVENT_DELIVERY_FAILURE = new TableFormat(1, 1);
	static
	{
		EFT_EVENT_DELIVERY_FAILURE.addField(FieldFormat.create("message", 'S', Cres.get().getString("message")).setNullable(true));
	}
	
	/**
	 * Returns a function that resolves a format ID to its encoded text. With permission checking
	 * on, the ID must already be known to the caller's format collector; otherwise any ID found in
	 * the server's format cache is served.
	 */
	public static FunctionImplementation getGetFormatImplementation()
	{
		return new FunctionImplementation()
		{
			@Override
			public DataTable execute(Context context, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
			{
				int id = parameters.rec().getInt("id");

				// The caller data is cast to ServerCallerData; a caller carrying other caller data
				// fails here with ClassCastException.
				ServerCallerData serverCallerData = (ServerCallerData) caller.getCallerData();
				
				if (caller.isPermissionCheckingEnabled()){
					if (!serverCallerData.getKnownFormatCollector().isKnown(id))
					{
						throw new ContextException("Format with requested ID does not exist or is not available: " + id);
					}
				}
				
				// Even an ID the caller knows fails when the format cache no longer holds that ID.
				TableFormat format = Server.getFormatCache().get(id);
				if (format == null)
					throw new ContextException("Format with requested ID does not exist: " + id);
				
				// Encodes the format with ClassicEncodingSettings(false) and wraps the text in a
				// single-row FOFT_GET_FORMAT table.
				return new SimpleDataTable(CommonServerFormats.FOFT_GET_FORMAT, format.encode(new ClassicEncodingSettings(false)));
			}
		};
	}
	
	/**
	 * Group under which the event and variable statistics variables are listed.
	 */
	private static final String GROUP_STATISTICS = "statistics";
	
	public RootContext()
	{
		// The empty name makes this context the root that all other paths hang from.
		super("");
	}
	
	@Override
	public void setupPermissions()
	{
		// The root itself gets null permissions, while viewing its children requires observer
		// level.
		setPermissions(DefaultPermissionChecker.getNullPermissions());
		setChildrenViewPermissions(ServerPermissionChecker.getObserverPermissions());
	}
	
	@Override
	public void setupMyself() throws ContextException
	{
		// The base class definitions are added first, and the definitions below are added after
		// them.
		super.setupMyself();
		
		setIconId("st_server");
		setChildrenSortingEnabled(true);
		
		// The version variable is the only one here with no admin read permission set.
		addVariableDefinition(new VariableDefinition("version", VFT_VERSION, true, false, Lsres.get().getString("srvServerVersion"), "default"));
		
		// The groups created under "status" sort the server, database, thread and event statistics
		// variables into subfolders.
		String serverGroup = ContextUtils.createGroup("status", Cres.get().getString("server"));
		String eventStatisticsGroup = ContextUtils.createGroup("status", Lsres.get().getString("srvEventStatistics"));
		
		VariableDefinition vd = new VariableDefinition("status", VFT_STATUS, true, false, Lsres.get().getString("srvServerStatus"), serverGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("environment", VFT_ENVIRONMENT, true, false, Lsres.get().getString("srvServerEnvironment"), serverGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		String databaseGroup = ContextUtils.createGroup("status", Cres.get().getString("database"));
		
		
		// The database variables are hidden unless at least one storage is relational;
		// hasRelationalDatabase is checked only here, so a later configuration change does not
		// update the flag.
		vd = new VariableDefinition("database", VFT_DATABASE, true, false, Lsres.get().getString("srvDatabaseStats"), databaseGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		vd.setHidden(!hasRelationalDatabase());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("tables", VFT_TABLES, true, false, Lsres.get().getString("srvDatabaseTableStats"), databaseGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		vd.setHidden(!hasRelationalDatabase());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("databaseConnection", VFT_DATABASE_CONNECTION, true, false, Lsres.get().getString("srvDatabaseConnectionStats"), databaseGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		vd.setHidden(!hasRelationalDatabase());
		addVariableDefinition(vd);
		
		// Unlike the three variables above, the database cluster statistics are never hidden.
		vd = new VariableDefinition("databaseCluster", VFT_DATABASE_CLUSTER, true, false, Lsres.get().getString("clusterDatabaseStatistics"), databaseGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("sysinfo", VFT_SYSINFO, true, false, Lsres.get().getString("srvContextStatistics"), "status");
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("deviceStatistics", VFT_DEVICE_STATISTICS, true, false, Lsres.get().getString("srvDeviceStatistics"), "status");
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("license", VFT_LICENSE, true, false, Lsres.get().getString("licLicenseInformation"), "status");
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("plugins", VFT_PLUGINS, true, false, Lsres.get().getString("srvActivePlugins"), "status");
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("modules", VFT_MODULES, true, false, Cres.get().getString("modulesInstalled"), "status");
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("connections", VFT_CONNECTIONS, true, false, Lsres.get().getString("srvActiveClientConnections"), "status");
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("cluster", VFT_CLUSTER, true, false, Lsres.get().getString("srvClusterStatus"), "status");
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		String threadsGroup = ContextUtils.createGroup("status", Cres.get().getString("threads"));
		
		vd = new VariableDefinition("threads", VFT_THREADS, true, false, Lsres.get().getString("srvAllThreads"), threadsGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("pools", VFT_POOLS, true, false, Lsres.get().getString("srvPoolStats"), threadsGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("threadStatistics", VFT_THREAD_STATISTICS, true, false, Lsres.get().getString("srvThreadStatistics"), threadsGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("eventRuleStatistics", VFT_EVENT_RULE_STATISTICS, true, false, Lsres.get().getString("srvEventRuleStatistics"), eventStatisticsGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		vd = new VariableDefinition("eventQueueStatistics", VFT_EVENT_QUEUE_STATISTICS, true, false, Lsres.get().getString("srvEventQueueStatistics"), eventStatisticsGroup);
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("eventStatistics", VFT_EVENT_STATISTICS, true, false, Lsres.get().getString("srvEventStatistics"), GROUP_STATISTICS);
		vd.setIconId("fi_event");
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		vd = new VariableDefinition("variableStatistics", VFT_VARIABLE_STATISTICS, true, false, Lsres.get().getString("srvVariableStatistics"), GROUP_STATISTICS);
		vd.setIconId("fi_variable");
		vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
		addVariableDefinition(vd);
		
		// Sets no permissions of its own; callFregister checks self-registration and admin rights
		// itself.
		FunctionDefinition fd = new FunctionDefinition("register", FIFT_REGISTER,
				TableFormat.EMPTY_FORMAT, Lsres.get().getString("userRegisterNewUser"), "default");
		addFunctionDefinition(fd);
		
		fd = new FunctionDefinition("login", CommonServerFormats.FIFT_LOGIN,
				CommonServerFormats.FOFT_LOGIN, Lsres.get().getString("userLogIn"));
		addFunctionDefinition(fd);
		
		fd = new FunctionDefinition("logout", TableFormat.EMPTY_FORMAT,
				TableFormat.EMPTY_FORMAT, Lsres.get().getString("userLogOut"));
		addFunctionDefinition(fd);
		
		fd = new FunctionDefinition("changePassword", CommonServerFormats.FIFT_CHANGE_PASSWORD,
				TableFormat.EMPTY_FORMAT, Lsres.get().getString("userChangePassword"), "default");
		addFunctionDefinition(fd);
		
		// The restart and stop functions are admin-only and use the instance fields
		// defaultRestartImplementation and defaultStopImplementation rather than callF methods.
		fd = new FunctionDefinition("restart", FIFT_RESTART,
				TableFormat.EMPTY_FORMAT, Lsres.get().getString("srvRestartServer"), "default");
		fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
		fd.setImplementation(defaultRestartImplementation);
		addFunctionDefinition(fd);
		
		fd = new FunctionDefinition("stop", FIFT_STOP,
				TableFormat.EMPTY_FORMAT, Lsres.get().getString("srvStopServer"), "default");
		fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
		fd.setImplementation(defaultStopImplementation);
		addFunctionDefinition(fd);
		
		// A null output format leaves the result layout to the query, and concurrent marks the
		// definition for parallel calls.
		fd = new FunctionDefinition("executeQuery", FIFT_EXECUTE_QUERY, null, Lsres.get().getString("sqlExecuteQuery"), "default");
		fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
		fd.setConcurrent(true);
		addFunctionDefinition(fd);
		
		fd = new FunctionDefinition("adsorbQueryResults", null, TableFormat.EMPTY_FORMAT, Lsres.get().getString("sqlAdsorbQueryResults"));
		fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
		fd.setConcurrent(true);
		addFunctionDefinition(fd);
		
		fd = new FunctionDefinition("executeNativeQuery", FIFT_EXECUTE_NATIVE_QUERY, null, Lsres.get().getString("sqlExecuteNativeQuery"), "default");
		fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
		fd.setConcurrent(true);
		addFunctionDefinition(fd);
		
		// The handler comes from getFormatImplementation, so that field must be set before
		// setupMyself runs.
		fd = new FunctionDefinition("getFormat", CommonServerFormats.FIFT_GET_FORMAT, null);
		fd.setConcurrent(true);
		fd.setImplementation(getFormatImplementation);
		addFunctionDefinition(fd);
		
		// Session functions are concurrent; their data lives in the caller's ServerCallerData, not
		// in this context.
		fd = new FunctionDefinition("sessionGet", FIFT_SESSION_GET, null, Cres.get().getString("sessionGet"), "default");
		fd.setConcurrent(true);
		addFunctionDefinition(fd);
		
		fd = new FunctionDefinition("sessionSet", FIFT_SESSION_SET, null, Cres.get().getString("sessionSet"), "default");
		fd.setConcurrent(true);
		addFunctionDefinition(fd);
		
		// Context lifecycle events are visible to administrators only.
		EventDefinition ed = new EventDefinition("contextAdded", EFT_CONTEXT_ADDED);
		ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addEventDefinition(ed);
		
		ed = new EventDefinition("contextRemoved", EFT_CONTEXT_REMOVED);
		ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addEventDefinition(ed);
		
		ed = new EventDefinition("contextCreated", EFT_CONTEXT_CREATED);
		ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addEventDefinition(ed);
		
		ed = new EventDefinition("contextDestroyed", EFT_CONTEXT_DESTROYED);
		ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addEventDefinition(ed);
		
		ed = new EventDefinition("contextInfoChanged", EFT_CONTEXT_INFO_CHANGED);
		ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addEventDefinition(ed);
		
		// Relocation is fired synchronously and has null permissions, unlike the other context
		// events.
		ed = new EventDefinition("contextRelocated", EF_CONTEXT_RELOCATED);
		ed.setConcurrency(EventDefinition.CONCURRENCY_SYNCHRONOUS);
		ed.setPermissions(DefaultPermissionChecker.getNullPermissions());
		addEventDefinition(ed);
		
		ed = new EventDefinition("contextEntityAdded", EFT_CONTEXT_ENTITY_ADDED);
		ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addEventDefinition(ed);
		
		ed = new EventDefinition("contextEntityRemoved", EFT_CONTEXT_ENTITY_REMOVED);
		ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addEventDefinition(ed);
		
		ed = new EventDefinition("feedback", EFT_FEEDBACK);
		addEventDefinition(ed);
		
		ed = new EventDefinition("serverStarted", EFT_SERVER_STARTED);
		addEventDefinition(ed);
		
		// Session-bound events: sessionVariableUpdated is fired by callFsessionSet for the calling
		// session.
		ed = new EventDefinition("sessionVariableUpdated", EFT_SESSION_VARIABLE_UPDATED, Cres.get().getString("variableUpdated"));
		ed.setSessionBound(true);
		ed.setGroup("default");
		addEventDefinition(ed);
		
		ed = new EventDefinition("eventDeliveryFailure", EFT_EVENT_DELIVERY_FAILURE, Lsres.get().getString("eventDeliveryFailure"));
		ed.setSessionBound(true);
		ed.setGroup("default");
		addEventDefinition(ed);
		
		// Edits the "config" context; the chained action below runs restartOp after the edit,
		// except for the properties listed that way.
		EditPropertiesAction configureBeforeRestart = new EditPropertiesAction("configureServer",
				Lsres.get().getString("confServerConfiguration"), Lsres.get().getString("confConfigureServer"), "config", "default");
		
		CallFunctionAction restartOp = new CallFunctionAction("restart", Lsres.get().getString("srvRestartServer"), this, "restart");
		ChainedEditPropertiesAction configureOp = new ChainedEditPropertiesAction(this, configureBeforeRestart, this, restartOp);
		configureOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
		configureOp.setIconId("cm_properties");
		configureOp.setDefault(true);
		// Changes to these configuration properties do not trigger the chained restart action.
		configureOp.addShouldNotRunSlaveProperty("eventProcessingRules");
		configureOp.addShouldNotRunSlaveProperty("eventWriters");
		configureOp.addShouldNotRunSlaveProperty("eventStorages");
		configureOp.addShouldNotRunSlaveProperty("defaultPermissions");
		configureOp.addShouldNotRunSlaveProperty("additionalPermissions");
		configureOp.addShouldNotRunSlaveProperty("authentication");
		configureOp.addShouldNotRunSlaveProperty("defaultSyncOptions");
		configureOp.addShouldNotRunSlaveProperty("virtualNetworks");
		configureOp.addShouldNotRunSlaveProperty("statistics");
		addActionDefinition(configureOp);
		
		// Shows the status variable in a dockable frame; admin only.
		EditPropertiesAction viewOp = new EditPropertiesAction("viewServerInfo", Lsres.get().getString("srvServerInformation"),
				Lsres.get().getString("srvViewServerInformation"), this, "status");
		viewOp.setIconId("cm_status");
		viewOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
		viewOp.setUseDockableFrame(true);
		addActionDefinition(viewOp);
		
		ServerActionDefinition createResources = new ServerActionDefinition("createResources", Lsres.get().getString("conCreateResources"), CreateResourcesAction.class);
		createResources.setIconId("cm_create");
		createResources.setPermissions(ServerPermissionChecker.getManagerPermissions());
		addActionDefinition(createResources);
		
		ServerActionDefinition deleteResources = new ServerActionDefinition("deleteResources", Lsres.get().getString("conDeleteResources"), DeleteResourcesAction.class);
		deleteResources.setIconId("cm_delete");
		deleteResources.setPermissions(ServerPermissionChecker.getManagerPermissions());
		addActionDefinition(deleteResources);
		
		// The stop and restart actions open the parameter dialog, so the instantly, delay and
		// reason fields are asked for first.
		CallFunctionAction stopOp = new CallFunctionAction("stop", Lsres.get().getString("srvStopServer"), this, "stop");
		
		stopOp.setShowParamsDialog(true);
		stopOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
		stopOp.setErrorMessageHeader(Lsres.get().getString("srvErrStoppingServer"));
		stopOp.setIconId("cm_stop");
		addActionDefinition(stopOp);
		
		// restartOp was already passed to the chained configure action; it is the same object, so
		// these settings apply there too.
		restartOp.setShowParamsDialog(true);
		restartOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
		restartOp.setErrorMessageHeader(Lsres.get().getString("srvErrRestartingServer"));
		restartOp.setIconId("cm_restart");
		addActionDefinition(restartOp);
		
		CallFunctionAction changePasswordOp = new CallFunctionAction("changePassword", Lsres.get().getString("userChangePassword"), this, "changePassword");
		changePasswordOp.setShowParamsDialog(true);
		changePasswordOp.setPermissions(ServerPermissionChecker.getOperatorPermissions());
		addActionDefinition(changePasswordOp);
		
		// The following actions call functions of the "utilities" and "events" contexts, not of
		// this context.
		CallFunctionAction execute = new CallFunctionAction("execute", Lsres.get().getString("acExecuteApp"), "utilities", "execute");
		execute.setShowParamsDialog(true);
		execute.setShowResult(true);
		execute.setShowResultInDockableFrame(true);
		execute.setPermissions(ServerPermissionChecker.getAdminPermissions());
		execute.setGroup(Lsres.get().getString("acAdvancedActions"));
		addActionDefinition(execute);
		
		CallFunctionAction action = new CallFunctionAction("variableHistory", Lsres.get().getString("conViewVariableHistory"), "utilities", "variableHistory");
		action.setGroup(Cres.get().getString("history"));
		action.setIconId("cm_history");
		action.setShowParamsDialog(true);
		action.setShowResult(true);
		action.setShowResultInDockableFrame(true);
		action.setPermissions(ServerPermissionChecker.getAdminPermissions());
		action.setResultDialogHeader(Lsres.get().getString("conVariableHistory"));
		addActionDefinition(action);
		
		action = new CallFunctionAction("eventHistory", Lsres.get().getString("conViewEventHistory"), "events", "get");
		action.setGroup(Cres.get().getString("history"));
		action.setIconId("cm_history");
		action.setShowParamsDialog(true);
		action.setShowResult(true);
		action.setShowResultInDockableFrame(true);
		action.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addActionDefinition(action);
		
		CallFunctionAction deleteHistoryOp = new CallFunctionAction("deleteEvents", Lsres.get().getString("conDeleteEventHistory"), "events", "massDelete");
		deleteHistoryOp.setGroup(Cres.get().getString("history"));
		deleteHistoryOp.setShowParamsDialog(true);
		deleteHistoryOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addActionDefinition(deleteHistoryOp);
		
		action = new CallFunctionAction("viewStatistics", Lsres.get().getString("conViewStatistics"), "utilities", "statistics");
		action.setGroup(Lsres.get().getString("spcStatistics"));
		action.setIconId("var_statistics");
		action.setShowParamsDialog(true);
		action.setShowResult(true);
		action.setShowResultInDockableFrame(true);
		action.setPermissions(ServerPermissionChecker.getAdminPermissions());
		action.setResultDialogHeader(Lsres.get().getString("spcStatistics"));
		addActionDefinition(action);
		
		action = new CallFunctionAction("viewRawStatistics", Lsres.get().getString("conViewRawStatistics"), "utilities", "rawStatistics");
		action.setGroup(Lsres.get().getString("spcStatistics"));
		action.setIconId("var_statistics");
		action.setShowParamsDialog(true);
		action.setShowResult(true);
		action.setShowResultInDockableFrame(true);
		action.setPermissions(ServerPermissionChecker.getAdminPermissions());
		action.setResultDialogHeader(Lsres.get().getString("conRawStatistics"));
		addActionDefinition(action);
		
		CallFunctionAction purgeStatistics = new CallFunctionAction("purgeStatistics", Lsres.get().getString("spcPurgeStatistics"), "utilities", "deleteStatistics");
		purgeStatistics.setGroup(Lsres.get().getString("spcStatistics"));
		purgeStatistics.setIconId("cm_delete");
		purgeStatistics.setShowParamsDialog(true);
		purgeStatistics.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addActionDefinition(purgeStatistics);
		
		CallFunctionAction fillStatsFromHistory = new CallFunctionAction("fillStatisticsFromHistory", Lsres.get().getString("spcFillStatisticsFromHistory"), "utilities", "fillStatisticsFromHistory");
		fillStatsFromHistory.setGroup(Lsres.get().getString("spcStatistics"));
		fillStatsFromHistory.setIconId("cm_import");
		fillStatsFromHistory.setShowParamsDialog(true);
		fillStatsFromHistory.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addActionDefinition(fillStatsFromHistory);
		
		// Shows the "statistics" variable and is hidden by the same relational database check as
		// the database variables.
		EditPropertiesAction dbStatsOp = new EditPropertiesAction("viewDatabaseStatistics",
				Lsres.get().getString("srvDatabaseStatistics"), Lsres.get().getString("srvViewDatabaseStatistics"),
				this, "statistics");
		dbStatsOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
		dbStatsOp.setUseDockableFrame(true);
		dbStatsOp.setGroup(Lsres.get().getString("acAdvancedActions"));
		dbStatsOp.setHidden(!hasRelationalDatabase());
		addActionDefinition(dbStatsOp);
		
		// Browse and compare are open to observers and take no fixed target here.
		ServerActionDefinition browseAction = new BrowseAction("browse", Lsres.get().getString("acOpenInBrowser"), null);
		browseAction.setGroup(Lsres.get().getString("acAdvancedActions"));
		browseAction.setPermissions(ServerPermissionChecker.getObserverPermissions());
		addActionDefinition(browseAction);
		
		ServerActionDefinition compareAction = new CompareAction("compare", Lsres.get().getString("acCompare"), null, null, null, null);
		compareAction.setGroup(Lsres.get().getString("acAdvancedActions"));
		compareAction.setPermissions(ServerPermissionChecker.getObserverPermissions());
		addActionDefinition(compareAction);
		
		// Thread and heap dumps require manager permissions and show their result outside a
		// dockable frame.
		CallFunctionAction generateThreadDump = new CallFunctionAction("generateThreadDump", Cres.get().getString("acGenerateThreadDump"), "utilities", "generateThreadDump");
		generateThreadDump.setGroup(Lsres.get().getString("acServerDiagnostics"));
		generateThreadDump.setPermissions(ServerPermissionChecker.getManagerPermissions());
		generateThreadDump.setShowResult(true);
		generateThreadDump.setShowResultInDockableFrame(false);
		addActionDefinition(generateThreadDump);
		
		CallFunctionAction generateHeapDump = new CallFunctionAction("generateHeapDump", Cres.get().getString("acGenerateHeapDump"), "utilities", "generateHeapDump");
		generateHeapDump.setGroup(Lsres.get().getString("acServerDiagnostics"));
		generateHeapDump.setPermissions(ServerPermissionChecker.getManagerPermissions());
		generateHeapDump.setShowResult(true);
		generateHeapDump.setShowResultInDockableFrame(false);
		addActionDefinition(generateHeapDump);
		
		// These two module actions set no permissions here.
		ServerActionDefinition connectToStoreAction = new ServerActionDefinition("connectToStore", Lsres.get().getString("acInstallModules"), ConnectToStoreAction.class);
		addActionDefinition(connectToStoreAction);
		
		ServerActionDefinition deleteModulesAction = new ServerActionDefinition("deleteModules", Lsres.get().getString("acDeleteModules"), DeleteModulesAction.class);
		addActionDefinition(deleteModulesAction);
		
		// Attaches the help action with the "ls_conref_root" identifier.
		addHelpAction("ls_conref_root");
	}
	
	@Override
	public String getDescription()
	{
		// The version text is a literal that also appears in getVversion and getVstatus; all three
		// must be changed together.
		return Server.getConfig().getServerDescription() + " v" + "5.61.21";
	}
	
	@Override
	public void setupChildren() throws ContextException
	{
		super.setupChildren();
		
		// These three children exist before plugins get globalInit; the config, events and users
		// contexts are added only after that.
		addChild(new UtilitiesContext());
		addChild(new PluginsGlobalConfigContext());
		addChild(new AdministrationContext());
		
		initPlugins();
		
		addChild(new ConfigContext(Server.getConfig(), false));
		addChild(new EventsContext());
		addChild(new UsersContext());
		
		// Creates the "devices" and "devgroups" aggregation contexts and marks each as visible.
		ServerContextUtils.createAggregationContexts(this, "devices", Lsres.get().getString("devDevices"), "st_devices", "ls_devices", Lsres.get().getString("grpDevGroups"), false);
		addVisibleChild("devices");
		
		ServerContextUtils.createAggregationContexts(this, "devgroups", Lsres.get().getString("grpDevGroups"), "st_groups", "ls_groups", Lsres.get().getString("grpDevGroups"), false);
		addVisibleChild("devgroups");
		
		// The debug context exists only when the server is started in debug mode.
		if (Server.isDebugging())
			addChild(new DebugContext());
	}
	
	@Override
	protected Collection<String> getVisibleChildrenImpl(CallerController caller)
	{
		List<String> children = new LinkedList<String>();
		// Starts from the base list, then always adds "plugins", always removes "common" and adds
		// "users" under the condition below.
		children.addAll(super.getVisibleChildrenImpl(caller));
		
		boolean adminInRoot = Server.getPermissionChecker().has(caller, ServerPermissionChecker.getAdminPermissions(), this, null);
		
		Context usersContext = Server.getContextManager().get("users", caller);
		// A missing users context counts as one user; more than one child visible to this caller
		// makes "users" visible.
		boolean moreThenOneUser = usersContext != null ? usersContext.getChildren(caller).size() > 1 : false;
		
		children.add("plugins");
		
		children.remove("common");
		
		if (adminInRoot || moreThenOneUser)
		{
			children.add("users");
		}
		
		// Filtering by the user's resource settings runs before sorting, so removed entries never
		// affect the order.
		filterVisibleChildren(children, caller);
		
		sortVisibleChildrenIfNeed(children);
		
		return children;
	}
	
	/**
	 * Removes children that the caller's user context marks as unavailable in its "resources"
	 * variable. When that context is missing, the variable can't be read, or it has no rows, the
	 * list stays as it is.
	 */
	private void filterVisibleChildren(List<String> children, CallerController caller)
	{
		DataTable userResources = new SimpleDataTable();
		boolean hasError = false;
		// The user context path is derived from the caller's username.
		String userContextName = ContextUtils.userContextPath(caller.getUsername());
		
		UserContext uc = (UserContext) Server.getContextManager().get(userContextName, caller);
		
		if (uc != null)
		{
			try
			{
				userResources = uc.getVariable("resources", caller);
			}
			catch (ContextException ex)
			{
				hasError = true;
				Log.USERS.error("Error while getting resource availability for '" + userContextName + "'", ex);
			}
		}
		else
		{
			hasError = true;
			Log.USERS.error("Error while getting resource availability: " + Cres.get().getString("conNotAvail") + userContextName);
		}
		
		if (!hasError && userResources.getRecordCount() != 0)
		{
			
			// Only records whose "available" field is false are considered.
			List<DataRecord> unavailableResources = userResources.selectAll(new DataTableQuery(new QueryCondition("available", false)));
			
			for (DataRecord rec : unavailableResources)
			{
				String pattern = rec.getString("pattern");
				
				String childToRemove = null;
				for (String child : children)
				{
					// Suffix match: pattern "root.devices" removes "devices"; only the first
					// matching child is removed for each record.
					if (pattern.endsWith(child))
					{
						childToRemove = child;
						break;
					}
				}
				
				if (childToRemove != null){
					children.remove(childToRemove);
				}
			}
		}
	}
	
	private void initPlugins()
	{
		// No plugin director means no plugins, so init, start and stop all return early.
		ServerPluginDirector pluginDirector = Server.getPluginDirector();
		
		if (pluginDirector == null)
			return;
		
		List<AggreGatePlugin> plugins = pluginDirector.getPlugins(AggreGatePlugin.class);
		
		for (AggreGatePlugin plugin : plugins)
		{
			try
			{
				plugin.globalInit(this);
			}
			catch (Throwable ex)
			{
				// Catching Throwable lets one failing plugin be logged as fatal while the
				// remaining plugins are still initialised.
				Log.PLUGINS.fatal("Error initializing plugin '" + plugin + "'", ex);
			}
		}
	}
	
	private void startPlugins()
	{
		ServerPluginDirector pluginDirector = Server.getPluginDirector();
		
		if (pluginDirector == null)
			return;
		
		List<AggreGatePlugin> plugins = pluginDirector.getPlugins(AggreGatePlugin.class);
		
		for (AggreGatePlugin plugin : plugins)
		{
			try
			{
				plugin.globalStart();
			}
			catch (Throwable ex)
			{
				// Start failures are logged per plugin and the loop goes on with the next one.
				Log.PLUGINS.error("Error starting plugin '" + plugin + "'", ex);
			}
		}
	}
	
	@Override
	public void start()
	{
		
		// In safe mode neither plugins nor the base start logic run.
		if (Server.getRuntimeConfig().isSafeMode()){
			return;
		}
		
		startPlugins();
		super.start();
	}
	
	@Override
	public void stop()
	{
		// Plugins are stopped and deinitialised before the base class stops.
		stopAndDeinitPlugins();
		
		super.stop();
	}
	
	private void stopAndDeinitPlugins()
	{
		ServerPluginDirector pluginDirector = Server.getPluginDirector();
		
		if (pluginDirector == null)
			return;
		
		List<AggreGatePlugin> plugins = pluginDirector.getPlugins(AggreGatePlugin.class);
		
		for (AggreGatePlugin plugin : plugins)
		{
			try
			{
				plugin.globalStop();
			}
			catch (PluginException ex)
			{
				// Stop and deinit have separate handlers, so globalDeinit still runs after
				// globalStop fails; only PluginException is caught here.
				Log.PLUGINS.error("Error stopping plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
			}
			try
			{
				plugin.globalDeinit(this);
			}
			catch (PluginException ex)
			{
				Log.PLUGINS.error("Error deinitializing plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
			}
		}
	}
	
	public DataTable getVversion(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		// The returned time is the moment of the read, not a build time.
		return new DataRecord(def.getFormat()).addString("5.61.21").addDate(new Date()).wrap();
	}
	
	public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataRecord rec = new DataRecord(def.getFormat());
		// Fields are set by name, so their order here does not have to follow VFT_STATUS.
		rec.setValue("name", Server.getConfig().getServerDescription());
		rec.setValue("version", "5.61.21");
		try
		{
			rec.setValue("installationDate", LicenseManager.getInstallationDate());
		}
		catch (IOException ex)
		{
			// An installation date read failure aborts the whole status read as a
			// ContextException.
			throw new ContextException(ex.getMessage(), ex);
		}
		rec.setValue("startTime", Server.getStartTime());
		rec.setValue("startupDuration", Server.getStartupDuration());
		// Uptime in ms, e.g. started 60,000 ms ago gives 60000.
		rec.setValue("uptime", System.currentTimeMillis() - Server.getStartTime().getTime());
		// Heap figures come from the MemoryMXBean; MemoryUsage reports -1 as max when no limit is
		// defined.
		long maxMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
		long usedMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
		long totalMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
		// Free is committed minus used, e.g. 512 MB committed with 200 MB used gives 312 MB, not
		// the distance to the maximum.
		rec.setValue("freeMemory", totalMemory - usedMemory);
		rec.setValue("maxMemory", maxMemory);
		rec.setValue("totalMemory", totalMemory);
		// -1 marks a value that could not be read.
		double cpuLoad = -1;
		double cpuLoadSystem = -1;
		try
		{
			// The cast to the com.sun OperatingSystemMXBean can fail on other JVMs; the catch
			// below logs that, and both loads stay -1.
			OperatingSystemMXBean systemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			
			// The bean reports a fraction, e.g. 0.25 becomes 25.0; a negative result means the
			// value is not available.
			cpuLoad = systemMXBean.getProcessCpuLoad() * 100;
			cpuLoadSystem = systemMXBean.getSystemCpuLoad() * 100;
			
		}
		catch (Exception e)
		{
			Log.CONFIG.info(e.getMessage(), e);
		}
		// Unavailable or negative loads are shown as 0.
		rec.setValue("cpuLoad", cpuLoad >= 0 ? cpuLoad : 0);
		rec.setValue("cpuLoadSystem", cpuLoadSystem >= 0 ? cpuLoadSystem : 0);
		
		rec.setValue("eventQueueLength", Server.getContextManager().getEventQueueLength());
		rec.setValue("eventsScheduled", Server.getContextManager().getEventsScheduled());
		rec.setValue("eventsProcessed", Server.getContextManager().getEventsProcessed());
        
        try {
            // Disk usage failures abort the status read just as an installation date failure does.
            rec.setValue("diskUtilization", getDiskUsageTable());
        } catch (IOException ex) {
            throw new ContextException(ex.getMessage(), ex);
        }
        return rec.wrap();
	}

    /**
     * Lists every file store of the default file system with its used-space percentage.
     */
    private DataTable getDiskUsageTable() throws IOException {
        FileSystem fs = FileSystems.getDefault();
        DataTable diskUsage = new SimpleDataTable(RootContext.VFT_DISK_UTILIZATION);
        for (FileStore fileStore : fs.getFileStores()){
                // Used percent is 100 minus the usable share: 25 GB usable of 100 GB total gives
                // 75.0; a store reporting zero total space gives NaN or an infinity.
                diskUsage.addRecord().addString(fileStore.toString()).addValue(100.0 - (((double) fileStore.getUsableSpace()/(double) fileStore.getTotalSpace()) * 100.0));
        }
        return diskUsage;
    }
	
	public DataTable getVdatabase(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		// The database variables delegate to the DAO factory of the server context manager; the
		// cast assumes that manager type.
		ServerContextManager cm = ((ServerContextManager) getContextManager());
		return cm.getDaoFactory().getStatistics();
	}
	
	public DataTable getVdatabaseConnection(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		ServerContextManager cm = ((ServerContextManager) getContextManager());
		return cm.getDaoFactory().getConnectionStatistics();
	}
	
	public DataTable getVtables(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		ServerContextManager cm = ((ServerContextManager) getContextManager());
		return cm.getDaoFactory().getTableStatistics();
	}
	
	public DataTable getVdatabaseCluster(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		ServerContextManager cm = ((ServerContextManager) getContextManager());
		return cm.getDaoFactory().getClusterDao().getStatus();
	}
	
	/**
	 * Visits every context in the tree, adds one row per context and keeps running totals, then
	 * appends a total row.
	 */
	public DataTable getVsysinfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		final DataTable res = new SimpleDataTable(def.getFormat());
		
		// Holders give the anonymous visitor mutable totals, since the visitor can only capture
		// final references.
		final Holder<Integer> contextCount = new Holder(0);
		final Holder<Integer> variableCount = new Holder(0);
		final Holder<Integer> functionCount = new Holder(0);
		final Holder<Integer> eventCount = new Holder(0);
		final Holder<Integer> actionCount = new Holder(0);
		final Holder<Long> variablesRead = new Holder(0L);
		final Holder<Long> variablesWritten = new Holder(0L);
		final Holder<Long> functionsCalled = new Holder(0L);
		final Holder<Long> eventsFired = new Holder(0L);
		final Holder<Long> eventHandleOffers = new Holder(0L);
		final Holder<Long> eventHandleExecutions = new Holder(0L);
		final Holder<Long> listenerCount = new Holder(0L);
		final Holder<Long> eventQueuesLength = new Holder(0L);
		
		this.accept(new DefaultContextVisitor(true)
		{
			@Override
			public void visit(Context context) throws ContextException
			{
				ServerContext lsc = (ServerContext) context;
				
				// Definitions are listed with the context manager's own caller controller, not the
				// requesting caller, so the counts do not depend on who asks.
				List<VariableDefinition> variables = context.getVariableDefinitions(getContextManager().getCallerController());
				int vc = variables.size();
				long reads = 0, writes = 0;
				for (VariableDefinition def : variables)
				{
					reads += context.getVariableData(def.getName()).getGetCount();
					writes += context.getVariableData(def.getName()).getSetCount();
				}
				
				List<FunctionDefinition> functions = context.getFunctionDefinitions(getContextManager().getCallerController());
				int fc = functions.size();
				long calls = 0;
				for (FunctionDefinition def : functions)
					calls += context.getFunctionData(def.getName()).getExecutionCount();
				
				List<EventDefinition> events = context.getEventDefinitions(getContextManager().getCallerController());
				int ec = events.size();
				long fires = 0, handleOffers = 0, handleExecutions = 0, listeners = 0, queueLength = 0;
				for (EventDefinition def : events)
				{
					fires += context.getEventData(def.getName()).getFireCount();
					handleOffers += context.getEventData(def.getName()).getHandleOffers();
					handleExecutions += context.getEventData(def.getName()).getHandleExecutions();
					listeners += context.getEventData(def.getName()).getListenersCount();
					queueLength += context.getEventData(def.getName()).getQueueLength();
				}
				
				List<ActionDefinition> actions = lsc.getActionDefinitions(getContextManager().getCallerController());
				int ac = actions.size();
				
				// All holder and table updates happen under a lock on res, so totals and rows stay
				// consistent even if visit runs on several threads.
				synchronized (res)
				{
					contextCount.put(contextCount.get() + 1);
					variableCount.put(variableCount.get() + vc);
					functionCount.put(functionCount.get() + fc);
					eventCount.put(eventCount.get() + ec);
					actionCount.put(actionCount.get() + ac);
					variablesRead.put(variablesRead.get() + reads);
					variablesWritten.put(variablesWritten.get() + writes);
					functionsCalled.put(functionsCalled.get() + calls);
					eventsFired.put(eventsFired.get() + fires);
					eventHandleOffers.put(eventHandleOffers.get() + handleOffers);
					eventHandleExecutions.put(eventHandleExecutions.get() + handleExecutions);
					listenerCount.put(listenerCount.get() + listeners);
					eventQueuesLength.put(eventQueuesLength.get() + queueLength);
					
					DataRecord rec = res.addRecord();
					rec.addString(context.toDetailedString());
					rec.addInt(vc);
					rec.addInt(fc);
					rec.addInt(ec);
					rec.addInt(ac);
					rec.addLong(reads);
					rec.addLong(writes);
					rec.addLong(calls);
					rec.addLong(fires);
					rec.addLong(handleOffers);
					rec.addLong(handleExecutions);
					rec.addLong(listeners);
					rec.addLong(queueLength);
					
				}
			}
		});
		
		// Sorting comes before the total row is added, so the total always stays last.
		res.sort("context", true);
		
		DataRecord rec = res.addRecord();
		// The total label includes the context count, e.g. three visited contexts give "total
		// (…3…)" through the srvContextCount pattern.
		rec.addString(Cres.get().getString("total") + " (" + MessageFormat.format(Lsres.get().getString("srvContextCount"), contextCount.get()) + ")");
		rec.addInt(variableCount.get());
		rec.addInt(functionCount.get());
		rec.addInt(eventCount.get());
		rec.addInt(actionCount.get());
		rec.addLong(variablesRead.get());
		rec.addLong(variablesWritten.get());
		rec.addLong(functionsCalled.get());
		rec.addLong(eventsFired.get());
		rec.addLong(eventHandleOffers.get());
		rec.addLong(eventHandleExecutions.get());
		rec.addLong(listenerCount.get());
		rec.addLong(eventQueuesLength.get());
		
		return res;
	}
	
	public DataTable getVdeviceStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable res = new SimpleDataTable(def.getFormat());
		
		DataRecord rec = res.addRecord();
		// These are server-wide totals kept statically by DefaultDeviceContext, not sums over the
		// context tree.
		rec.setValue("variablesRead", DefaultDeviceContext.getTotalVariableReads());
		rec.setValue("variablesWritten", DefaultDeviceContext.getTotalVariableWrites());
		rec.setValue("functionsCalled", DefaultDeviceContext.getTotalFunctionCalls());
		rec.setValue("eventsFired", DefaultDeviceContext.getTotalEvents());
		
		return res;
	}
	
	public DataTable getVenvironment(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable sysinfo = new SimpleDataTable(def.getFormat());
		
		// Copying into a TreeMap sorts the properties by key, so rows come out alphabetically.
		TreeMap properties = new TreeMap(System.getProperties());
		
		for (Object property : properties.keySet())
		{
			// Each value is looked up again in the live properties and converted with toString.
			sysinfo.addRecord().addString(property.toString()).addString(System.getProperties().get(property).toString());
		}
		
		return sysinfo;
	}
	
	public DataTable getVconnections(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable sysinfo = new SimpleDataTable(def.getFormat());
		
		for (CallerController cc : AbstractCallerController.getControllers())
		{
			// Only named, non-headless, logged-in callers are listed.
			if (cc.getUsername() != null && !cc.isHeadless() && cc.isLoggedIn())
			{
				UserContext userContext = UserManager.getUserContext(getContextManager(), cc.getUsername());
				
				DataRecord rec = sysinfo.addRecord();
				// The user context's string form is preferred, with the raw username used when no
				// context exists.
				rec.setValue("user", userContext != null ? userContext.toString() : cc.getUsername());
				rec.setValue("login", cc.getEffectiveUsername());
				rec.setValue("type", cc.getType());
				rec.setValue("date", cc.getCreationTime());
				rec.setValue("address", cc.getAddress());
				
				try
				{
					// Callers that are not client caller controllers fail the cast here; the empty
					// catch leaves their two event counters unset and keeps the row.
					ClientController clientController = ((ClientController.ClientCallerController) cc).getClientController();
					rec.setValue("eventsQueued", clientController.getPendingEventsCount());
					rec.setValue("eventsDiscarded", clientController.getDiscardedEventsCount());
				}
				catch (Exception ex)
				{
				}
			}
		}
		
		return sysinfo;
	}
	
	public DataTable getVcluster(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable nodes = new SimpleDataTable(def.getFormat());
		
		ClusterController controller = Server.getClusterController();
		// Without a cluster controller the table is empty.
		if (controller != null)
		{
			for (ClusterNodeStatus ns : controller.getStatuses())
			{
				DataRecord rec = nodes.addRecord();
				rec.addString(ns.getId());
				rec.addInt(ns.getRole());
				Date hbt = ns.getLastHeartBeatTime();
				// Milliseconds since the last heartbeat: a heartbeat 1,500 ms ago gives 1500, and
				// no heartbeat gives null.
				rec.addLong(hbt != null ? System.currentTimeMillis() - hbt.getTime() : null);
			}
		}
		
		return nodes;
	}
	
	public DataTable getVthreads(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable res = new SimpleDataTable(def.getFormat());
		
		// One snapshot of all live threads with their stacks; threads may end or start right after
		// it is taken.
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		
		for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet())
		{
			Thread t = entry.getKey();
			
			DataRecord rec = res.addRecord();
			rec.addLong(t.getId());
			rec.addString(t.getName());
			rec.addString(t.getThreadGroup() != null ? t.getThreadGroup().getName() : null);
			rec.addInt(t.getPriority());
			rec.addString(t.getState().toString());
			rec.addBoolean(t.isDaemon());
			rec.addBoolean(t.isInterrupted());
			
			StackTraceElement[] elements = entry.getValue();
			rec.addDataTable(ThreadUtils.createStackTraceTable(elements));
		}
		
		// Rows are sorted by thread name, ascending.
		res.sort("name", true);
		
		return res;
	}
	
	public DataTable getVthreadStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		DataRecord resultRecord = new DataRecord(def.getFormat());
		resultRecord.setValue("live", threadMXBean.getThreadCount());
		resultRecord.setValue("maximumLive", threadMXBean.getPeakThreadCount());
		resultRecord.setValue("totalStarted", threadMXBean.getTotalStartedThreadCount());
		
		return resultRecord.wrap();
	}
	
	public DataTable getVpools(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable res = new SimpleDataTable(def.getFormat());
		
		// Each registered pool fills one row, named by its descriptor's description.
		for (Map.Entry<ThreadPoolDescriptor, ThreadPoolExecutor> entry : Server.getThreadPoolManager().getPools().entrySet())
			initThreadPoolRecord(res.addRecord(), entry.getKey().getDescription(), entry.getValue());
		
		return res;
	}
	
	/**
	 * Appends pool counters positionally. A null pool leaves the record untouched, and a null name
	 * skips the name value, so the counters fill the record from its current position.
	 */
	public static void initThreadPoolRecord(DataRecord rec, String poolName, ThreadPoolExecutor pool)
	{
		if (pool == null)
			return;
		
		if (poolName != null)
			rec.addString(poolName);
		rec.addInt(pool.getActiveCount());
		rec.addLong(pool.getCompletedTaskCount());
		rec.addLong(pool.getTaskCount());
		rec.addInt(pool.getCorePoolSize());
		rec.addInt(pool.getLargestPoolSize());
		rec.addInt(pool.getMaximumPoolSize());
		// Queue length is the number of tasks waiting in the pool's queue at this instant.
		rec.addInt(pool.getQueue().size());
	}
	
	/**
	 * Like pluginGroupsTable, but adds for each group the count of devices using it and the count
	 * of its registered variables.
	 */
	private DataTable extendedPluginGroupsTable(License license, CallerController caller) throws ContextException
	{
		SecurityDirector sd = Server.getSecurityDirector();
		
		DataTable tblPluginGroups = new SimpleDataTable(VFT_EXTENDED_LICENSE_PLUGIN_GROUPS);
		String deviceCountCaption = Lsres.get().getString("deviceCount");
		String variableCountCaption = Lsres.get().getString("variableCount");
		for (PluginGroup pluginGroup : license.getPluginGroups().values())
		{
			DataRecord rec = tblPluginGroups.addRecord();
			HashMap<String, String> devices = sd.getDevicesForGroup(pluginGroup);
			int deviceCount = devices.size();
			int variableCount = PluginGroupVariableRegistry.getPluginGroupVariableCount(sd.getPluginGroupName(pluginGroup));
			rec.addString(pluginGroup.getDescription());
			rec.addString(pluginGroup.getPlugins() == null ? null : StringUtils.print(pluginGroup.getPlugins()));
			rec.addString(pluginGroup.getPlugins() == null ? null : StringUtils.print(pluginGroup.getProperties()));
			// Example: 3 devices and 120 variables give "<deviceCount caption> 3, <variableCount
			// caption> 120"; a group with no plugin list gets an empty string.
			rec.addString(pluginGroup.getPlugins() == null ? "" : String.format("%s %d, %s %d", deviceCountCaption, deviceCount, variableCountCaption, variableCount));
		}
		return tblPluginGroups;
	}
	
	public DataTable getVlicense(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		// Values are added positionally in VFT_LICENSE order.
		DataRecord res = new DataRecord(def.getFormat());
		
		SecurityDirector sd = Server.getSecurityDirector();
		License license = sd.getLicense();
		res.addDate(license.getDate());
		res.addString(license.getHolder());
		res.addString(license.getVersion());
		// Non-positive trial periods and remaining days are stored as null rather than 0.
		res.addInt(license.getPeriod() > 0 ? license.getPeriod() : null);
		int remainingTrialDays = LicenseManager.getRemainingTrial(license);
		res.addInt(remainingTrialDays > 0 ? remainingTrialDays : null);
		res.addInt(license.getDevices());
		res.addInt(sd.getCurrentDeviceNumber());
		res.addString(LicenseManager.getKey());
		
		// The plugin groups table is added only when the license has groups; otherwise no value is
		// added for that field.
		if (license.hasPluginGroups())
		{
			DataTable tblPluginGroups = extendedPluginGroupsTable(license, caller);
			res.addDataTable(tblPluginGroups);
		}
		
		return res.wrap();
	}
	
	public DataTable getVplugins(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		DataTable plugins = new SimpleDataTable(def.getFormat());
		
		ServerPluginDirector pluginDirector = Server.getPluginDirector();
		
		if (pluginDirector != null)
		{
			for (PluginDescriptor pd : pluginDirector.getPluginManager().getRegistry().getPluginDescriptors())
			{
				// Plugins without documentation text are skipped entirely; the text serves as the
				// plugin name.
				String name = pd.getDocumentation() != null ? pd.getDocumentation().getText() : null;
				if (name == null)
					continue;
				// One row per extension, so a plugin with two extensions gives two rows.
				for (Extension ext : pd.getExtensions())
				{
					DataRecord rec = plugins.addRecord();
					rec.addString(ext.getId());
					rec.addString(ext.getExtendedPointId());
					rec.addString(name);
				}
			}
		}
		
		// Rows are sorted by extension point ID.
		plugins.sort("type", true);
		
		return plugins;
	}
	
	public DataTable getVmodules(VariableDefinition def, CallerController controller, RequestController rc) throws ContextException
	{
		DataTable modules = new SimpleDataTable(def.getFormat());
		
		DataTable storeInfo = ModulesManager.loadStoreInfo();
		// With no store info rows the table stays empty; otherwise the installed modules table is
		// copied into this variable's format.
		if (storeInfo.getRecordCount() > 0)
		{
			
			DataTable installedModules = ModulesManager.loadStoreInfo().rec().getDataTable("modulesInstalled");
			DataTableReplication.copy(installedModules, modules, true);
		}
		
		return modules;
	}
	
	public DataTable getVeventRuleStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		
		DataTable stats = new SimpleDataTable(def.getFormat());
		// Reports the current counters of each event processing rule.
		for (EventProcessingRule rule : Server.getEventProcessingManager().getRules())
		{
			DataRecord rec = stats.addRecord();
			rec.addString(rule.getMask());
			rec.addString(rule.getEvent());
			rec.addLong(rule.getFiltered());
			rec.addLong(rule.getSaved());
			rec.addLong(rule.getDuplicates());
		}
		
		return stats;
	}
	
	public DataTable getVeventQueueStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		Map<String, Long> eventQueueStatistics = getContextManager().getEventQueueStatistics();
		DataTable eventStatisticsTable = new SimpleDataTable(def.getFormat());
		// One row per context entry of the queue statistics map.
		for (Map.Entry entry : eventQueueStatistics.entrySet())
		{
			DataRecord record = eventStatisticsTable.addRecord();
			record.setValue("context", entry.getKey());
			record.setValue("eventCount", entry.getValue());
		}
		return eventStatisticsTable;
	}
	
	public DataTable getVeventStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		try
		{
			DataTable res = new SimpleDataTable(def.getFormat());
			
			List<EventStorage> storages = new LinkedList<EventStorage>();
			
			// The default storage comes first, followed by every other configured storage.
			storages.add(Server.getDaoFactory().getEventDao().getStorageManager().getDefaultStorage());
			storages.addAll(Server.getDaoFactory().getEventDao().getStorageManager().getStorages());
			
			for (EventStorage es : storages)
			{
				// Feedback naming the storage is sent before each storage is queried.
				caller.sendFeedback(2, es.toString());
				
				try
				{
					// Tables that store both context and name get per-context and per-name counts
					// with a total row; other tables only get a single row count.
					if (es.isPersistContext() && es.isPersistName())
					{
						String query = "SELECT context, name, COUNT(*) as cnt FROM " + es.getTable() + " GROUP BY context, name ORDER BY cnt desc";
						List<Object[]> rs = Server.getDaoFactory().getGenericDao().executeSelectQuery(query);
						long total = 0;
						for (Object[] oa : rs)
						{
							DataRecord rec = res.addRecord();
							rec.addString(es.getTable());
							rec.addString(oa[0].toString());
							rec.addString(oa[1].toString());
							long num = Util.convertToNumber(oa[2], false, false).longValue();
							rec.addLong(num);
							total += num;
						}
						
						// Total row for this table, e.g. counts 40 and 2 give 42, with null
						// context and event.
						DataRecord rec = res.addRecord();
						rec.addString(Cres.get().getString("total") + ": " + es.getTable());
						rec.addString(null);
						rec.addString(null);
						rec.addLong(total);
					}
					else
					{
						String query = "SELECT COUNT(*) as cnt FROM " + es.getTable() + "";
						List<Object[]> rs = Server.getDaoFactory().getGenericDao().executeSelectQuery(query);
						DataRecord rec = res.addRecord();
						rec.addString(es.getTable());
						rec.addString(null);
						rec.addString(null);
						rec.addLong(Util.convertToNumber(rs.get(0), false, false).longValue());
					}
				}
				catch (Exception ex)
				{
					// A failing storage is logged and skipped, so the other storages still report.
					Log.DATABASE.error("Error getting statistics for event storage: " + es, ex);
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			throw new ContextException(ex);
		}
	}
	
	public DataTable getVvariableStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
	{
		try
		{
			DataTable res = new SimpleDataTable(def.getFormat());
			
			// Counts property rows per context, largest first.
			String query = "SELECT key.context, COUNT(*) as cnt FROM ag_properties GROUP BY key.context ORDER BY cnt desc";
			List<Object[]> rs = Server.getDaoFactory().getGenericDao().executeSelectQuery(query);
			
			for (Object[] oa : rs)
			{
				DataRecord rec = res.addRecord();
				rec.addString(oa[0].toString());
				rec.addLong(Util.convertToNumber(oa[1], false, false).longValue());
			}
			
			return res;
		}
		catch (Exception ex)
		{
			throw new ContextException(ex);
		}
	}
	
	public DataTable callFregister(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		// Administrators in the root may register users even when self-registration is off, and
		// they may choose the new user's permissions.
		boolean adminInRoot = checkPermissions(ServerPermissionChecker.getAdminPermissions(), caller, this, def);
		
		if (!Server.getConfig().isUsersSelfRegistration() && !adminInRoot)
		{
			throw new ContextException(Lsres.get().getString("userUsersSelfRegDisabled"));
		}
		
		// Builds a User bean from the input row using the function's input format.
		User user = DataTableConversion.beanFromTable(parameters, User.class, def.getInputFormat(), true);
		
		String err = UserUtils.checkUsername(user.getName());
		if (err != null)
		{
			throw new ContextException(err);
		}
		
		// The password and its repetition must match exactly.
		if (!user.getPassword().equals(parameters.rec().getString("passwordRe")))
		{
			throw new ContextException(Lsres.get().getString("userPasswordsAreNotEqual"));
		}
		
		// An existing user context with that name blocks the registration.
		if (get(ContextUtils.userContextPath(user.getName()), getContextManager().getCallerController()) != null)
		{
			throw new ContextException(Lsres.get().getString("userUserAlreadyExists") + ": " + user.getName());
		}
		
		Context configContext = getContextManager().get("config", getContextManager().getCallerController());
		
		// Password policy is checked only when the config context exists.
		if (configContext != null)
		{
			DataRecord passwordSettings = configContext.getVariable("passwordSettings", Server.getCallerController()).rec();
			err = UserUtils.checkPassword(caller, passwordSettings, user.getName(), user.getPassword());
			if (err != null)
			{
				throw new ContextException(err);
			}
		}
		
		Log.USERS.info("Registering new user '" + user.getName() + "'");
		
		Context usersContext = getChild("users", getContextManager().getCallerController());
		// The user is created through the users context's "create" function, which produces the
		// user context read back on the next line.
		usersContext.callFunction("create", getContextManager().getCallerController(), DataTableConversion.beanToTable(user, UserUtils.FORMAT, true));
		
		Context userContext = usersContext.getChild(user.getName(), getContextManager().getCallerController());
		DataTable accountSettings = userContext.getVariable("settings", getContextManager().getCallerController());
		// The account is disabled first, so a rejection by the activation expression below leaves
		// the created user in place with enabled false.
		accountSettings.rec().setValue("enabled", false);
		
		userContext.setVariable("settings", getContextManager().getCallerController(), accountSettings);
		
		// Non-admin callers always get manager rights on their own resources and observer rights
		// on admin and global resources.
		String ownResourcePermissions = adminInRoot ? parameters.rec().getString("permissions") : "manager";
		String adminResourcePermissions = adminInRoot ? parameters.rec().getString("adminPermissions") : "observer";
		String globalResourcePermissions = adminInRoot ? parameters.rec().getString("globalPermissions") : "observer";
		
		// No default permissions table is written for a user named "admin".
		if (!user.getName().equals("admin"))
		{
			DataTable perms = UserUtils.getDefaultPermissionsTable(getContextManager(), caller, user.getName(),
					ownResourcePermissions, adminResourcePermissions, globalResourcePermissions);
			if (perms != null)
				userContext.setVariable("permissions", getContextManager().getCallerController(), perms);
		}
		
		String activationExpression = configContext != null
				? configContext.getVariable("authentication", getContextManager().getCallerController()).rec().getString("newUserActivationExpression")
				: null;
		
		// The activation expression is evaluated against the new user context; an empty expression
		// skips this step.
		if (activationExpression != null && !activationExpression.isEmpty())
		{
			Context defaultContext = userContext;
			DataTable defaultTable = null;
			Evaluator ev = new Evaluator(getContextManager(), defaultContext, defaultTable, getContextManager().getCallerController());
			
			try
			{
				Object result = ev.evaluate(new Expression(activationExpression));
				
				if (result != null)
				{
					if (result instanceof DataTable)
					{
						DataTable dt = (DataTable) result;
						
						// A null result, or a table whose first value is null, lets registration
						// continue; anything else, e.g. a string result, rejects it with that text
						// as the message.
						if (dt.getRecordCount() < 1 || dt.rec().getValue(0) != null)
							throw new ContextException(result.toString());
					}
					else
						throw new ContextException(result.toString());
				}
			}
			catch (SyntaxErrorException | EvaluationException e)
			{
				throw new ContextException(e);
			}
		}
		
		// The settings table is cloned if immutable before it is modified, then enabled is written
		// back.
		accountSettings = accountSettings.cloneIfImmutable();
		accountSettings.rec().setValue("enabled", true);
		userContext.setVariable("settings", getContextManager().getCallerController(), accountSettings);
		
		EventHelper.fireInfoEvent("administration", EventLevel.INFO, Lsres.get().getString("userNewUserRegistered") + user.getName());
		
		// Registration returns no table.
		return null;
	}
	
	public DataTable callFsessionGet(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		// With no parameter row, or with a null variable name, the function returns null.
		if (parameters.getRecordCount() == 0)
			return null;
		
		String variable = parameters.rec().getString("sessionVariable");
		ServerCallerData callerData = ((ServerCallerData) caller.getCallerData());
		// The "type" value is created on first read from the caller's type; after that it counts
		// as read-only in isImmutableVariable.
		if(variable != null && variable.equals("type") && callerData.getSessionValue(variable) == null){
			callerData.setSessionValue(variable, new SimpleDataTable(RootContext.VFT_SESSION_DEFAULT_VARIABLES, caller.getType()));
		}
		return variable != null ? callerData.getSessionValue(variable) : null;
	}
	
	public DataTable callFsessionSet(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		if (parameters.getRecordCount() == 0)
			return null;
		
		String variable = parameters.rec().getString("sessionVariable");
		
		DataTable newValue = parameters.rec().getDataTable("sessionValue");
		
		ServerCallerData callerData = ((ServerCallerData) caller.getCallerData());
		
		if (variable != null && newValue != null)
		{
			// Throws for read-only names before any value changes.
			isImmutableVariable(variable, callerData);
			
			DataTable oldValue = callerData.getSessionValue(variable);
			callerData.setSessionValue(variable, newValue);
			
			// Fires sessionVariableUpdated with the old value (null on first set) and the new one.
			fireEvent("sessionVariableUpdated", EventLevel.INFO, caller, new SimpleDataTable(EFT_SESSION_VARIABLE_UPDATED, variable, oldValue, newValue));
		}
		
		return null;
	}
	
	/**
	 * "username" and "login" can never be set this way, and "type" cannot once it has a value,
	 * e.g. after a sessionGet of "type".
	 */
	private void isImmutableVariable(String variable, ServerCallerData callerData) throws ContextException
	{
		if (variable.equals("username") 
				|| variable.equals("login") 
				|| (variable.equals("type") && callerData.getSessionValue(variable) != null))
            {
                throw new ContextException(MessageFormat.format(Cres.get().getString("conVarReadOnlyName"), variable));
            }
        }
    
	
	public DataTable callFchangePassword(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		// Uses the given username, or the caller's own when none is given; with neither, nothing
		// happens.
		String username = parameters.rec().getString("username") != null ? parameters.rec().getString("username") : caller.getUsername();
		if (username == null)
			return null;
		
		String oldPass = parameters.rec().getString("oldPassword");
		String newPass = parameters.rec().getString("newPassword");
		String rePass = parameters.rec().getString("repeatPassword");
		String oldPassMD5;
		try
		{
			// The old password is also hashed, so the check below accepts a stored value in either
			// plain or hashed form.
			oldPassMD5 = UserUtils.generatePasswordMD5Hash(oldPass);
		}
		catch (Exception ex)
		{
			throw new ContextException(ex);
		}
		UserContext userContext = UserManager.getUserContext(getContextManager(), username);
		User user = userContext != null ? userContext.getUser() : null;
		
		// An unknown user and a wrong old password give the same error text.
		if (user == null || !(oldPass.equals(user.getPassword()) || oldPassMD5.equals(user.getPassword())))
			throw new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
		
		// The new password must differ from the old one and must match its repetition.
		if (oldPass.equals(newPass))
		{
			throw new ContextException(Lsres.get().getString("userPasswordMatches"));
		}
		if (!newPass.equals(rePass))
		{
			throw new ContextException(Lsres.get().getString("userPasswordsAreNotEqual"));
		}
		Log.USERS.info("Changing password for user '" + username + "'");
		
		// A caller that is not logged in is logged in as the target user just for this write; the
		// finally block logs it out again even if the write fails.
		if (!caller.isLoggedIn())
		{
			try
			{
				PermissionsContext permissionsContext = UserManager.getPermissionsContext(getContextManager(), username);
				Permissions effectivePermissions = permissionsContext.getUserPermissions();
				caller.login(username, permissionsContext.getName(), effectivePermissions);
				
				userContext.setVariableField("childInfo", "password", newPass, caller);
			}
			finally
			{
				caller.logout();
			}
		}
		else
			userContext.setVariableField("childInfo", "password", newPass, caller);
		
		return null;
	}
	
	public DataTable callFlogin(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		String username = parameters.rec().getString("username");
		String password = parameters.rec().getString("password");
		
		String login = null;
		
		Context configContext = getContextManager().get("config", getContextManager().getCallerController());
		
		// Reads the concurrent login mode from the "authentication" settings of the config
		// context.
		int userConnectionMode = configContext.getVariable("authentication", getContextManager().getCallerController()).rec().getInt("userConnectionMode");
		
		// Unless concurrent logins are allowed, an existing interactive session of the same user
		// is either logged out (disconnect-last mode) or blocks this login.
		if (userConnectionMode != ConfigContextConstants.AUTHENTICATION_ALLOW_CONCURRENT)
		{
			for (CallerController cc : AbstractCallerController.getControllers())
			{
				if (username.equals(cc.getUsername()) && !cc.isHeadless() && cc.isLoggedIn())
				{
					if (userConnectionMode == ConfigContextConstants.AUTHENTICATION_DISCONNECT_LAST && cc.isLoggedIn())
					{
						this.callFunction("logout", cc);
					}
					else
						throw new ContextException(Lsres.get().getString("userAlreadyAuthenticated"));
				}
			}
		}
		
		Log.USERS.debug("Authenticating and authorizing user '" + username + "'");
		
		// A known local user is checked by password; an unknown name is passed to the external
		// authentication plugin named in the configuration.
		UserContext userContext = UserManager.getUserContext(getContextManager(), username);
		if (userContext == null)
		{
			DataTable authentication = configContext != null ? configContext.getVariable("authentication", getContextManager().getCallerController()) : null;
			String authPluginId = authentication != null ? authentication.rec().getString("externalAuthentication") : null;
			
			// Rejection errors here carry code "D" and the same invalid-username-or-password text.
			if (authPluginId == null)
			{
				ContextException ex = new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
				ex.setCode("D");
				throw ex;
			}
			
			ServerPluginDirector pluginDirector = Server.getPluginDirector();
			
			AuthPlugin authPlugin = pluginDirector != null ? pluginDirector.getAuthPlugin(authPluginId) : null;
			
			if (authPlugin == null)
			{
				ContextException ex = new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
				ex.setCode("D");
				throw ex;
			}
			
			String extUser;
			try
			{
				// The plugin returns the local user name to map to, or null when there is none.
				extUser = authPlugin.authenticate(username, password);
			}
			catch (PluginException ex)
			{
				ContextException cex = new ContextException(ex.getMessage(), ex);
				cex.setCode("D");
				throw cex;
			}
			
			if (extUser != null)
				userContext = (UserContext) getContextManager().get(ContextUtils.userContextPath(extUser), getContextManager().getCallerController());
			
			if (userContext == null)
			{
				ContextException ex = new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
				ex.setCode("D");
				throw ex;
			}
			
			// The entered name is kept as the login and the mapped local name becomes the
			// username.
			login = username;
			username = userContext.getName();
		}
		else
		{
			User user = userContext != null ? userContext.getUser() : null;
			if (user == null)
			{
				ContextException ex = new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
				ex.setCode("D");
				throw ex;
			}
			
			String md5Password;
			try
			{
				// The supplied password is hashed and compared with the stored value.
				md5Password = UserUtils.generatePasswordMD5Hash(password);
			}
			catch (Exception ex)
			{
				throw new ContextException(ex);
			}
			
			if (!user.getPassword().equals(md5Password))
			{
				try
				{
					// If the stored value is itself the plain password, hashing it matches, and
					// the login goes on with passwordUpdated set to false.
					String oldPasswordMD5 = UserUtils.generatePasswordMD5Hash(user.getPassword());
					if (oldPasswordMD5.equals(md5Password))
						userContext.setVariableField("childInfo", "passwordUpdated", false, getContextManager().getCallerController());
					else
					{
						EventHelper.fireInfoEvent("administration", EventLevel.INFO,
								MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userInvalidUsernameAndOrPwd"));
						ContextException ex = new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
						ex.setCode("D");
						throw ex;
					}
					
				}
				catch (Exception ex)
				{
					throw new ContextException(ex);
				}
			}
			
			// compareTo < 1 rejects expiration dates at or before now, e.g. expiring now or
			// yesterday, with code "AG-10001".
			if (user.getPasswordExpirationDate() != null && user.getPasswordExpirationDate().compareTo(new Date()) < 1)
			{
				ContextException loginEx = new ContextException(Lsres.get().getString("userExpiredPassword"));
				loginEx.setCode("AG-10001");
				throw loginEx;
			}
		}
		
		DataRecord accountSettings = ((DataTable) userContext.getVariable("settings", getContextManager().getCallerController())).rec();
		
		// The account settings checks run for both local and externally authenticated users.
		boolean accountEnabled = accountSettings.getBoolean("enabled");
		Date activationTime = (Date) accountSettings.getDate("activationTime");
		Date expirationTime = (Date) accountSettings.getDate("expirationTime");
		
		if (!accountEnabled)
		{
			EventHelper.fireInfoEvent("administration", EventLevel.INFO, 
					MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userAccountDisabled"));
			throw new ContextException(Lsres.get().getString("userAccountDisabled"));
		}
		
		Date currentTime = new Date();
		
		// An activation time in the future and an expiration time in the past each block the login
		// and fire an administration event.
		if (activationTime != null && activationTime.getTime() > currentTime.getTime())
		{
			EventHelper.fireInfoEvent("administration", 2, 
					MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userAccountNotActivated"));
			throw new ContextException(Lsres.get().getString("userAccountNotActivated"));
		}
		
		if (expirationTime != null && expirationTime.getTime() < currentTime.getTime())
		{
			EventHelper.fireInfoEvent("administration", 2,
					MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userAccountExpired"));
			throw new ContextException(Lsres.get().getString("userAccountExpired"));
		}
		
		PermissionsContext permissionsContext = UserManager.getPermissionsContext(getContextManager(), username);
		Permissions effectivePermissions = permissionsContext.getUserPermissions();
		// The caller is logged in with the local name, the optional external login and the user's
		// effective permissions.
		caller.login(userContext.getName(), login, effectivePermissions);
		
		userContext.setVariableField("status", "loginTime", new Date(), getContextManager().getCallerController());
		
		EventHelper.fireInfoEvent(userContext, EventLevel.INFO, Cres.get().getString("login") + " (" + caller.getType() + ", " + caller.getAddress() + ")");
		
		Context usersContext = userContext.getParent();
		
		// The users context's login event fires only when that context defines it.
		if (usersContext != null && usersContext.getEventDefinition("login") != null)
			usersContext.fireEvent("login", userContext.getName(), caller.getType(), caller.getAddress(), effectivePermissions.toString());
		
		// Logging in as admin or operator with the name as the password raises a warning event.
		if (username.equals("admin") && password.equals("admin"))
			EventHelper.fireInfoEvent("administration", EventLevel.WARNING, Lsres.get().getString("userAdminUsingDefaultPwd"));
		
		if (username.equals("operator") && password.equals("operator"))
			EventHelper.fireInfoEvent("administration", EventLevel.WARNING, Lsres.get().getString("userOperatorUsingDefaultPwd"));
		
		Log.USERS.info("Login successful for user '" + username + "' (" + (login != null ? "login '" + login + "', " : "") + "controller: " + caller + ")");
		
		// Session values are set after caller.login, so username and effective username are
		// available.
		setupCallerSessionVariables(caller);
		
		// Returns the final local username, which may differ from the entered name after external
		// authentication.
		return new SimpleDataTable(def.getOutputFormat(), username);
	}
	
	/**
	 * Stores username and login as single-value session tables; null names are skipped.
	 */
	private void setupCallerSessionVariables(CallerController callerController)
	{
		ServerCallerData serverData = (ServerCallerData) callerController.getCallerData();
		
		if (callerController.getUsername() != null)
			serverData.setSessionValue("username", new SimpleDataTable(RootContext.VFT_SESSION_DEFAULT_VARIABLES, callerController.getUsername()));
		
		if (callerController.getEffectiveUsername() != null)
			serverData.setSessionValue("login", new SimpleDataTable(RootContext.VFT_SESSION_DEFAULT_VARIABLES, callerController.getEffectiveUsername()));
	}
	
	public DataTable callFlogout(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		if (caller == null)
			return null;
		
		// Events and logging happen only for a named, logged-in caller.
		if (caller.getUsername() != null && caller.isLoggedIn())
		{
			Log.USERS.info("Logout successful for user '" + caller.getUsername() + "' (controller: " + caller + ")");
			
			Context usersContext = Server.getContextManager().get("users", caller);
			
			if (usersContext != null)
				usersContext.fireEvent("logout", caller.getUsername(), caller.getSessionID());
			
			Context userContext = Server.getContextManager().get(ContextUtils.userContextPath(caller.getUsername()), caller);
			
			if (userContext != null)
				EventHelper.fireInfoEvent(userContext, EventLevel.INFO, Cres.get().getString("logout") + " (" + caller.getType() + ", " + caller.getAddress() + ")");
		}
		
		// The caller is logged out in every case, including when it was not logged in.
		caller.logout();
		
		return null;
	}
	
	public DataTable callFexecuteNativeQuery(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
	{
		try
		{
			String query = parameters.rec().getString("query");
			boolean update = parameters.rec().getBoolean("update");
			
			ServerContextManager cm = (ServerContextManager) getContextManager();
			
			// With update set, the affected row count is returned in a single-row table; otherwise
			// the select result table comes back.
			if (update)
			{
				int rows = cm.getDaoFactory().getGenericDao().executeNativeUpdateQuery(query);
				return new DataRecord(
						new TableFormat(1, 1, "<rows><I><D=" + Lsres.get().getString("sqlAffectedRows") + ">"),
						rows).wrap();
			}
			else
			{
				return cm.getDaoFactory().getGenericDao().executeNativeSelectQuery(query);
			}
		}
		catch (Exception ex)
		{
			// Any failure is rethrown as a ContextException with the original message.
			throw new ContextException(ex.getMessage(), ex);
		}
	}
	
	private final FunctionImplementation defaultRestartImplementation = new FunctionImplementation()
	{
		@Override
		public DataTable execute(Context context, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
				throws ContextException
		{
			// Restart permission is checked before the parameters are read.
			ServerUtils.checkRestartAllowed();
			
			boolean instantly = parameters.rec().getBoolean("instantly");
			// Only an instant restart is carried out; a delayed request ends with an error.
			if (instantly)
				Server.restart();
			else
			{
				throw new ContextException("Job scheduler is not available");
			}
			return null;
		}
	};
	
	private final FunctionImplementation defaultStopImplementation = new FunctionImplementation()
	{
		@Override
		public DataTable execute(Context context, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
				throws ContextException
		{
			// Only an instant stop is carried out; a delayed request ends with an error.
			boolean instantly = parameters.rec().getBoolean("instantly");
			if (instantly)
				Server.stop();
			else
			{
				throw new ContextException("Job scheduler is not available");
			}
			return null;
		}
	};
	
	/**
	 * Each root context builds its own getFormat handler from the static factory.
	 */
	public final FunctionImplementation getFormatImplementation = getGetFormatImplementation();
	
	/**
	 * Returns true when configuration, event history or binary data storage uses a relational
	 * database; only when none of them does is the result false.
	 */
	private boolean hasRelationalDatabase()
	{
		
		DefaultServerConfig config = Server.getConfig();
		
		Integer configurationStorage = config.getDatabaseConfigurationStorage();
		Integer eventHistoryStorage = config.getDatabaseEventHistoryStorage();
		Integer binaryDataStorage = config.getDatabaseBinaryDataStorage();
		
		// Storage type 1 denotes a relational database
		if (configurationStorage.intValue() != 1 && eventHistoryStorage.intValue() != 1 && binaryDataStorage.intValue() != 1)
			return false;
		
		return true;
	}
	
}
