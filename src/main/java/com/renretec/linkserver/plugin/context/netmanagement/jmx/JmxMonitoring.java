/*
 * Registers JMX monitoring resources with the repository manager. The resources are 15 widget
 * builders, two dashboard builders that arrange those widgets, and the statistics and
 * synchronization settings for the values the widgets show. createResources runs the three groups
 * in a fixed order: widgets, then dashboards, then channels. The widget and dashboard builders
 * hold no state. Each one creates its context only when its build or buildContext method is called
 * with a username. Dashboards find widgets by the same name constants that the widgets were
 * registered under. Each of the 15 widgets is placed on exactly one of the two dashboards, nine on
 * the memory dashboard and six on the overview dashboard.
 */
package com.renretec.linkserver.plugin.context.netmanagement.jmx;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceContext;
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
 * A static-only holder: it has no instance state, and every resource it defines comes from the
 * constants below.
 */
public class JmxMonitoring {
	
  /**
   * Keys for statistics channels and synchronization options. The part after the underscore is the
   * setting's field name, and the numeric prefix is kept as it is. Several _FIELD strings are
   * equal: both COLLECTION_COUNT fields are "CollectionCount" and both COLLECTION_TIME fields are
   * "CollectionTime". Only the prefixed keys tell those channels apart, so a key must not be
   * edited unless the matching setting changes too.
   */
  private static final String THREAD_COUNT = "1641949653_ThreadCount";
  private static final String THREAD_COUNT_FIELD = "ThreadCount";
  private static final String DAEMON_THREAD_COUNT = "1641949653_DaemonThreadCount";
  private static final String DAEMON_THREAD_COUNT_FIELD = "DaemonThreadCount";
  private static final String LOADED_CLASS_COUNT = "298852167_LoadedClassCount";
  private static final String LOADED_CLASS_COUNT_FIELD = "LoadedClassCount";
  private static final String UNLOADED_CLASS_COUNT = "298852167_UnloadedClassCount";
  private static final String UNLOADED_CLASS_COUNT_FIELD = "UnloadedClassCount";
  private static final String COLLECTION_COUNT_MARK_SWEEP = "929768387_CollectionCount";
  private static final String COLLECTION_COUNT_MARK_SWEEP_FIELD = "CollectionCount";
  private static final String COLLECTION_COUNT_SCAVENGE = "1099049176_CollectionCount";
  private static final String COLLECTION_COUNT_SCAVENGE_FIELD = "CollectionCount";
  private static final String COLLECTION_TIME = "929768387_CollectionTime";
  private static final String COLLECTION_TIME_FIELD = "CollectionTime";
  private static final String COLLECTION_TIME_SCAVENGE = "1099049176_CollectionTime";
  private static final String COLLECTION_TIME_SCAVENGE_FIELD = "CollectionTime";
  private static final String CURRENT_THREAD_CPU_TIME = "1641949653_CurrentThreadCpuTime";
  private static final String CURRENT_THREAD_CPU_TIME_FIELD = "CurrentThreadCpuTime";
  private static final String CURRENT_THREAD_USER_CPU_TIME = "1641949653_CurrentThreadUserTime";
  private static final String CURRENT_THREAD_USER_CPU_TIME_FIELD = "CurrentThreadUserTime";
  private static final String UPTIME = "1071615829_Uptime";
  private static final String COMMITED_VIRTUAL_MEMORY_SIZE = "1418096973_CommittedVirtualMemorySize";
  private static final String FREE_PHYSICAL_MEMORY_SIZE = "1418096973_FreePhysicalMemorySize";
  private static final String TOTAL_PHYSICAL_MEMORY_SIZE = "1418096973_TotalPhysicalMemorySize";
  private static final String TOTAL_SWAP_SPACE_SIZE = "1418096973_TotalSwapSpaceSize";
  private static final String FREE_SWAP_SPACE_SIZE = "1418096973_FreeSwapSpaceSize";
  private static final String TOTAL_LOADED_CLASS_COUNT = "298852167_TotalLoadedClassCount";
  private static final String TOTAL_COMPILATION_TIME = "1938732736_TotalCompilationTime";
  private static final String TOTAL_STARTED_THREAD_COUNT = "1641949653_TotalStartedThreadCount";
  private static final String PEAK_THREAD_COUNT = "1641949653_PeakThreadCount";
  private static final String PEMGEN_USAGE = "1259351383_Usage";
  private static final String PEMGEN_PEAK = "1259351383_PeakUsage";
  private static final String SURVIVOR_USAGE = "86768813_Usage";
  private static final String SURVIVOR_PEAK_USAGE = "86768813_PeakUsage";
  private static final String CODE_CACHE_USAGE = "1632442005_Usage";
  private static final String CODE_CACHE_PEAK_USAGE = "1632442005_PeakUsage";
  private static final String EDEN_USAGE = "1552756251_Usage";
  private static final String EDEN_PEAK_USAGE = "1632442005_PeakUsage";
  private static final String HEAP_MEMORY_USAGE = "1508861468_HeapMemoryUsage";
  private static final String NON_HEAP_MEMORY_USAGE = "1508861468_NonHeapMemoryUsage";
  private static final String OLD_GEN_USAGE = "246018176_Usage";
	
