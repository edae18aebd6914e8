/*
 * Registers Oracle database monitoring resources with the server: fourteen widget builders, one
 * dashboard builder, four statistics channels and fourteen sets of synchronization options.
 * createResources is the only public entry point and runs those four steps in a fixed order.
 * Widget and dashboard builders are only registered with the repository manager here; their build
 * methods run later for a given user name. The string constants tie everything together: one name
 * serves as the widget name, the localized description key, the device variable tested by the
 * dashboard, and the synchronization options key. The dashboard is gated on database devices whose
 * connection URL starts with jdbc:oracle, and each of its elements is gated on the device having
 * the matching variable.
 */
package com.renretec.linkserver.plugin.context.netmanagement.oracle;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.WidgetElementBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.dashboard.NetworkManagementGroupResourceBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.awt.Dimension;

import org.rrd4j.DsType;

/**
 * Holds only static members; all behaviour is reached through createResources.
 */
public class OracleMonitoring
{
	/**
	 * Dashboard name and the localization key for the dashboard's description.
	 */
	private static final String ORACLE = "oracle";
	/**
	 * Widget group name that every created widget joins, and the localization key for that group's
	 * description.
	 */
	private static final String ORACLE_MONITORING = "oracleMonitoring";
	
	/**
	 * Same string value as ORACLE_OVERVIEW, so either constant resolves the same widget and
	 * variable.
	 */
	public static final String ORACLE_QUERY_OVERVIEW = "oracleOverview";

	public static final String ORACLE_PREFIX = "jdbc:oracle";
	public static final String ORACLE_VALIDITY_EXPRESSION = "{.:#type}==\"device.database\" && startsWith({connectionProperties$url},\"" + ORACLE_PREFIX + "\")";
	/**
	 * Each of these fourteen names is at once a widget name, an Lres key, a device variable name
	 * and a synchronization options key, so renaming one means renaming the XML template file as
	 * well.
	 */
	public static final String ORACLE_SESSIONS = "oracleSessions";
	public static final String ORACLE_BUFFER_HIT_RATIO = "oracleBufferHitRatio";
	public static final String ORACLE_ROLLBACK_SEGMENT = "oracleRollbackSegment";
	public static final String ORACLE_SGA = "oracleSga";
	public static final String ORACLE_SUSAUX = "oracleSusaux";
	public static final String ORACLE_TABLESPACE = "oracleTablespace";
	public static final String ORACLE_PHYSICAL_IO = "oraclePhysicalIO";
	public static final String ORACLE_LOGICAL_IO = "oracleLogicalIO";
	public static final String ORACLE_OVERVIEW = "oracleOverview";
	public static final String ORACLE_USERS = "oracleUsers";
	public static final String ORACLE_TABLESPACE_USAGE = "oracleTablespaceUsage";
	public static final String ORACLE_REDO_LOGS_USAGE = "oracleRedoLogsUsage";
	public static final String ORACLE_BLOCKING_LOCKS = "oracleBlockingLocks";
	public static final String ORACLE_SERVER_PROCESSES = "oracleServerProcesses";
	/**
	 * Field names within the IO variables that the statistics channel expressions read.
	 */
	private static final String ORACLE_REFERENCE_READ = "read";
	private static final String ORACLE_REFERENCE_WRITE = "write";
	/**
	 * Statistics channel names; each physical or logical pair shares one source variable.
	 */
	private static final String ORACLE_LOGICAL_READ = "oracleLogicalRead";
	private static final String ORACLE_LOGICAL_WRITE = "oracleLogicalWrite";
	private static final String ORACLE_PHYSICAL_READ = "oraclePhysicalRead";
	private static final String ORACLE_PHYSICAL_WRITE = "oraclePhysicalWrite";

	/**
	 * Widgets are registered before the dashboard that refers to them by name, and the channels
	 * and sync options are then defined for the same variable names.
	 */
	public static void createResources()
	{
		createWidgets();
		createDashboards();
		createChannels();
		setSynchronizationOptions();
	}
	
	/**
	 * The name must equal the base name of an XML template stored next to this class, since the
	 * template is looked up as name + ".xml" relative to this package.
	 */
	private static void createWidget(final String name, final String description)
	{
		// Registration does not create anything yet; the anonymous builder captures name, and the
		// widget is created only when build is called with a user name.
		RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("oracleMonitoring"), description, true)
			{
				@Override
				public void build(String username) throws ContextException
				{
					Widget hostInfo = new Widget(getName(), getDescription());
					
					try
					{
						// Any failure while importing the template is rethrown as a
						// ContextException, so no widget is created and the group is left
						// untouched.
						hostInfo.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(name + ".xml")));

					}
					catch (Exception ex)
					{
						throw new ContextException(ex);
					}
					
