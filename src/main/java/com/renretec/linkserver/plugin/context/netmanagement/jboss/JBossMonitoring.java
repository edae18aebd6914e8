/*
 * Registers JBoss monitoring resources through static calls only, with no instance state. Eleven
 * widget builders and one dashboard builder go to RepositoryManager, eleven statistics channels go
 * to the statistics manager, and twelve option sets go to the device manager. Each builder works
 * per username when the repository runs it. A widget build loads an XML template stored next to
 * this class, creates the widget for that user and files it into one shared widget group. The
 * dashboard build creates a two-column dashboard whose elements point back at those widgets by
 * name, so the constants keep all these names in step.
 */
package com.renretec.linkserver.plugin.context.netmanagement.jboss;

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
 * The Class JBossMonitoring defines the widgets, dashboard, statistics channels
 * and synchronization options for JBoss monitoring.
 *  
 *  All the widgets, channels and settings used here start with the
 *  "jBoss"
 *  prefix.
 *  
 *  Widgets are created first, then a dashboard which contains all the created widgets.
 *  After that, statistics channels are defined for the counters and
 *  synchronization options are set for the JBoss settings.
 *  
 */
public class JBossMonitoring {

    /**
     * Used as the dashboard's name and as the Lres key of its description.
     */
    private static final String JBOSS = "jBoss";
    /**
     * Serves both as the widget group name and as the Lres key of that group's description, so
     * every widget built here ends up in a group named by this string.
     */
    private static final String JBOSS_MONITORING = "jBossMonitoring";
    /**
     * Set as the dashboard's validity expression. The quoted variable name is the same string as
     * JBOSS_SERVER, which also gets synchronization options below, so renaming one means changing
     * the other.
     */
    private static final String JBOSS_VALIDITY_EXPRESSION = "hasVariable({.:}, \"jBossServer\")";

    /**
     * Widget names from here to JBOSS_TRAFFIC each play three roles: the resource file stem (name
     * plus ".xml"), the Lres key of the description, and the name a dashboard element uses to pair
     * with the widget.
     */
    private static final String JBOSS_ERRORS = "jBossErrors";
    private static final String JBOSS_HEAP_MEMORY = "jBossHeapMemory";
    private static final String JBOSS_INFORMATION = "jBossInformation";
    private static final String JBOSS_CLASSES = "jBossClasses";
    private static final String JBOSS_NON_HEAP_MEMORY = "jBossNonHeapMemory";
    private static final String JBOSS_REQUESTS = "jBossRequests";
    private static final String JBOSS_TRAFFIC = "jBossTraffic";
    
    //Object names for server
    public static final String JBOSS_SOSKETS = "jBossSockets";
    /**
     * Setting names from here down get synchronization options in setSynchronizationOptions.
     * JBOSS_THREADS, JBOSS_SERVER_ENVIRONMENT and JBOSS_SOSKETS also name widgets, so one string
     * serves both roles.
     */
    public static final String JBOSS_SERVER_DELEGATE = "jBossServerDelegate";
    public static final String JBOSS_RUNTIME_IMPL = "jBossRuntimeImpl";
    public static final String JBOSS_OPERATING_SYSTEM = "jBossOperatingSystem";
    public static final String JBOSS_CLASS_LOADING = "jBossClassLoading";
    public static final String JBOSS_SERVER_CONFIG = "jBossServerConfig"; 
    public static final String JBOSS_SERVER = "jBossServer";
    public static final String JBOSS_MEMORY = "jBossMemory";
    public static final String JBOSS_THREADS = "jBossThreads";
    public static final String JBOSS_SERVER_ENVIRONMENT = "jBossServerEnvironment";
    
    //Connector Monitoring Attributes
    public static final String JBOSS_CONNECTOR = "jBossConnector";
    /**
     * Each JBOSS_CONNECTOR_* name below is paired with a JBOSS_REFFERENCE_* value. The first names
     * the statistics channel and the second is the attribute referenced by that channel's
     * expression.
     */
    private static final String JBOSS_CONNECTOR_ERROR_COUNT = "jBossConnectorErrorCount";
    private static final String JBOSS_REFFERENCE_ERROR_COUNT = "errorCount";
    private static final String JBOSS_CONNECTOR_REQUEST_COUNT = "jBossConnectorRequestCount";
    private static final String JBOSS_REFFERENCE_REQUEST_COUNT = "requestCount";
    private static final String JBOSS_CONNECTOR_BYTES_SENT = "jBossConnectorBytesSent";
    private static final String JBOSS_REFFERENCE_BYTES_SENT = "bytesSent";
    private static final String JBOSS_CONNECTOR_BYTES_RECEIVED = "jBossConnectorBytesReceived";
    private static final String JBOSS_REFFERENCE_BYTES_RECEIVED = "bytesReceived";
	