  /**
   * Names used three ways: as resource names, as widget file base names and as resource-bundle
   * keys for descriptions. Renaming one affects all three uses, including the "<name>.xml" widget
   * file looked up in createWidget.
   */
  private static final String JAVA_OVERVIEW = "javaOverview";
  private static final String JAVA_MONITORING = "javaMonitoring";
	
  private static final String JAVA_MEMORY = "javaMemory";
  private static final String JAVA_HEAP_MEMORY = "javaHeapMemory";
  private static final String JAVA_NON_HEAP_MEMORY = "javaNonHeapMemory";
  private static final String JAVA_CODE_CACHE = "javaCodeCache";
  private static final String JAVA_PERMANENT_GENERATION = "javaPermanentGeneration";
  private static final String JAVA_EDEN_SPACE = "javaEdenSpace";
  private static final String JAVA_SURVIVOR_SPACE = "javaSurvivorSpace";
  private static final String JAVA_OLD_GENERATION = "javaOldGeneration";
	
  private static final String JAVA_GARBAGE_COLLECTION = "javaGarbageCollection";
  private static final String JAVA_GARBAGE_COLLECTION_TIME = "javaGarbageCollectionTime";
	
  private static final String JAVA_PROCESS_MEMORY = "javaProcessMemory";
  private static final String JAVA_CLASSES = "javaClasses";
  private static final String JAVA_THREADS = "javaThreads";
  private static final String JAVA_VM_INFORMATION = "javaVmInformation";
  private static final String JAVA_CPU_LOAD = "javaCpuLoad";
	
  /**
   * Widgets are registered before the dashboards that reference them by name. The channel
   * definitions come last and have no dependency on either.
   */
  public static void createResources() {
    createWidgets();
    createDashboards();
    createChannels();
  }
	
  /**
   * Registers one builder per widget, 15 in all. Each uses its constant as the resource name and
   * as the bundle key for its localized description. A new widget must be added here and also
   * placed on one of the dashboards in createDashboards, or it appears on neither.
   */
  private static void createWidgets() {
    createWidget(JAVA_MEMORY, Lres.get().getString(JAVA_MEMORY));
    createWidget(JAVA_HEAP_MEMORY, Lres.get().getString(JAVA_HEAP_MEMORY));
    createWidget(JAVA_NON_HEAP_MEMORY, Lres.get().getString(JAVA_NON_HEAP_MEMORY));
    createWidget(JAVA_CODE_CACHE, Lres.get().getString(JAVA_CODE_CACHE));
    createWidget(JAVA_PERMANENT_GENERATION, Lres.get().getString(JAVA_PERMANENT_GENERATION));
    createWidget(JAVA_EDEN_SPACE, Lres.get().getString(JAVA_EDEN_SPACE));
    createWidget(JAVA_SURVIVOR_SPACE, Lres.get().getString(JAVA_SURVIVOR_SPACE));
    createWidget(JAVA_OLD_GENERATION, Lres.get().getString(JAVA_OLD_GENERATION));
    createWidget(JAVA_GARBAGE_COLLECTION, Lres.get().getString(JAVA_GARBAGE_COLLECTION));
    createWidget(JAVA_GARBAGE_COLLECTION_TIME, Lres.get().getString(JAVA_GARBAGE_COLLECTION_TIME));
    createWidget(JAVA_PROCESS_MEMORY, Lres.get().getString(JAVA_PROCESS_MEMORY));
    createWidget(JAVA_CLASSES, Lres.get().getString(JAVA_CLASSES));
    createWidget(JAVA_THREADS, Lres.get().getString(JAVA_THREADS));
    createWidget(JAVA_VM_INFORMATION, Lres.get().getString(JAVA_VM_INFORMATION));
    createWidget(JAVA_CPU_LOAD, Lres.get().getString(JAVA_CPU_LOAD));
  }
	
