/*
 * Registers the WebLogic monitoring resources with the server: ten widget builders and one
 * dashboard builder go into the repository manager, five HTTP channel counters become statistics
 * channels, and synchronization options are declared for each WebLogic setting. The builders
 * create nothing at registration; their build methods take a username and create that user's
 * widget or dashboard. Each widget loads its template from an XML resource named after it and
 * joins a shared widget group. Dashboard elements refer to these widgets by the same name
 * constants, and each element is gated by a validity expression that checks for the setting it
 * reads.
 */
package com.renretec.linkserver.plugin.context.netmanagement.weblogic;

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
import com.renretec.linkserver.plugin.context.dashboards.DataTableElementBuilder;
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
 * Holds only static constants and static methods, so it keeps no state between calls;
 * createResources is the only non-private entry point.
 */
public class WebLogicMonitoring {
	
	/**
	 * Names the dashboard resource, is the Lres key for its description, and is quoted into the
	 * dashboard title expression.
	 */
	private static final String WEB_LOGIC = "webLogic";
    /**
     * Used as the Lres key for the resource category text and also as the name of the widget group
     * that every widget joins.
     */
    private static final String WEB_LOGIC_MONITOTING = "webLogicMonitoring";
	/**
	 * Dashboard-level gate: hasVariable is true only for a context that has the
	 * webLogicServerRuntime setting. The setting name is written into the literal here, so
	 * renaming WEB_LOGIC_SERVER_RUNTIME does not update it.
	 */
	private static final String WEB_LOGIC_VALIDITY_EXPRESSION="hasVariable({.:}, \"webLogicServerRuntime\")";
	
	/**
	 * Widget names. Each one is also the base name of the XML template resource loaded in
	 * createWidget and the Lres key for the widget's description.
	 */
	private static final String WEB_LOGIC_INFORMATION = "webLogicInformation";
	private static final String WEB_LOGIC_CLASSES = "webLogicClasses";
	private static final String WEB_LOGIC_HEAP_MEMORY = "webLogicHeapMemory";
	private static final String WEB_LOGIC_HTTP_CHANNELS_TRAFIC = "webLogicHttpChannelsTraffic";
	private static final String WEB_LOGIC_NON_HEAP_MEMORY = "webLogicNonHeapMemory";
	private static final String WEB_LOGIC_SERVER_HTTP_MESAGES = "webLogicServerHttpMessages";
	private static final String WEB_LOGIC_SUBSYSTEMS_HEALTH = "webLogicSubsystemsHealth";
	
	/**
	 * Names of two JTA data-table elements, also used as Lres keys for their titles; they are not
	 * widgets and have no template.
	 */
	private static final String WEB_LOGIC_JTA_COMMITED = "webLogicJtaCommited";
	private static final String WEB_LOGIC_JTA_ROLLED_BACK = "webLogicJtaRolledBack";
	/**
	 * Statistics channel names defined in createChannels. WEB_LOGIC_SERVER_HTTP_ACCEPT_COUNT is
	 * also a widget name.
	 */
	private static final String WEB_LOGIC_SERVER_HTTP_MESAGES_SENT_COUNT = "webLogicServerHttpMessagesSentCount";
	private static final String WEB_LOGIC_SERVER_HTTP_ACCEPT_COUNT = "webLogicServerHttpAcceptCount";
	private static final String WEB_LOGIC_BYTES_SENT_COUNT = "webLogicServerHttpBytesSentCount";
	private static final String WEB_LOGIC_BYTES_RECEIVED_COUNT = "webLogicServerHttpBytesReceivedCount";
	private static final String WEB_LOGIC_MESAGES_RECEIVED_COUNT = "webLogicServerHttpMessagesReceivedCount";
	