	//Transaction Monitoring Attributes
    public static final String JBOSS_TRANSACTIONS = "jBossTransactions";
    /**
     * JBOSS_TRANSACTIONS is used three ways: as a widget name, as the name of the channel built on
     * this reference, and as a synchronization setting name.
     */
    private static final String JBOSS_REFFERENCE_TRANSACTIONS = "numberOfTransactions";
    private static final String JBOSS_OF_INFLIGHT_TRANSACTIONS = "jBossOfInflightTransactions";
    private static final String JBOSS_REFFERENCE_OF_INFLIGHT_TRANSACTIONS = "numberOfInflightTransactions";
    private static final String JBOSS_ROLLBACKS = "jBossRollbacks";
    private static final String JBOSS_REFFERENCE_ROLLBACKS = "numberOfResourceRollbacks";
    private static final String JBOSS_TIMED_OUT_TRANSACTIONS = "jBossTimedOutTransactions";
    private static final String JBOSS_REFFERENCE_TIMED_OUT_TRANSACTIONS = "numberOfTimedOutTransactions";
    private static final String JBOSS_ABORTED_TRANSACTIONS = "jBossAbortedTransactions";
    private static final String JBOSS_REFFERENCE_ABORTED_TRANSACTIONS = "numberOfAbortedTransactions";
    private static final String JBOSS_NESTED_TRANSACTIONS = "jBossNestedTransactions";
    private static final String JBOSS_REFFERENCE_NESTED_TRANSACTIONS = "numberOfNestedTransactions";
    private static final String JBOSS_COMMITTED_TRANSACTIONS = "jBossCommittedTransactions";
    private static final String JBOSS_REFFERENCE_COMMITTED_TRANSACTIONS = "numberOfCommittedTransactions";
	