  /**
   * Registers two dashboard builders under the same category and group description. They differ
   * only in name, title and the widgets they place.
   */
  private static void createDashboards() {
    // The dashboard is named JAVA_MEMORY, the same string as a widget. The two are registered
    // under different context paths, dashboards versus widgets, so the names do not collide.
    RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), JAVA_MEMORY, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(JAVA_MONITORING), Lres.get().getString(JAVA_MEMORY), true) {
		@Override
		public EditableChildContext buildContext(String username) throws ContextException {
			DashboardManager dashboardManager = DashboardManager.get();
			Dashboard dashboard = new Dashboard(getName(), getDescription());
			// The title is an expression string: a quoted literal joined with a reference to the
			// context's description. It is evaluated later, not concatenated here.
			dashboard.setTitle("'Java Memory - ' + {.#description}");
			dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
			dashboard.setColumns(2);
			dashboard.setType(Dashboard.TYPE_RELATIVE);
			// The validity expression matches only contexts whose type equals the device type
			// created for "jmx". That ties the relative dashboard to JMX devices.
			dashboard.setValidityExpression("{.:#type} == \"" + ContextUtils.createType(DeviceContext.class, "jmx") + "\"");
			// Listens for "synchronized" events on device context paths matching "*" for both path
			// parts. Validity is re-checked after any device sync, not only for one device.
			dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
			// The dashboard context must exist before addElement can attach widgets to it.
			// Elements are added in the order below.
			DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
			// The element's first argument is the display text from the bundle, and the second is
			// the widget resource name. The name must match a constant passed to createWidget.
			DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(JAVA_MEMORY), JAVA_MEMORY);
			// Every element uses a 500 by 500 size, and the first WindowLocation argument is only
			// 0 or 1. The dashboard above was given two columns, so these values should be checked
			// if setColumns changes.
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_PROCESS_MEMORY), JAVA_PROCESS_MEMORY);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_HEAP_MEMORY), JAVA_HEAP_MEMORY);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 500))));
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_NON_HEAP_MEMORY), JAVA_NON_HEAP_MEMORY);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_CODE_CACHE), JAVA_CODE_CACHE);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_PERMANENT_GENERATION), JAVA_PERMANENT_GENERATION);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_EDEN_SPACE), JAVA_EDEN_SPACE);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_SURVIVOR_SPACE), JAVA_SURVIVOR_SPACE);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_OLD_GENERATION), JAVA_OLD_GENERATION);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
			
			// Returned after all nine widget elements have been added. A ContextException thrown
			// by create or addElement reaches the caller instead of a partly filled dashboard
			// being returned.
			return dashboardContext;
		}
    });
    
    
    // Same setup as the memory dashboard, including the JMX validity expression and listener. It
    // places the remaining six widgets: VM information, garbage collection count and time,
    // classes, threads and CPU load.
    RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), JAVA_OVERVIEW, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(JAVA_MONITORING), Lres.get().getString(JAVA_OVERVIEW), true) {
		@Override
		public EditableChildContext buildContext(String username) throws ContextException {
			DashboardManager dashboardManager = DashboardManager.get();
			Dashboard dashboard = new Dashboard(getName(), getDescription());
			// Only the literal prefix of the title expression differs from the memory dashboard.
			dashboard.setTitle("'Java Overview - ' + {.#description}");
			dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
			dashboard.setColumns(2);
			dashboard.setType(Dashboard.TYPE_RELATIVE);
			dashboard.setValidityExpression("{.:#type} == \"" + ContextUtils.createType(DeviceContext.class, "jmx") + "\"");
			dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
			DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
			// The first element uses location 0; the rest use 0 or 1 in the order below.
			DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(JAVA_VM_INFORMATION), JAVA_VM_INFORMATION);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_GARBAGE_COLLECTION), JAVA_GARBAGE_COLLECTION);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_GARBAGE_COLLECTION_TIME), JAVA_GARBAGE_COLLECTION_TIME);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_CLASSES), JAVA_CLASSES);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_THREADS), JAVA_THREADS);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 500))));
			
			builder = new WidgetElementBuilder(Lres.get().getString(JAVA_CPU_LOAD), JAVA_CPU_LOAD);
			dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 500))));
			
			
			return dashboardContext;
		}
    });
  }
	
  /**
   * The parameters are final because the anonymous builder reads name inside build. Description is
   * passed straight to the builder constructor.
   */
  private static void createWidget(final String name, final String description) {
    // Every widget shares the "widget" type, the "rcNM" category and the JAVA_MONITORING group
    // description. Only the name and the localized description vary per call.
    RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString(JAVA_MONITORING), description, true) {
		@Override
		public void build(String username) throws ContextException {
			// Name and description come from the values given to the builder constructor.
			Widget widgetTemplate = new Widget(getName(), getDescription());
			try {
			  // getClass() is the anonymous subclass, which is in this package, so "<name>.xml"
			  // resolves next to JmxMonitoring. For example, JAVA_CPU_LOAD loads
			  // "javaCpuLoad.xml".
			  widgetTemplate.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
			} catch (Exception ex) {
			  // Any exception from loading or importing the template is wrapped. Build therefore
			  // fails with a ContextException and no widget context is created.
			  throw new ContextException(ex);
			}
			// The widget is created for the given user only after its template is set.
			WidgetContext widgetContext = WidgetManager.get().create(username, widgetTemplate);
			// Puts the new widget in the user's JAVA_MONITORING widget group, creating the group
			// on first use.
			addToGroup(username, widgetContext, JAVA_MONITORING, Lres.get().getString(JAVA_MONITORING));
		}
    });

  }
	
	
	
  /**
   * Defines 10 statistics channels and synchronization options for 24 keys. The RRD data source
   * type for each channel comes from rrd4j: GAUGE for thread and class counts, COUNTER for
   * collection count and time, and DERIVE for thread CPU times. The channel name is passed twice,
   * and every call uses false as its last argument.
   */
  private static void createChannels() {
    ChannelProperties storage;
    // The channel's value is an expression referencing the plain field name, such as
    // "ThreadCount", while the channel itself is keyed by the prefixed name.
    storage = new ChannelProperties(new Expression(new Reference(THREAD_COUNT_FIELD)));
    // rrd4j GAUGE stores each sample as given, with no rate computed.
    storage.setType(DsType.GAUGE.toString());
    // The same prefixed key is given as both channel arguments. The synchronization options on the
    // next line use that key too, so the two stay paired.
    Server.getStatisticsManager().defineStatisticsChannel(THREAD_COUNT, THREAD_COUNT, storage, false);
    // One argument, 60 * 1000 = 60,000 ms. The first nine channels and TOTAL_STARTED_THREAD_COUNT
    // use this single-value form.
    Server.getDeviceManager().defineSynchronizationOptions(THREAD_COUNT, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
		
    storage = new ChannelProperties(new Expression(new Reference(DAEMON_THREAD_COUNT_FIELD)));
    storage.setType(DsType.GAUGE.toString());
    Server.getStatisticsManager().defineStatisticsChannel(DAEMON_THREAD_COUNT, DAEMON_THREAD_COUNT, storage, false);
    Server.getDeviceManager().defineSynchronizationOptions(DAEMON_THREAD_COUNT, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
		
    storage = new ChannelProperties(new Expression(new Reference(LOADED_CLASS_COUNT_FIELD)));
    storage.setType(DsType.GAUGE.toString());
    Server.getStatisticsManager().defineStatisticsChannel(LOADED_CLASS_COUNT, LOADED_CLASS_COUNT, storage, false);
    Server.getDeviceManager().defineSynchronizationOptions(LOADED_CLASS_COUNT, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
		
    storage = new ChannelProperties(new Expression(new Reference(UNLOADED_CLASS_COUNT_FIELD)));
    storage.setType(DsType.GAUGE.toString());
    Server.getStatisticsManager().defineStatisticsChannel(UNLOADED_CLASS_COUNT, UNLOADED_CLASS_COUNT, storage, false);
    Server.getDeviceManager().defineSynchronizationOptions(UNLOADED_CLASS_COUNT, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
		
    storage = new ChannelProperties(new Expression(new Reference(COLLECTION_COUNT_MARK_SWEEP_FIELD)));
    // rrd4j COUNTER stores the rate of increase between samples rather than the raw total, so the
    // graphed value is per second.
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(COLLECTION_COUNT_MARK_SWEEP, COLLECTION_COUNT_MARK_SWEEP, storage, false);
    Server.getDeviceManager().defineSynchronizationOptions(COLLECTION_COUNT_MARK_SWEEP, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
		
    storage = new ChannelProperties(new Expression(new Reference(COLLECTION_COUNT_SCAVENGE_FIELD)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(COLLECTION_COUNT_SCAVENGE, COLLECTION_COUNT_SCAVENGE, storage, false);
    Server.getDeviceManager().defineSynchronizationOptions(COLLECTION_COUNT_SCAVENGE, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
		
    storage = new ChannelProperties(new Expression(new Reference(COLLECTION_TIME_FIELD)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(COLLECTION_TIME, COLLECTION_TIME, storage, false);
    Server.getDeviceManager().defineSynchronizationOptions(COLLECTION_TIME, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
    
    storage = new ChannelProperties(new Expression(new Reference(COLLECTION_TIME_SCAVENGE_FIELD)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(COLLECTION_TIME_SCAVENGE, COLLECTION_TIME_SCAVENGE, storage, false);
    Server.getDeviceManager().defineSynchronizationOptions(COLLECTION_TIME_SCAVENGE, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
    
    storage = new ChannelProperties(new Expression(new Reference(CURRENT_THREAD_CPU_TIME_FIELD)));
    // rrd4j DERIVE also stores a rate, like COUNTER. Unlike COUNTER, it allows the value to
    // decrease.
    storage.setType(DsType.DERIVE.toString());
    Server.getStatisticsManager().defineStatisticsChannel(CURRENT_THREAD_CPU_TIME, CURRENT_THREAD_CPU_TIME, storage, false);
    Server.getDeviceManager().defineSynchronizationOptions(CURRENT_THREAD_CPU_TIME, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
    
    storage = new ChannelProperties(new Expression(new Reference(CURRENT_THREAD_USER_CPU_TIME_FIELD)));
    storage.setType(DsType.DERIVE.toString());
    Server.getStatisticsManager().defineStatisticsChannel(CURRENT_THREAD_USER_CPU_TIME, CURRENT_THREAD_USER_CPU_TIME, storage, false);
    // Unlike the nine channels before it, this one uses the two-argument form: 7 * 24 * 60 * 60 *
    // 1000 = 604,800,000 ms and 60,000 ms. The product is computed in int before boxing and stays
    // below Integer.MAX_VALUE (2,147,483,647). Thirty days (2,592,000,000) would overflow, so
    // larger spans need a long literal.
    Server.getDeviceManager().defineSynchronizationOptions(CURRENT_THREAD_USER_CPU_TIME, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);

    // From here on, only synchronization options are defined, with no statistics channel. Every
    // key uses the 604,800,000 ms / 60,000 ms pair except TOTAL_STARTED_THREAD_COUNT.
    Server.getDeviceManager().defineSynchronizationOptions(UPTIME, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(COMMITED_VIRTUAL_MEMORY_SIZE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(FREE_PHYSICAL_MEMORY_SIZE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(TOTAL_PHYSICAL_MEMORY_SIZE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(TOTAL_SWAP_SPACE_SIZE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(FREE_SWAP_SPACE_SIZE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    
    Server.getDeviceManager().defineSynchronizationOptions(TOTAL_LOADED_CLASS_COUNT, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(TOTAL_COMPILATION_TIME, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    
    // The only key in this block that uses the single 60,000 ms argument.
    Server.getDeviceManager().defineSynchronizationOptions(TOTAL_STARTED_THREAD_COUNT, new SettingSynchronizationOptions(Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(PEAK_THREAD_COUNT, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
  
    Server.getDeviceManager().defineSynchronizationOptions(PEMGEN_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(PEMGEN_PEAK, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(SURVIVOR_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(SURVIVOR_PEAK_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(CODE_CACHE_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(CODE_CACHE_PEAK_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(EDEN_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(EDEN_PEAK_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(HEAP_MEMORY_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(NON_HEAP_MEMORY_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(OLD_GEN_USAGE, new SettingSynchronizationOptions(Long.valueOf(7 * 24 * 60 * 60 * 1000), Long.valueOf(60 * 1000)), false);
  }
	
  /**
   * Runs once per widget build. The first call for a user creates the group, and later calls find
   * it by name, so all 15 widgets end up as members of one group.
   */
  private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException {
    GroupManager groupManager = GroupManager.get();
    // Contexts are resolved per user, so each user gets their own widget group rather than a
    // shared one.
    WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
    GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
    // A null result means no group with this name exists yet under the user's widget groups
    // context.
    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
    // The group is created with the given name and description. Its flag is passed as true.
    if (defaultGroupContext == null) {
      Group group = new Group(groupName, groupDescription, true);
      defaultGroupContext = groupManager.create(widgetGroupsContext, group);
    }
    // Membership is recorded by the widget context's path, not by the context object.
    groupManager.addMember(defaultGroupContext, context.getPath());
  }
}