					// The widget context has to exist first because addToGroup registers it by its
					// path.
					WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
					addToGroup(username, widgetContext, ORACLE_MONITORING, Lres.get().getString("oracleMonitoring"));
				}
			});
	}

	/**
	 * The literal names equal the values of the matching constants, which keeps widget names in
	 * step with the dashboard elements and variable names.
	 */
	private static void createWidgets()
	{
		createWidget("oracleSessions", Lres.get().getString(ORACLE_SESSIONS));
		createWidget("oracleBufferHitRatio", Lres.get().getString(ORACLE_BUFFER_HIT_RATIO));
		createWidget("oracleSga", Lres.get().getString(ORACLE_SGA));
		createWidget("oracleRollbackSegment", Lres.get().getString(ORACLE_ROLLBACK_SEGMENT));
		createWidget("oracleSusaux", Lres.get().getString(ORACLE_SUSAUX));
		createWidget("oracleTablespace", Lres.get().getString(ORACLE_TABLESPACE));
		createWidget("oracleOverview", Lres.get().getString(ORACLE_OVERVIEW));
		createWidget("oracleUsers", Lres.get().getString(ORACLE_USERS));
		createWidget("oraclePhysicalIO", Lres.get().getString(ORACLE_PHYSICAL_IO));
		createWidget("oracleLogicalIO", Lres.get().getString(ORACLE_LOGICAL_IO));
		createWidget("oracleRedoLogsUsage", Lres.get().getString(ORACLE_REDO_LOGS_USAGE));
		createWidget("oracleTablespaceUsage", Lres.get().getString(ORACLE_TABLESPACE_USAGE));
		createWidget("oracleBlockingLocks", Lres.get().getString(ORACLE_BLOCKING_LOCKS));
		createWidget("oracleServerProcesses", Lres.get().getString(ORACLE_SERVER_PROCESSES));
	}

	/**
	 * Registers one dashboard named ORACLE, built per user, that shows all fourteen widgets.
	 */
	private static void createDashboards()
	{
		RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), ORACLE, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(ORACLE_MONITORING), Lres.get().getString(ORACLE), true)
			{
				@Override
				public EditableChildContext buildContext(String username) throws ContextException
				{
					DashboardManager dashboardManager = DashboardManager.get();
					
					Dashboard dashboard = new Dashboard(getName(), getDescription());
					// Expression title: 'Oracle  - ' followed by the device's description.
					dashboard.setTitle("'Oracle  - ' + {.#description}");
					dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
					// Two columns; the elements below pass only 0 or 1 as the first WindowLocation
					// argument, seven elements each.
					dashboard.setColumns(2);
					dashboard.setType(Dashboard.TYPE_RELATIVE);
					dashboard.setValidityExpression(ORACLE_VALIDITY_EXPRESSION);
					// Ties the dashboard's validity to the synchronized event of the device paths
					// matched by the two wildcard arguments.
					dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
					
					// The dashboard context must exist before any element can be added to it.
					DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

					// Each element points to a widget by its constant name and is valid only where
					// the device has a variable of the same name, so a device without, say,
					// oracleSga shows no SGA element.
					DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_OVERVIEW), ORACLE_OVERVIEW);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_OVERVIEW + "\")");
					// Every element is 700 wide; heights are 350 for overview and buffer hit
					// ratio, 500 for tablespace, SGA and susaux, and 300 for the rest.
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 350))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_PHYSICAL_IO), ORACLE_PHYSICAL_IO);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_PHYSICAL_IO + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_LOGICAL_IO), ORACLE_LOGICAL_IO);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_LOGICAL_IO + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_TABLESPACE), ORACLE_TABLESPACE);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_TABLESPACE + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 500))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_SGA), ORACLE_SGA);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_SGA + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 500))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_SUSAUX), ORACLE_SUSAUX);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_SUSAUX + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 500))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_BUFFER_HIT_RATIO), ORACLE_BUFFER_HIT_RATIO);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_BUFFER_HIT_RATIO + "\")");
					// Elements from here on use 1 as the first WindowLocation argument.
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 350))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_SERVER_PROCESSES), ORACLE_SERVER_PROCESSES);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_SERVER_PROCESSES + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_USERS), ORACLE_USERS);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_USERS + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_TABLESPACE_USAGE), ORACLE_TABLESPACE_USAGE);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_TABLESPACE_USAGE + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_REDO_LOGS_USAGE), ORACLE_REDO_LOGS_USAGE);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_REDO_LOGS_USAGE + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_SESSIONS), ORACLE_SESSIONS);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_SESSIONS + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_ROLLBACK_SEGMENT), ORACLE_ROLLBACK_SEGMENT);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_ROLLBACK_SEGMENT + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
					
					builder = new WidgetElementBuilder(Lres.get().getString(ORACLE_BLOCKING_LOCKS), ORACLE_BLOCKING_LOCKS);
					builder.setValidityExpression("hasVariable({.:},\"" + ORACLE_BLOCKING_LOCKS + "\")");
					dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

					// The returned context is the dashboard with all fourteen elements already
					// attached.
					return dashboardContext;
				}
			});
	}

	/**
	 * Defines four channels: physical read and write both draw on the oraclePhysicalIO variable,
	 * and logical read and write both draw on oracleLogicalIO, taking the read and write fields
	 * respectively.
	 */
	private static void createChannels()
	{
		// A fresh ChannelProperties is built for every channel, so no two channels share a
		// properties object.
		ChannelProperties storage = new ChannelProperties(new Expression(new Reference(ORACLE_REFERENCE_READ)));
		// COUNTER stores the per-second rate between successive samples; a read value going from
		// 1000 to 1600 across 60 seconds is recorded as 10 per second.
		storage.setType(DsType.COUNTER.toString());
		Server.getStatisticsManager().defineStatisticsChannel(ORACLE_PHYSICAL_READ, ORACLE_PHYSICAL_IO, storage, false);
		storage = new ChannelProperties(new Expression(new Reference(ORACLE_REFERENCE_WRITE)));
		storage.setType(DsType.COUNTER.toString());
		Server.getStatisticsManager().defineStatisticsChannel(ORACLE_PHYSICAL_WRITE, ORACLE_PHYSICAL_IO, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(ORACLE_REFERENCE_READ)));
		storage.setType(DsType.COUNTER.toString());
		Server.getStatisticsManager().defineStatisticsChannel(ORACLE_LOGICAL_READ, ORACLE_LOGICAL_IO, storage, false);
		storage = new ChannelProperties(new Expression(new Reference(ORACLE_REFERENCE_WRITE)));
		storage.setType(DsType.COUNTER.toString());
		Server.getStatisticsManager().defineStatisticsChannel(ORACLE_LOGICAL_WRITE, ORACLE_LOGICAL_IO, storage, false);
	}
	
	/**
	 * Every variable gets the same pair of values: 604800000 ms is seven days and 60000 ms is one
	 * minute.
	 */
	private static void setSynchronizationOptions()
	{
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_SESSIONS, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_BUFFER_HIT_RATIO, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_ROLLBACK_SEGMENT, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_SGA, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_SUSAUX, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_TABLESPACE, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_PHYSICAL_IO, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_LOGICAL_IO, new SettingSynchronizationOptions(604800000L, 60000L), false);

		// The remaining six variables, which have no statistics channels, get the same options.
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_OVERVIEW, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_USERS, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_TABLESPACE_USAGE, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_REDO_LOGS_USAGE, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_BLOCKING_LOCKS, new SettingSynchronizationOptions(604800000L, 60000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(ORACLE_SERVER_PROCESSES, new SettingSynchronizationOptions(604800000L, 60000L), false);
	}

	/**
	 * Looks up the named group among the user's widget groups and creates it when absent, so the
	 * first widget built for a user creates the group and later widgets reuse it.
	 */
	private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException
	{
		GroupManager groupManager = GroupManager.get();
		WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
		GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
		DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName); 

		// Null means no group with this name exists yet in the user's widget groups.
		if (defaultGroupContext == null)
		{
			Group group = new Group(groupName, groupDescription, true);
			defaultGroupContext = groupManager.create(widgetGroupsContext, group);
		}

		// Membership is recorded by the widget context's path rather than by the context object.
		groupManager.addMember(defaultGroupContext, context.getPath());
	}
}