    /**
     * Creates JBoss Monitoring resources -  Widgets, Dashboard, Statistics Channels, Synchronization Options
     */
    static public void createResources() {
    	// Widgets are registered before the dashboard that lists them. Each call only registers
    	// definitions; the building happens when RepositoryManager runs a builder for a user.
    	createWidgets();
    	createDashboards();
    	createChannels();
    	setSynchronizationOptions();
    }

    
    /**
     * Registers one widget builder. The name selects both the widget name and its template
     * resource, and descr becomes the builder description that build reads back through
     * getDescription.
     */
    private static void createWidget(final String name, String descr){
		// The anonymous builder captures name, so each registered builder loads its own template.
		// The leading 1 and the trailing false are passed to DefaultResourceBuilder unchanged,
		// together with the same "%" path argument for every widget.
		RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString(JBOSS_MONITORING), descr, false) {
	    	@Override
	    	public void build(String username) throws ContextException {
			Widget hostInfo = new Widget(getName(), getDescription());


				try {
					// getClass() is the anonymous subclass, which lives in this package, so the
					// relative resource name is resolved in this package's directory. For example,
					// JBOSS_ERRORS loads jBossErrors.xml from there.
					hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
				} catch(Exception ex) {
					// Any failure while reading or importing the template is rethrown as
					// ContextException, so build stops before the widget is created or grouped.
					throw new ContextException(ex);
				}

			// The widget is created in the user's context first, because addToGroup needs its
			// path.
			WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
			// The group name and description are the same for every widget, so all eleven widgets
			// land in one group for each user.
			addToGroup(username, widgetContext, JBOSS_MONITORING, Lres.get().getString(JBOSS_MONITORING));
	    	}
		});
    }
   
    /**
     * The order of these calls only sets the order of registration. The dashboard layout comes
     * from createDashboards, not from here.
     */
    private static void createWidgets() {
    	createWidget(JBOSS_ERRORS, Lres.get().getString(JBOSS_ERRORS));
    	createWidget(JBOSS_SOSKETS, Lres.get().getString(JBOSS_SOSKETS));
    	createWidget(JBOSS_HEAP_MEMORY, Lres.get().getString(JBOSS_HEAP_MEMORY));
    	createWidget(JBOSS_INFORMATION, Lres.get().getString(JBOSS_INFORMATION));
    	createWidget(JBOSS_CLASSES, Lres.get().getString(JBOSS_CLASSES));
    	createWidget(JBOSS_NON_HEAP_MEMORY, Lres.get().getString(JBOSS_NON_HEAP_MEMORY));
    	createWidget(JBOSS_REQUESTS, Lres.get().getString(JBOSS_REQUESTS));
    	createWidget(JBOSS_SERVER_ENVIRONMENT, Lres.get().getString(JBOSS_SERVER_ENVIRONMENT));
    	createWidget(JBOSS_THREADS, Lres.get().getString(JBOSS_THREADS));
    	createWidget(JBOSS_TRANSACTIONS, Lres.get().getString(JBOSS_TRANSACTIONS));
    	createWidget(JBOSS_TRAFFIC, Lres.get().getString(JBOSS_TRAFFIC));
    }

    
    /**
     * Registers one dashboard builder. Its buildContext runs per user and returns the created
     * dashboard after all eleven elements have been added.
     */
    private static void createDashboards() {
    	// JBOSS gives the dashboard name and its description key. The category text reuses the
    	// JBOSS_MONITORING description, as the widgets do.
    	RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), JBOSS, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(JBOSS_MONITORING), Lres.get().getString(JBOSS), false) {
	    	@Override
	    	public EditableChildContext buildContext(String username) throws ContextException {
		    	DashboardManager dashboardManager = DashboardManager.get();
		    	Dashboard dashboard = new Dashboard(getName(), getDescription());
				    
		    	// The title is an expression that joins the quoted literal with the description
		    	// referenced by {.#description}, so each dashboard shows its own context's
		    	// description.
		    	dashboard.setTitle("'JBoss  - ' + {.#description}");
			dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
			// The two columns match the two first-argument values, 0 and 1, that are passed to
			// every WindowLocation below.
			dashboard.setColumns(2);
			dashboard.setType(Dashboard.TYPE_RELATIVE);
			// The dashboard applies to contexts where this expression holds, that is, where
			// hasVariable finds jBossServer.
			dashboard.setValidityExpression(JBOSS_VALIDITY_EXPRESSION);
			// Adds a validity listener for device context paths built from two "*" wildcards and
			// the name "synchronized". It is attached to the dashboard object before the context
			// is created below.
			dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
					    	
		    	// The dashboard must exist as a context before any element can be added to it.
		    	DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
					    	
		    	// Each element is built from a localized title and a widget name. The name is the
		    	// same constant given to createWidget, which keeps the element and its widget
		    	// paired.
		    	DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_INFORMATION), JBOSS_INFORMATION);
		    	// Five elements use position 0 (information, environment, sockets, transactions,
		    	// threads) and six use position 1 (heap, non-heap, classes, traffic, requests,
		    	// errors), so all eleven widgets appear exactly once. Only information is 500 by
		    	// 500 and sockets is 500 by 200; the rest are 500 by 300.
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
		    	
		    	builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_SERVER_ENVIRONMENT), JBOSS_SERVER_ENVIRONMENT);
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));
		    	
		    	builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_SOSKETS), JBOSS_SOSKETS);
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 200))));
		    	
		    	builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_TRANSACTIONS), JBOSS_TRANSACTIONS);
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));
		    	
		    	builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_THREADS), JBOSS_THREADS);
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));
		    	
		    	builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_HEAP_MEMORY), JBOSS_HEAP_MEMORY);
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
		    	
		    	builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_NON_HEAP_MEMORY), JBOSS_NON_HEAP_MEMORY);
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
		    	
				
		    	builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_CLASSES), JBOSS_CLASSES);
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
		    	
		    	builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_TRAFFIC), JBOSS_TRAFFIC);
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
				
		    	builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_REQUESTS), JBOSS_REQUESTS);
		    	dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
		    	
                builder = new WidgetElementBuilder(Lres.get().getString(JBOSS_ERRORS), JBOSS_ERRORS);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
		    	
		    	// The NetworkManagementGroupResourceBuilder receives this context as the result of
		    	// buildContext.
		    	return dashboardContext;
	    	}
		});
       }
    
    /**
     * Defines eleven channels, four for connector counters and seven for transaction figures. All
     * of them use COUNTER except the inflight one.
     */
    private static void createChannels(){
    	// Each channel evaluates an expression holding a single Reference to a JBoss attribute. It
    	// stores the result with an rrd4j data source type, given by the type's string name.
    	ChannelProperties storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_ERROR_COUNT)));
	// COUNTER makes rrd4j store a rate taken from the difference between successive samples. For
	// example, an errorCount that goes from 100 to 160 across a 60-second step is stored as 1 per
	// second.
	storage.setType(DsType.COUNTER.toString());
	// The channel name and the second argument are the same constant, and the final false is
	// passed unchanged for every channel.
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_CONNECTOR_ERROR_COUNT, JBOSS_CONNECTOR_ERROR_COUNT, storage, false);
	
	storage =new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_REQUEST_COUNT)));
	storage.setType(DsType.COUNTER.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_CONNECTOR_REQUEST_COUNT, JBOSS_CONNECTOR_REQUEST_COUNT, storage, false);
		
	storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_BYTES_SENT)));
	storage.setType(DsType.COUNTER.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_CONNECTOR_BYTES_SENT, JBOSS_CONNECTOR_BYTES_SENT, storage, false);
					
	storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_BYTES_RECEIVED)));
	storage.setType(DsType.COUNTER.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_CONNECTOR_BYTES_RECEIVED, JBOSS_CONNECTOR_BYTES_RECEIVED, storage, false);
	
	//Transactions
	storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_TRANSACTIONS)));
	// The total transaction count is cumulative and so uses COUNTER, unlike the inflight channel
	// that follows.
	storage.setType(DsType.COUNTER.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_TRANSACTIONS, JBOSS_TRANSACTIONS, storage, false);
	
	// Inflight transactions are a current count rather than a running total, so they are stored
	// as GAUGE and the chart shows the sampled value of this attribute.
	storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_OF_INFLIGHT_TRANSACTIONS)));
	storage.setType(DsType.GAUGE.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_OF_INFLIGHT_TRANSACTIONS, JBOSS_OF_INFLIGHT_TRANSACTIONS, storage, false);
	
	// Rollbacks, timed-out, aborted, nested and committed counts below all follow the same COUNTER
	// pattern, each keyed by its own channel constant.
	storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_ROLLBACKS)));
	storage.setType(DsType.COUNTER.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_ROLLBACKS, JBOSS_ROLLBACKS, storage, false);
	
	storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_TIMED_OUT_TRANSACTIONS)));
	storage.setType(DsType.COUNTER.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_TIMED_OUT_TRANSACTIONS, JBOSS_TIMED_OUT_TRANSACTIONS, storage, false);
	
	storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_ABORTED_TRANSACTIONS)));
	storage.setType(DsType.COUNTER.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_ABORTED_TRANSACTIONS, JBOSS_ABORTED_TRANSACTIONS, storage, false);
	
	storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_NESTED_TRANSACTIONS)));
	storage.setType(DsType.COUNTER.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_NESTED_TRANSACTIONS, JBOSS_NESTED_TRANSACTIONS, storage, false);
	
	storage = new ChannelProperties(new Expression(new Reference(JBOSS_REFFERENCE_COMMITTED_TRANSACTIONS)));
	storage.setType(DsType.COUNTER.toString());
	Server.getStatisticsManager().defineStatisticsChannel(JBOSS_COMMITTED_TRANSACTIONS, JBOSS_COMMITTED_TRANSACTIONS, storage, false);
   }
    /**
     * All twelve settings receive the same two long values and the same false flag. No shared
     * constant holds that pair, so changing it for one setting means editing only that setting's
     * line.
     */
    private static void setSynchronizationOptions(){
	
    	// Server Environment Synchronization
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_SERVER_DELEGATE, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_RUNTIME_IMPL, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_OPERATING_SYSTEM, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_CLASS_LOADING, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_SERVER_CONFIG, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	
    	//Server Monitoring Synchronization
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_SERVER, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	//Connector Synchronization
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_CONNECTOR, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	//Memory Synchronization
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_MEMORY, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	//Threads Synchronization 
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_THREADS, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	//Transactions Synchronization
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_TRANSACTIONS, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	//ServerEnviron Synchronization
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_SERVER_ENVIRONMENT, new SettingSynchronizationOptions(604800000L, 60000L), false);
    	//Sockets Synchronization
    	Server.getDeviceManager().defineSynchronizationOptions(JBOSS_SOSKETS, new SettingSynchronizationOptions(604800000L, 60000L), false);
    
    }
	
	/**
	 * Finds the named group among the user's widget groups and creates it on first use. It then
	 * adds the widget's path as a member.
	 */
	private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException {
		GroupManager groupManager = GroupManager.get();
		// Groups are looked up under the user's own widgets context, so each user gets a separate
		// jBossMonitoring group.
		WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
		
		GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
		DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
		
		// Null means this user has no group of that name yet. The first widget built for a user
		// creates it, and later widgets reuse it.
		if(defaultGroupContext == null) {
			Group group = new Group(groupName, groupDescription, true);
			defaultGroupContext = groupManager.create(widgetGroupsContext, group);
		}
		
		// Membership is recorded by context path, which is why the widget must be created before
		// this call.
		groupManager.addMember(defaultGroupContext, context.getPath());
	}
 }