	/**
	 * Field names in each row of the HTTP channels runtime table. Each becomes a Reference inside
	 * the expression for one statistics channel.
	 */
	private static final String WEB_LOGIC_SERVER_HTTP_MESAGES_SENT_COUNT_REFERENCE = "MessagesSentCount";	
	private static final String WEB_LOGIC_SERVER_HTTP_ACCEPT_COUNT_REFERENCE = "AcceptCount";	
	private static final String WEB_LOGIC_BYTES_SENT_COUNT_REFERENCE = "BytesSentCount";	
	private static final String WEB_LOGIC_BYTES_RECEIVED_COUNT_REFERENCE = "BytesReceivedCount"; 
	private static final String WEB_LOGIC_MESAGES_RECEIVED_COUNT_REFERENCE = "MessagesReceivedCount";
	
	/**
	 * Setting names for the device manager. These two get the longer second synchronization value
	 * (1800000L); every other setting gets 60000L.
	 */
	public static final String WEB_LOGIC_RUNTIME_IMPL = "webLogicRuntimeImpl";
	public static final String WEB_LOGIC_OPERATING_SYSTEM = "webLogicOperatingSystem";
	
	public static final String WEB_LOGIC_CLASS_LOADING = "webLogicClassLoading";
	public static final String WEB_LOGIC_COMPILATION = "webLogicCompilation";
	public static final String WEB_LOGIC_MEMORY = "webLogicMemory";
	public static final String WEB_LOGIC_THREADS = "webLogicThreads";
	
	/**
	 * WEB_LOGIC_SERVER_HTTP_CHANNELS_RUNTIME is the source table for all five statistics channels;
	 * the plain channels runtime feeds a dashboard table and gates two widgets.
	 */
	public static final String WEB_LOGIC_SERVER_CHANNELS_RUNTIME = "webLogicServerChannelsRuntime"; 
	public static final String WEB_LOGIC_SERVER_HTTP_CHANNELS_RUNTIME = "webLogicServerHttpChannelsRuntime";
	public static final String WEB_LOGIC_SERVER_RUNTIME = "webLogicServerRuntime";
	
	public static final String WEB_LOGIC_JDBC_SERVICE_RUNTIME = "webLogicJdbcServiceRuntime"; 
	public static final String WEB_LOGIC_JTA_RUNTIME = "webLogicJtaRuntime";
	public static final String WEB_LOGIC_JMS_RUNTIME = "webLogicJmsRuntime"; 
	public static final String WEB_LOGIC_SAF_RUNTIME = "webLogicSafRuntime";
	public static final String WEB_LOGIC_WLS_DIAGNOSTICS = "webLogicWlsDiagnostics";
	public static final String WEB_LOGIC_WLS = "webLogicWls";
	public static final String WEB_LOGIC_SERVER_SECURITY_RUNTIME = "webLogicServerSecurityRuntime"; 
	public static final String WEB_LOGIC_JVM_RUNTIME =  "webLogicJvmRuntime"; 
	public static final String WEB_LOGIC_CONNECTOR_SERVICE_RUNTIME = "webLogicConnectorServiceRuntime";
	public static final String WEB_LOGIC_TIME_SERVICE_RUNTIME = "webLogicTimeServiceRuntime";
	public static final String WEB_LOGIC_WORK_MANAGER_RUNTIME = "webLogicWorkManagerRuntime";
	public static final String WEB_LOGIC_MAX_THREADS_CONSTRAINT_RUNTIME = "webLogicMaxThreadsConstraintRuntime";
	public static final String WEB_LOGIC_MIN_THREADS_CONSTRAINT_RUNTIME = "webLogicMinThreadsConstraintRuntime";
	
	/**
	 * Runs the four registrations in a fixed order: widgets, dashboard, statistics channels,
	 * synchronization options.
	 */
	public static void createResources() {
		createWidgets();
		createDashboards();
		createChannels();
		setSynchronizationOptions();
	}

	/**
	 * Each description is looked up in Lres with a literal key equal to the constant's value. If a
	 * constant's value changes, its literal key here must change too, or the description lookup
	 * drifts away from the widget name.
	 */
	private static void createWidgets() {
        createWidget(WEB_LOGIC_INFORMATION, Lres.get().getString("webLogicInformation"));
        createWidget(WEB_LOGIC_CLASSES, Lres.get().getString("webLogicClasses"));  
        createWidget(WEB_LOGIC_HEAP_MEMORY, Lres.get().getString("webLogicHeapMemory"));  
        createWidget(WEB_LOGIC_HTTP_CHANNELS_TRAFIC, Lres.get().getString("webLogicHttpChannelsTraffic"));  
        createWidget(WEB_LOGIC_NON_HEAP_MEMORY, Lres.get().getString("webLogicNonHeapMemory"));  
        createWidget(WEB_LOGIC_SERVER_HTTP_ACCEPT_COUNT, Lres.get().getString("webLogicServerHttpAcceptCount"));  
        createWidget(WEB_LOGIC_SERVER_HTTP_MESAGES, Lres.get().getString("webLogicServerHttpMessages"));  
        // WEB_LOGIC_THREADS and WEB_LOGIC_SERVER_CHANNELS_RUNTIME are setting names reused as
        // widget names, so webLogicThreads.xml and webLogicServerChannelsRuntime.xml must exist as
        // template resources.
        createWidget(WEB_LOGIC_THREADS, Lres.get().getString("webLogicThreads"));    
        createWidget(WEB_LOGIC_SERVER_CHANNELS_RUNTIME, Lres.get().getString("webLogicServerChannelsRuntime"));   
        createWidget(WEB_LOGIC_SUBSYSTEMS_HEALTH, Lres.get().getString("webLogicSubsystemsHealth"));   
	}
	
	/**
	 * Registers one deferred widget builder. The builder receives the widgets context path made
	 * from "%", the widget name, the "widget" and "rcNM" strings from Cres, the group text from
	 * Lres and the given description.
	 */
	private static void createWidget(final String name, final String description) {
		RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils
						.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"),
						Lres.get().getString(WEB_LOGIC_MONITOTING), description, true) {

					@Override
					public void build(String username) throws ContextException {
						// Runs once for each username passed to build, so a separate widget and
						// group membership is created in that user's widgets context.
						WidgetManager widgetManager = WidgetManager.get();

						// getName and getDescription return the name and description given to the
						// builder's constructor, so the widget takes exactly the values passed to
						// createWidget.
						Widget hostInfo = new Widget(getName(), getDescription());

						try {
							// getClass() here is the anonymous subclass, which sits in this
							// package, so the resource path is resolved relative to the package.
							// For example, WEB_LOGIC_INFORMATION loads webLogicInformation.xml
							// from the weblogic package directory.
							hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
						} catch (Exception ex) {
							// Any failure while reading or importing the template is rethrown as
							// ContextException, so build fails before the widget is created.
							throw new ContextException(ex);
						}

						// The widget must be created first, because addToGroup adds it by the path
						// of the context returned here.
						WidgetContext widgetContext = widgetManager.create(username, hostInfo);
						addToGroup(username, widgetContext, WEB_LOGIC_MONITOTING,
								Lres.get().getString(WEB_LOGIC_MONITOTING));
					}
				});
	}
	
	private static void createDashboards() {
		// Registers the single dashboard builder. Its buildContext creates the dashboard for the
		// user and returns its context to the base builder.
		RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(
						ContextUtils.dashboardsContextPath("%"), WEB_LOGIC, Cres.get().getString("dashboard"),
						Cres.get().getString("rcNM"), Lres.get().getString(WEB_LOGIC_MONITOTING), Lres.get()
								.getString(WEB_LOGIC), true) {

					@Override
					public EditableChildContext buildContext(String username) throws ContextException {
						DashboardManager dashboardManager = DashboardManager.get();

						Dashboard dashboard = new Dashboard(getName(), getDescription());
						// The title is an expression: the quoted literal 'webLogic  - ' joined
						// with the value of {.#description}. For example, a description of "Node
						// 1" gives "webLogic  - Node 1", with the two spaces kept.
						dashboard.setTitle("'" + WEB_LOGIC + "  - ' + {.#description}");
						dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
						// The two columns match the first WindowLocation argument used below,
						// which is 0 or 1 for each element.
						dashboard.setColumns(2);
						dashboard.setType(Dashboard.TYPE_RELATIVE);
						// The dashboard gate and the element gates below are separate expressions.
						// An element is gated by its own hasVariable check on the setting it
						// displays.
						dashboard.setValidityExpression(WEB_LOGIC_VALIDITY_EXPRESSION);
						
						// The listener is built on the device context path made from "*" and "*"
						// and watches the "synchronized" event, which ties the validity check to
						// device synchronization.
						ValidityListenerInfo listenerInfo = new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized");
						dashboard.addValidityListener(listenerInfo);

						// The dashboard context must exist before elements are added, because
						// addElement takes it as its target.
						DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

						DashboardElementBuilder builder;
												
						// Each element follows the same pattern: make a builder with an Lres title
						// and a name, set its validity expression, build it for the user at a
						// column and size, then add it. The second constructor argument is the
						// widget name from createWidgets.
						builder = new WidgetElementBuilder(Lres.get().getString(WEB_LOGIC_INFORMATION), WEB_LOGIC_INFORMATION);
						builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_SERVER_RUNTIME + "\")");
						// The information widget is 700 by 600, twice the height of most other
						// elements in column 0.
						dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 600))));
						
						// The subsystem health widget uses the same server-runtime gate as the
						// information widget, so both show or hide together.
						builder = new WidgetElementBuilder(Lres.get().getString(WEB_LOGIC_SUBSYSTEMS_HEALTH), WEB_LOGIC_SUBSYSTEMS_HEALTH);
						builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_SERVER_RUNTIME + "\")");
						dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
						
						// A data table shows the subtable of the named setting restricted to the
						// quoted columns. The validity check below uses the same setting, so the
						// table appears only when that setting exists.
						builder = new DataTableElementBuilder("subtable({.:webLogicServerChannelsRuntime},\"Name\",\"PublicURL\",\"BytesSentCount\",\"BytesReceivedCount\",\"ConnectionsCount\",\"AcceptCount\",\"MessagesSentCount\",\"MessagesReceivedCount\")", Lres.get().getString("webLogicServerChannelsRuntime"), "webLogicServerChannelsRuntime");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_SERVER_CHANNELS_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
                                        700, 300))));
                        
                        // The traffic widget is gated on the HTTP channels runtime setting, while
                        // the messages and accept-count widgets below are gated on the server
                        // channels runtime setting.
                        builder = new WidgetElementBuilder(Lres.get().getString(WEB_LOGIC_HTTP_CHANNELS_TRAFIC), WEB_LOGIC_HTTP_CHANNELS_TRAFIC);
						builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_SERVER_HTTP_CHANNELS_RUNTIME + "\")");
						dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
						
						builder = new WidgetElementBuilder(Lres.get().getString(WEB_LOGIC_SERVER_HTTP_MESAGES), WEB_LOGIC_SERVER_HTTP_MESAGES);
						builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_SERVER_CHANNELS_RUNTIME + "\")");
						dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
						
						builder = new WidgetElementBuilder(Lres.get().getString(WEB_LOGIC_SERVER_HTTP_ACCEPT_COUNT), WEB_LOGIC_SERVER_HTTP_ACCEPT_COUNT);
						builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_SERVER_CHANNELS_RUNTIME + "\")");
						dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
						
						// Shows eight columns of the min threads constraint setting in column 0.
						builder = new DataTableElementBuilder("subtable({.:webLogicMinThreadsConstraintRuntime},\"Name\",\"MustRunCount\",\"PendingRequests\",\"CompletedRequests\",\"ExecutingRequests\",\"OutOfOrderExecutionCount\",\"CurrentWaitTime\",\"MaxWaitTime\")", Lres.get().getString("webLogicMinThreadsConstraintRuntime"), "webLogicMinThreadsConstraintRuntime");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_MIN_THREADS_CONSTRAINT_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
                                        700, 300))));
                        
                        // The max threads constraint table has only three columns, so it is given
                        // a height of 200 instead of 300.
                        builder = new DataTableElementBuilder("subtable({.:webLogicMaxThreadsConstraintRuntime},\"Name\",\"ExecutingRequests\",\"DeferredRequests\")", Lres.get().getString("webLogicMaxThreadsConstraintRuntime"), "webLogicMaxThreadsConstraintRuntime");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_MAX_THREADS_CONSTRAINT_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
                                        700, 200))));
                        
                        //Column 1
                        
                        builder = new WidgetElementBuilder(Lres.get().getString(WEB_LOGIC_HEAP_MEMORY), WEB_LOGIC_HEAP_MEMORY);
						// Heap and non-heap widgets are both gated on the single memory setting.
						builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_MEMORY + "\")");
						dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
						
						builder = new WidgetElementBuilder(Lres.get().getString(WEB_LOGIC_NON_HEAP_MEMORY), WEB_LOGIC_NON_HEAP_MEMORY);
						builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_MEMORY + "\")");
						dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
						
						// The threads widget uses one constant for both its widget name and its
						// gating setting.
						builder = new WidgetElementBuilder(Lres.get().getString(WEB_LOGIC_THREADS), WEB_LOGIC_THREADS);
						builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_THREADS + "\")");
						dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
						
						builder = new WidgetElementBuilder(Lres.get().getString(WEB_LOGIC_CLASSES), WEB_LOGIC_CLASSES);
						// The classes widget is gated on the class loading setting, not on a
						// setting named after the widget.
						builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_CLASS_LOADING + "\")");
						dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
						
						// From here on, the data tables use a height of 150.
						builder = new DataTableElementBuilder("subtable({.:webLogicServerSecurityRuntime},\"Name\",\"LockedUsersCurrentCount\",\"UserLockoutTotalCount\",\"UnlockedUsersTotalCount\",\"InvalidLoginAttemptsTotalCount\",\"InvalidLoginUsersHighCount\")", Lres.get().getString("webLogicServerSecurityRuntime"), "webLogicServerSecurityRuntime");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_SERVER_SECURITY_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
                                        700, 150))));
                        
                        builder = new DataTableElementBuilder("subtable({.:webLogicConnectorServiceRuntime},\"Name\",\"RACount\",\"ActiveRACount\",\"ConnectionPoolCurrentCount\",\"ConnectionPoolsTotalCount\")", Lres.get().getString("webLogicConnectorServiceRuntime"), "webLogicConnectorServiceRuntime");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_CONNECTOR_SERVICE_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
                                        700, 150))));
                        
                        // Three tables read the same JTA runtime setting with different column
                        // sets: totals here, rolled-back counts next, committed counts after that.
                        // All three share one validity check.
                        builder = new DataTableElementBuilder("subtable({.:webLogicJtaRuntime},\"Name\",\"ActiveTransactionsTotalCount\",\"TransactionTotalCount\",\"TransactionAbandonedTotalCount\",\"TransactionHeuristicsTotalCount\",\"SecondsActiveTotalCount\")", Lres.get().getString("webLogicJtaRuntime"), "webLogicJtaRuntime");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_JTA_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
                                        700, 150))));
                        
                        // Its title and element name come from WEB_LOGIC_JTA_ROLLED_BACK, not from
                        // the setting name, so it can sit beside the other JTA table.
                        builder = new DataTableElementBuilder("subtable({.:webLogicJtaRuntime},\"Name\",\"TransactionRolledBackTimeoutTotalCount\",\"TransactionRolledBackResourceTotalCount\",\"TransactionRolledBackAppTotalCount\",\"TransactionRolledBackSystemTotalCount\",\"TransactionRolledBackTotalCount\")", Lres.get().getString(WEB_LOGIC_JTA_ROLLED_BACK), WEB_LOGIC_JTA_ROLLED_BACK);
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_JTA_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
                                        700, 150))));
                        
                        builder = new DataTableElementBuilder("subtable({.:webLogicJtaRuntime},\"Name\",\"TransactionCommittedTotalCount\",\"TransactionTwoPhaseCommittedTotalCount\",\"TransactionLLRCommittedTotalCount\",\"TransactionOneResourceOnePhaseCommittedTotalCount\",\"TransactionNoResourcesCommittedTotalCount\",\"TransactionReadOnlyOnePhaseCommittedTotalCount\")", Lres.get().getString(WEB_LOGIC_JTA_COMMITED), WEB_LOGIC_JTA_COMMITED);
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_JTA_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
                                        700, 150))));
                        
                        // Shows connection and JMS server counts from the JMS runtime setting.
                        builder = new DataTableElementBuilder("subtable({.:webLogicJmsRuntime},\"Name\",\"ConnectionsCurrentCount\",\"ConnectionsTotalCount\",\"ConnectionsHighCount\",\"JMSServersCurrentCount\",\"JMSServersTotalCount\")", Lres.get().getString("webLogicJmsRuntime"), "webLogicJmsRuntime");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_JMS_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
                                        700, 150))));
                        
                        // This table and the next select the same eight columns from two different
                        // settings, the diagnostics setting and the wls setting.
                        builder = new DataTableElementBuilder(" subtable({.:webLogicWlsDiagnostics},\"Name\",\"ObjectCount\",\"UpdateCount\",\"CreateCount\",\"DeleteCount\",\"PhysicalWriteCount\",\"AllocatedIoBufferBytes\",\"AllocatedWindowBufferBytes\")", Lres.get().getString("webLogicWlsDiagnostics"), "webLogicWlsDiagnostics");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_WLS_DIAGNOSTICS + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
                                        700, 150))));
                        
                        builder = new DataTableElementBuilder(" subtable({.:webLogicWls},\"Name\",\"ObjectCount\",\"UpdateCount\",\"CreateCount\",\"DeleteCount\",\"PhysicalWriteCount\",\"AllocatedIoBufferBytes\",\"AllocatedWindowBufferBytes\")", Lres.get().getString("webLogicWls"), "webLogicWls");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_WLS + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
                                        700, 150))));
                        
                        // Shows execution and trigger counts from the time service runtime
                        // setting.
                        builder = new DataTableElementBuilder("subtable({.:webLogicTimeServiceRuntime},\"Name\",\"ExecutionsPerMinute\",\"ExecutionCount\",\"ScheduledTriggerCount\",\"ExceptionCount\")", Lres.get().getString("webLogicTimeServiceRuntime"), "webLogicTimeServiceRuntime");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_TIME_SERVICE_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
                                        700, 150))));
                        
                        // The work manager table is given column 0 and a height of 250.
                        builder = new DataTableElementBuilder("subtable({.:webLogicWorkManagerRuntime},\"Name\",\"CompletedRequests\",\"PendingRequests\",\"StuckThreadCount\",\"Type\",\"ModuleName\",\"ApplicationName\")", Lres.get().getString("webLogicWorkManagerRuntime"), "webLogicWorkManagerRuntime");
                        builder.setValidityExpression("hasVariable({.:},\"" + WEB_LOGIC_WORK_MANAGER_RUNTIME + "\")");
                        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
                                        700, 250))));
												
						// Returns the context with every element already added.
						return dashboardContext;
					}
				});
	}

    /**
     * Defines five statistics channels over the rows of the HTTP channels runtime table. Each one
     * reads one counter field through an Expression with a single Reference.
     */
    private static void createChannels() {
        ChannelProperties storage;
        
        // A fresh ChannelProperties is made for each channel. The local variable is only reused,
        // so no settings carry over from one channel to the next.
        storage = new ChannelProperties(new Expression(new Reference(WEB_LOGIC_SERVER_HTTP_MESAGES_SENT_COUNT_REFERENCE)));
        // The rrd4j COUNTER type stores a per-second rate taken from the difference between
        // successive readings. For example, readings of 1000 and then 1600, sixty seconds apart,
        // store 10.
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        // Arguments are the channel name, the source setting, the storage properties, and false.
        Server.getStatisticsManager().defineStatisticsChannel(WEB_LOGIC_SERVER_HTTP_MESAGES_SENT_COUNT, WEB_LOGIC_SERVER_HTTP_CHANNELS_RUNTIME, storage, false);
        
        storage = new ChannelProperties(new Expression(new Reference(WEB_LOGIC_SERVER_HTTP_ACCEPT_COUNT_REFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        // The channel name equals the accept-count widget name.
        Server.getStatisticsManager().defineStatisticsChannel(WEB_LOGIC_SERVER_HTTP_ACCEPT_COUNT, WEB_LOGIC_SERVER_HTTP_CHANNELS_RUNTIME, storage, false);
        
        storage = new ChannelProperties(new Expression(new Reference(WEB_LOGIC_BYTES_SENT_COUNT_REFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        Server.getStatisticsManager().defineStatisticsChannel(WEB_LOGIC_BYTES_SENT_COUNT, WEB_LOGIC_SERVER_HTTP_CHANNELS_RUNTIME, storage, false);
        
        storage = new ChannelProperties(new Expression(new Reference(WEB_LOGIC_BYTES_RECEIVED_COUNT_REFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        Server.getStatisticsManager().defineStatisticsChannel(WEB_LOGIC_BYTES_RECEIVED_COUNT, WEB_LOGIC_SERVER_HTTP_CHANNELS_RUNTIME, storage, false);
        
        storage = new ChannelProperties(new Expression(new Reference(WEB_LOGIC_MESAGES_RECEIVED_COUNT_REFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        Server.getStatisticsManager().defineStatisticsChannel(WEB_LOGIC_MESAGES_RECEIVED_COUNT, WEB_LOGIC_SERVER_HTTP_CHANNELS_RUNTIME, storage, false);
    }
	
	 /**
	  * Every call passes 604800000L as the first value. The second value is 1800000L for the
	  * runtime-impl and operating-system settings and 60000L for all others. Each call also passes
	  * false.
	  */
	 private static void setSynchronizationOptions() {
	 	
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_RUNTIME_IMPL, new SettingSynchronizationOptions(604800000L, 1800000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_OPERATING_SYSTEM, new SettingSynchronizationOptions(604800000L, 1800000L), false);
          
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_CLASS_LOADING, new SettingSynchronizationOptions(604800000L, 60000L), false);
          // The compilation, JDBC, SAF and JVM runtime settings get options here but have no
          // dashboard element.
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_COMPILATION, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_MEMORY, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_MEMORY, new SettingSynchronizationOptions(604800000L,60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_SERVER_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_SERVER_CHANNELS_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_THREADS, new SettingSynchronizationOptions(604800000L,60000L), false);
          
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_SERVER_CHANNELS_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_SERVER_HTTP_CHANNELS_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_SERVER_RUNTIME, new SettingSynchronizationOptions(604800000L,60000L), false);

          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_JDBC_SERVICE_RUNTIME, new SettingSynchronizationOptions(604800000L,60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_JTA_RUNTIME, new SettingSynchronizationOptions(604800000L,60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_JMS_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_SAF_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_WLS_DIAGNOSTICS, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_WLS, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_SERVER_SECURITY_RUNTIME, new SettingSynchronizationOptions(604800000L,60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_JVM_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_CONNECTOR_SERVICE_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_TIME_SERVICE_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_WORK_MANAGER_RUNTIME, new SettingSynchronizationOptions(604800000L, 60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_MAX_THREADS_CONSTRAINT_RUNTIME, new SettingSynchronizationOptions(604800000L,60000L), false);
          Server.getDeviceManager().defineSynchronizationOptions(WEB_LOGIC_MIN_THREADS_CONSTRAINT_RUNTIME, new SettingSynchronizationOptions(604800000L,60000L), false);
    }
	 	 	 
    /**
     * Finds the group named groupName in the user's widget groups context and creates it only when
     * the lookup returns null, then adds the widget by its context path. Every widget build calls
     * this with the same name and description.
     */
    private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException {
        GroupManager groupManager = GroupManager.get();
        WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
        GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);

        // Looking the group up by name first means the group is created only when getGroupContext
        // finds none, so repeated widget builds reuse it.
        DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
        if (defaultGroupContext == null) {
            // The new group takes the given name and description; the third constructor argument
            // is true.
            Group group = new Group(groupName, groupDescription, true);
            defaultGroupContext = groupManager.create(widgetGroupsContext, group);
        }
        // The widget is added by path, not by context object, so this needs the path of the
        // context that was already created.
        groupManager.addMember(defaultGroupContext, context.getPath());
    }
}
