/*
 * Registers the resources the server needs to monitor Microsoft .NET runtimes on devices: widget
 * resource builders, one dashboard resource builder, statistics channels and synchronization
 * options for each device variable. createResources is the single entry point and runs four steps
 * in a fixed order. The widget and dashboard steps only hand builders to RepositoryManager; the
 * Widget and Dashboard objects are made later, inside build or buildContext, for a given username.
 * Each widget build loads an XML template named after the widget, creates the widget for that user
 * and adds it to a shared widget group through addToGroup. The dashboard holds every widget plus
 * two data tables, each guarded by a hasVariable check on a device variable, and the channel and
 * synchronization steps register settings keyed by those same variable names.
 */
package com.renretec.linkserver.plugin.context.netmanagement.msdotnet;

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
 * Holds only static constants and static methods, so it keeps no state between calls; all effects
 * go into the repository, statistics and device managers.
 */
public class MsDotNetMonitoring
{
   /**
    * Name of the dashboard resource, and the Lres key for its description.
    */
   private static final String MS_DOT_NET = "msDotNet";
   /**
    * Lres key for the category description of every resource here, and also the name of the widget
    * group that addToGroup fills.
    */
   private static final String MS_DOT_NET_MONITORING = "msDotNetMonitoring";
   /**
    * Whole-dashboard validity check: the literal names the same variable as MS_DOT_NET_MEMORY, so
    * renaming that constant without editing this string would leave the dashboard tied to the old
    * variable name.
    */
   private static final String MS_DOT_NET_VALIDITY_EXPRESSION = "hasVariable({.:}, \"msDotNetMemory\")";
   
   //Widgets   
   private static final String MS_DOT_NET_APPLICATIONS_DOMAINS = "msDotNetApplicationsDomains";
   /**
    * Each widget constant has three roles: the widget's name, the Lres key for its description,
    * and the base name of the XML template that createWidget loads (for example
    * "msDotNetAssemblies.xml").
    */
   private static final String MS_DOT_NET_ASSEMBLIES = "msDotNetAssemblies";
   private static final String MS_DOT_NET_CCW = "msDotNetCCW";
   private static final String MS_DOT_NET_CHANNELS = "msDotNetChannels";
   private static final String MS_DOT_NET_CLASSES_LOADED = "msDotNetClassesLoaded";
   private static final String MS_DOT_NET_CONTEXTS = "msDotNetContexts";
   private static final String MS_DOT_NET_FINALIZATION_SURVIVIVORS = "msDotNetFinalizationSurvivors";
   private static final String MS_DOT_NET_HEAP_MEMORY_USAGE = "msDotNetHeapMemoryUsage";
   private static final String MS_DOT_NET_IL_BYTES_JITTED = "msDotNetILBytesJitted";
   private static final String MS_DOT_NET_IL_METHODS_JITTED = "msDotNetILMethodsJitted";
   private static final String MS_DOT_NET_JIT_COMPILATION = "msDotNetJITCompilation";
   
   private static final String MS_DOT_NET_LOGICAL_THREADS = "msDotNetLogicalThreads";
   private static final String MS_DOT_NET_PHYSICAL_THREADS = "msDotNetPhysicalThreads";
   private static final String MS_DOT_NET_PINNED_OBJECTS = "msDotNetPinnedObjects";
   private static final String MS_DOT_NET_QUEUE_LENGHT = "msDotNetQueueLength";
   private static final String MS_DOT_NET_RT_CHECKS = "msDotNetRTChecks";
   private static final String MS_DOT_NET_RECOGNIZED_THREADS = "msDotNetRecognizedThreads";
   private static final String MS_DOT_NET_SINK_BLOCKS = "msDotNetSinkBlocks";
   private static final String MS_DOT_NET_STACK_WALD_DEPTH = "msDotNetStackWalkDepth";
   private static final String MS_DOT_NET_STUBS = "msDotNetStubs";
   private static final String MS_DOT_NET_TIME_IN_GC = "msDotNetTimeInGC";
   
   //Dashboard Elements
   public static final String MS_DOT_NET_LOCKS_AND_THREADS = "msDotNetLocksAndThreads";
   /**
    * These public constants name device variables; they appear in the hasVariable validity checks,
    * as source variables for some statistics channels and as keys for synchronization options, and
    * two of them are also Lres keys for table titles.
    */
   public static final String MS_DOT_NET_GC = "msDotNetGC";
   public static final String MS_DOT_NET_MEMORY = "msDotNetMemory";
   public static final String MS_DOT_NET_HEAP_MEMORY = "msDotNetHeapMemory";
   public static final String MS_DOT_NET_JIT = "msDotNetJIT";
   public static final String MS_DOT_NET_EXEPTIONS = "msDotNetExceptions";
   public static final String MS_DOT_NET_INTEROP = "msDotNetInterop";
   public static final String MS_DOT_NET_LOADING = "msDotNetLoading";
   public static final String MS_DOT_NET_REMOTING = "msDotNetRemoting";
   public static final String MS_DOT_NET_SECURITY = "msDotNetSecurity";
   
   //Property Collectors
   private static final String MS_DOT_NET_GC_HANDLES = "msDotNetGCHandles";
   /**
    * Each _REFFERENCE constant is the field name that the channel declared just above it reads
    * through a Reference expression; for example, the msDotNetGCHandles channel reads
    * NumberGCHandles.
    */
   private static final String MS_DOT_NET_GC_HANDLES_REFFERENCE = "NumberGCHandles";
   private static final String MS_DOT_NET_RESERVED = "msDotNetReserved";
   private static final String MS_DOT_NET_RESERVED_REFFERENCE = "NumberTotalreservedBytes";
   private static final String MS_DOT_NET_COMMITTED = "msDotNetCommitted";
   private static final String MS_DOT_NET_COMMITTED_REFFERENCE = "NumberTotalcommittedBytes";
   private static final String MS_DOT_NET_METHODS_JITTED = "msDotNetMethodsJitted";
   private static final String MS_DOT_NET_METHODS_JITTED_REFFERENCE = "NumberofMethodsJitted";
   private static final String MS_DOT_NET_BYTES_JITTED = "msDotNetBytesJitted";
   private static final String MS_DOT_NET_BYTES_JITTED_REFFERENCE = "NumberofILBytesJitted";
   private static final String MS_DOT_NET_EXCEPTS_THROWN = "msDotNetExcepsThrown";
   private static final String MS_DOT_NET_EXCEPTS_THROWN_REFFERENCE = "NumberofExcepsThrown";
   
   
   /**
    * Only registers builders and settings, so calling it creates no user data by itself; the
    * widget and dashboard objects appear only when the repository later builds them for a
    * username.
    */
   public static void createResources()
   {
      // Widget builders are registered before the dashboard builder, whose elements name those
      // widgets by the same constants.
      createWidgets();
      createDashboards();
      createChannels();
      setSynchronizationOptions();
   }
   
   /**
    * Registers one widget resource per monitored counter; every widget registered here is also
    * placed as an element by createDashboards, so a new widget needs an entry in both places plus
    * a matching XML template and Lres key.
    */
   private static void createWidgets()
   {
      //NetApplicationsDomains
      createWidget(MS_DOT_NET_APPLICATIONS_DOMAINS, Lres.get().getString(MS_DOT_NET_APPLICATIONS_DOMAINS));
      
      //NetAssemblies
      createWidget(MS_DOT_NET_ASSEMBLIES, Lres.get().getString(MS_DOT_NET_ASSEMBLIES));
      
      //NetCCW
      createWidget(MS_DOT_NET_CCW, Lres.get().getString(MS_DOT_NET_CCW));
   
      //NetChannels
      createWidget(MS_DOT_NET_CHANNELS, Lres.get().getString(MS_DOT_NET_CHANNELS));
      
      //NetClassesLoaded
      createWidget(MS_DOT_NET_CLASSES_LOADED, Lres.get().getString(MS_DOT_NET_CLASSES_LOADED));
      
      
      //NetCommitted
      createWidget(MS_DOT_NET_COMMITTED, Lres.get().getString(MS_DOT_NET_COMMITTED));
      
      //NetContexts
      createWidget(MS_DOT_NET_CONTEXTS, Lres.get().getString(MS_DOT_NET_CONTEXTS));
      
      //NetExcepsThrown
      createWidget(MS_DOT_NET_EXCEPTS_THROWN, Lres.get().getString(MS_DOT_NET_EXCEPTS_THROWN));
      
      //NetFinalizationSurvivors
      createWidget(MS_DOT_NET_FINALIZATION_SURVIVIVORS, Lres.get().getString(MS_DOT_NET_FINALIZATION_SURVIVIVORS));
      
      //NetGCHandles
      createWidget(MS_DOT_NET_GC_HANDLES, Lres.get().getString(MS_DOT_NET_GC_HANDLES));
      
      //NetHeapMemoryUsage
      createWidget(MS_DOT_NET_HEAP_MEMORY_USAGE, Lres.get().getString(MS_DOT_NET_HEAP_MEMORY_USAGE));
      
      //NetILBytesJitted
      createWidget(MS_DOT_NET_IL_BYTES_JITTED, Lres.get().getString(MS_DOT_NET_IL_BYTES_JITTED));
      
      //NetILMethodsJitted
      createWidget(MS_DOT_NET_IL_METHODS_JITTED, Lres.get().getString(MS_DOT_NET_IL_METHODS_JITTED));
      
      //MethodsJitted
      createWidget(MS_DOT_NET_JIT_COMPILATION, Lres.get().getString(MS_DOT_NET_JIT_COMPILATION));      
      
      //NetLogicalThreads
      createWidget(MS_DOT_NET_LOGICAL_THREADS, Lres.get().getString(MS_DOT_NET_LOGICAL_THREADS));
      
      //NetPhysicalThreads
      createWidget(MS_DOT_NET_PHYSICAL_THREADS, Lres.get().getString(MS_DOT_NET_PHYSICAL_THREADS));
      
      //NetPinnedObjects
      createWidget(MS_DOT_NET_PINNED_OBJECTS, Lres.get().getString(MS_DOT_NET_PINNED_OBJECTS));
      
      //NetQueueLength
      createWidget(MS_DOT_NET_QUEUE_LENGHT, Lres.get().getString(MS_DOT_NET_QUEUE_LENGHT));
      
      //NetRTChecks
      createWidget(MS_DOT_NET_RT_CHECKS, Lres.get().getString(MS_DOT_NET_RT_CHECKS));
      
      //NetRecognizedThreads
      createWidget(MS_DOT_NET_RECOGNIZED_THREADS, Lres.get().getString(MS_DOT_NET_RECOGNIZED_THREADS));
      
      //NetReserved
      createWidget(MS_DOT_NET_RESERVED, Lres.get().getString(MS_DOT_NET_RESERVED));
      
      //NetSinkBlocks
      createWidget(MS_DOT_NET_SINK_BLOCKS, Lres.get().getString(MS_DOT_NET_SINK_BLOCKS));
      
      //NetStackWalkDepth
      createWidget(MS_DOT_NET_STACK_WALD_DEPTH, Lres.get().getString(MS_DOT_NET_STACK_WALD_DEPTH));
      
      //NetStubs
      createWidget(MS_DOT_NET_STUBS, Lres.get().getString(MS_DOT_NET_STUBS));
      
      //NetTimeInGC
      createWidget(MS_DOT_NET_TIME_IN_GC, Lres.get().getString(MS_DOT_NET_TIME_IN_GC));
   }
   
   /**
    * Wraps one widget in an anonymous DefaultResourceBuilder, whose name and description later
    * come back through getName and getDescription when build runs.
    */
   private static void createWidget(String name, String description)
   {      
      // The category description comes from MS_DOT_NET_MONITORING, the same key createDashboards
      // uses, so all these resources are listed under one heading.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), 
            Lres.get().getString(MS_DOT_NET_MONITORING), description, false)
      {
         // Runs once per user build: it makes the widget, attaches its template and then files the
         // new context into the shared group, in that order, because addToGroup needs the created
         // context's path.
         @Override
         public void build(String username) throws ContextException
         {
            // getName returns the constant passed to createWidget, which is also the base name of
            // the template resource loaded below.
            Widget hostInfo = new Widget(getName(), getDescription());
            
            try
            {
               // getResourceAsStream with a relative name resolves against this anonymous class's
               // package, so each template must sit beside this class, for example
               // msdotnet/msDotNetCCW.xml.
               hostInfo.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(name + ".xml")));
            } catch (Exception ex) {            
               // Any failure while loading or importing the template, including a checked
               // exception, is rethrown as ContextException, so no widget is created and nothing
               // is added to the group.
               throw new ContextException(ex);            
            }
            
            // The widget is created in the given user's widgets context, not globally.
            WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
      
            // Every widget goes into the one group named MS_DOT_NET_MONITORING; the first build
            // for a user creates that group and later builds reuse it.
            MsDotNetMonitoring.addToGroup(username, widgetContext, MS_DOT_NET_MONITORING, Lres.get().getString(MS_DOT_NET_MONITORING));
         }
      });
   }

   /**
    * Registers a single dashboard builder whose buildContext creates the dashboard first and then
    * adds 27 elements: 25 widgets and 2 data tables.
    */
   private static void createDashboards()
   {    
      // The resource name is MS_DOT_NET, and its description comes from the Lres entry under that
      // same key.
      RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), MS_DOT_NET, Cres.get().getString("dashboard"), 
            Cres.get().getString("rcNM"), Lres.get().getString(MS_DOT_NET_MONITORING), Lres.get().getString(MS_DOT_NET), false)
      {
         // The dashboard must be created through dashboardManager.create before any addElement
         // call, because each element is added to the returned DashboardContext.
         @Override
         public EditableChildContext buildContext(String username) throws ContextException
         {
            DashboardManager dashboardManager = DashboardManager.get();
            Dashboard dashboard = new Dashboard(getName(), getDescription());
            // The title is an expression string, not plain text: the quoted literal is joined with
            // the description field of the current context, so each device shows its own
            // description after the prefix.
            dashboard.setTitle("'Microsoft .NET - ' + {.#description}");
            dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
            // Two columns match the WindowLocation indexes used below, which are only 0 and 1.
            dashboard.setColumns(2);  
            dashboard.setType(Dashboard.TYPE_RELATIVE);
            // Until the context has the variable named in MS_DOT_NET_VALIDITY_EXPRESSION, the
            // dashboard as a whole does not apply, whatever the element checks say.
            dashboard.setValidityExpression(MS_DOT_NET_VALIDITY_EXPRESSION);
            // Pairs the validity expression with the name "synchronized" on device paths matched
            // by the "*" wildcards in both parts.
            dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
            
            DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
            
            // One variable is reused for every element; each block replaces it, sets its validity
            // and builds it before the next block starts.
            DashboardElementBuilder builder;
            
            //Active Logical Threads Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_LOGICAL_THREADS), MS_DOT_NET_LOGICAL_THREADS);
            // Each element carries its own hasVariable check, so a device lacking the
            // msDotNetLocksAndThreads variable hides these four thread widgets while the rest of
            // the dashboard still shows.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_LOCKS_AND_THREADS + "\")");
            // Elements in this first group all use index 0 and a 700 by 400 size, and they are
            // added in the order of these calls.
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
                        
            //Active Physical Threads Widget
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_PHYSICAL_THREADS), MS_DOT_NET_PHYSICAL_THREADS);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_LOCKS_AND_THREADS + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //Current Queue Length Widget
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_QUEUE_LENGHT), MS_DOT_NET_QUEUE_LENGHT);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_LOCKS_AND_THREADS + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //Logical Threads Recognized by .NET Since Startup Widget
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_RECOGNIZED_THREADS), MS_DOT_NET_RECOGNIZED_THREADS);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_LOCKS_AND_THREADS + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //NetILBytesJitted Widget
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_IL_BYTES_JITTED), MS_DOT_NET_IL_BYTES_JITTED);
            // These widgets are gated on MS_DOT_NET_MEMORY, the same variable the whole dashboard
            // requires, so they show wherever the dashboard itself does.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_MEMORY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //Number of Methods Jitted Widget
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_IL_METHODS_JITTED), MS_DOT_NET_IL_METHODS_JITTED);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_MEMORY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //Pinned Objects Widget
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_PINNED_OBJECTS), MS_DOT_NET_PINNED_OBJECTS);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_MEMORY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //Sync Blocks Widget
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_SINK_BLOCKS), MS_DOT_NET_SINK_BLOCKS);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_MEMORY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //Total Reserved Bytes Widget
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_RESERVED), MS_DOT_NET_RESERVED);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_MEMORY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //Reserved Bytes Committed by the CLR Widget
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_COMMITTED), MS_DOT_NET_COMMITTED);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_MEMORY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //NetChannels Widget
            builder =  new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_CHANNELS), MS_DOT_NET_CHANNELS);
            // Channel and context counts depend on the msDotNetRemoting variable, so devices
            // without it show neither widget.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_REMOTING + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //NetContexts Widget
            builder =  new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_CONTEXTS), MS_DOT_NET_CONTEXTS);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_REMOTING + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //NetExceptsThrown Widget
            builder =  new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_EXCEPTS_THROWN), MS_DOT_NET_EXCEPTS_THROWN);
            // The exceptions widget is gated on MS_DOT_NET_EXEPTIONS, the same variable the
            // msDotNetExcepsThrown statistics channel reads from.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_EXEPTIONS + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));
            
            //Locks and Threads Table 
            builder = new DataTableElementBuilder("describe(subtable({.:" + MS_DOT_NET_LOCKS_AND_THREADS + 
                  "},\"Name\",\"CurrentQueueLength\",\"QueueLengthPeak\",\"Numberoftotalrecognizedthreads\"),\"Numberoftotalrecognizedthreads\",\"Total Recognized Threads\")", 
                  Lres.get().getString(MS_DOT_NET_LOCKS_AND_THREADS), MS_DOT_NET_LOCKS_AND_THREADS);
            // The table's expression keeps four named fields of the msDotNetLocksAndThreads
            // variable; the outer describe call also receives the field
            // Numberoftotalrecognizedthreads together with the text "Total Recognized Threads".
            builder.setValidityExpression("hasVariable({.:},\"" + MS_DOT_NET_LOCKS_AND_THREADS + "\")");
            // From here on, elements use index 1; the two tables use heights 198 and 199 instead
            // of the 400 used by the widgets.
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 198))));
            
            //Garbage Collection Stats Table 
            builder = new DataTableElementBuilder("subtable({.:" + MS_DOT_NET_GC + 
                  "},\"Name\",\"NumberGen0Collections\",\"NumberGen1Collections\",\"NumberGen2Collections\",\"NumberInducedGC\")",
                  Lres.get().getString(MS_DOT_NET_GC), MS_DOT_NET_GC);
            // The table keeps the Name field and four collection-count fields of the msDotNetGC
            // variable, and it is hidden when that variable is missing.
            builder.setValidityExpression("hasVariable({.:},\"" + MS_DOT_NET_GC + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 199))));
            
            //Finalize Queue Length Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_FINALIZATION_SURVIVIVORS), MS_DOT_NET_FINALIZATION_SURVIVIVORS);
            // Both heap widgets depend on MS_DOT_NET_HEAP_MEMORY, a variable separate from
            // MS_DOT_NET_MEMORY.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_HEAP_MEMORY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
            //Heap Bytes Allocated Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_HEAP_MEMORY_USAGE), MS_DOT_NET_HEAP_MEMORY_USAGE);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_HEAP_MEMORY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
            //Time In GC Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_TIME_IN_GC), MS_DOT_NET_TIME_IN_GC);
            // Time in GC and GC handles are gated on MS_DOT_NET_GC, the variable that the
            // msDotNetGCHandles channel also reads.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_GC + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
            //GC Handle Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_GC_HANDLES), MS_DOT_NET_GC_HANDLES);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_GC + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
            //NetApplicationsDomains Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_APPLICATIONS_DOMAINS), MS_DOT_NET_APPLICATIONS_DOMAINS);
            // The three loading widgets share the msDotNetLoading check.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_LOADING + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
             //NetAssemblies Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_ASSEMBLIES), MS_DOT_NET_ASSEMBLIES);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_LOADING + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
            //Classes Loaded Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_CLASSES_LOADED), MS_DOT_NET_CLASSES_LOADED);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_LOADING + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
             //NetCCW Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_CCW), MS_DOT_NET_CCW);
            // The interop widgets share the msDotNetInterop check.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_INTEROP + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
            //NetStubs Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_STUBS), MS_DOT_NET_STUBS);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_INTEROP + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
            //Number of RT Checks Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_RT_CHECKS), MS_DOT_NET_RT_CHECKS);
            // The security widgets share the msDotNetSecurity check.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_SECURITY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
            //Stack Walk Depth Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_STACK_WALD_DEPTH), MS_DOT_NET_STACK_WALD_DEPTH);
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_SECURITY + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));
            
            //Methods Jitted Widget 
            builder = new WidgetElementBuilder(Lres.get().getString(MS_DOT_NET_JIT_COMPILATION), MS_DOT_NET_JIT_COMPILATION);
            // This last element is the only one gated on MS_DOT_NET_JIT, the variable from which
            // both JIT statistics channels are defined.
            builder.setValidityExpression("hasVariable({.:}, \"" + MS_DOT_NET_JIT + "\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));           
            
            // The context returned here is the one create produced, now holding all 27 elements.
            return dashboardContext;
         }
      });
   }
   
   /**
    * Defines six statistics channels, each by a channel name, a source variable and a
    * ChannelProperties that reads one field of that variable; the same three calls repeat for each
    * channel, changing only the reference, the data source type and the names.
    */
   private static void createChannels()
   {
      // msDotNetGCHandles
      ChannelProperties storage = new ChannelProperties(new Expression(new Reference(MS_DOT_NET_GC_HANDLES_REFFERENCE)));
      // Handle counts and memory sizes are stored as rrd4j GAUGE data sources, which record the raw
      // value. The cumulative channels use COUNTER, which records the rate of change between
      // samples rather than the raw value. For example, a reference that moves from 100 to
      // 160 over a 60 second step is stored as 1 per second.
      storage.setType(DsType.GAUGE.toString());
      // Set for every channel defined here.
      storage.setUseKeyField(true);
      // The channel name is the same constant as the GC handles widget, and the second argument is
      // the device variable that supplies the NumberGCHandles field.
      Server.getStatisticsManager().defineStatisticsChannel(MS_DOT_NET_GC_HANDLES, MS_DOT_NET_GC, storage, false);
      
      //  msDotNetReserved
      storage = new ChannelProperties(new Expression(new Reference(MS_DOT_NET_RESERVED_REFFERENCE)));
      storage.setType(DsType.GAUGE.toString());
      storage.setUseKeyField(true);
      // The reserved and committed byte channels both read from the msDotNetMemory variable.
      Server.getStatisticsManager().defineStatisticsChannel(MS_DOT_NET_RESERVED, MS_DOT_NET_MEMORY, storage, false);
      
      // msDotNetCommitted
      storage = new ChannelProperties(new Expression(new Reference(MS_DOT_NET_COMMITTED_REFFERENCE)));
      storage.setType(DsType.GAUGE.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(MS_DOT_NET_COMMITTED, MS_DOT_NET_MEMORY, storage, false);
      
      // msDotNetMethodsJitted
      storage = new ChannelProperties(new Expression(new Reference(MS_DOT_NET_METHODS_JITTED_REFFERENCE)));
      // The two JIT channels use COUNTER, so their stored values are per-second rates computed
      // from the cumulative counts.
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      // msDotNetMethodsJitted and msDotNetBytesJitted are channel names only; no widget is
      // registered under either of them.
      Server.getStatisticsManager().defineStatisticsChannel(MS_DOT_NET_METHODS_JITTED, MS_DOT_NET_JIT, storage, false);
      
      // msDotNetBytesJitted
      storage = new ChannelProperties(new Expression(new Reference(MS_DOT_NET_BYTES_JITTED_REFFERENCE)));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(MS_DOT_NET_BYTES_JITTED, MS_DOT_NET_JIT, storage, false);      

      // msDotNetExcepsThrown
      storage = new ChannelProperties(new Expression(new Reference(MS_DOT_NET_EXCEPTS_THROWN_REFFERENCE)));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      // The exceptions channel reuses the widget name msDotNetExcepsThrown and reads from the
      // msDotNetExceptions variable.
      Server.getStatisticsManager().defineStatisticsChannel(MS_DOT_NET_EXCEPTS_THROWN, MS_DOT_NET_EXEPTIONS, storage, false);            
   }

   /**
    * Gives each listed variable the same pair of intervals: 1000L * 60 * 60 * 24 * 7 = 604,800,000
    * ms (seven days) and 1000L * 60 * 30 = 1,800,000 ms (thirty minutes), both computed in long
    * arithmetic.
    */
   private static void setSynchronizationOptions()
   {   
      // The first argument is the variable name, the same string the dashboard's hasVariable
      // checks test for.
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_LOCKS_AND_THREADS, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
      
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_GC, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
      
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_MEMORY, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
      
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_HEAP_MEMORY, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
      
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_JIT, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
      
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_EXEPTIONS, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
      
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_LOADING, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
            
      // The same options are defined again for MS_DOT_NET_LOADING, with values identical to the
      // call just above.
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_LOADING, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
      
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_REMOTING, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
      
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_SECURITY, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);
      
      Server.getDeviceManager().defineSynchronizationOptions(MS_DOT_NET_INTEROP, new SettingSynchronizationOptions(1000L * 60 * 60 * 24 * 7, 
            1000L * 60 * 30), false);      
   }
   
   /**
    * Looks up the named group in the user's widget groups, creates it on first use and then adds
    * the widget, so calling it repeatedly with the same group name builds a single group holding
    * every widget.
    */
   private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException
   {
      GroupManager groupManager = GroupManager.get();
      // The group container is derived from this user's widgets context, so each user gets a
      // separate group.
      WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
      GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
      // A lookup by name alone; a null result is the only signal that the group does not exist
      // yet.
      DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);

      // Only the first widget build for a user reaches this branch; the groupDescription passed in
      // is used only here.
      if (defaultGroupContext == null)
      {
        Group group = new Group(groupName, groupDescription, true);
        defaultGroupContext = groupManager.create(widgetGroupsContext, group);
      }

      // The member is stored by the widget context's path, not by the object itself.
      groupManager.addMember(defaultGroupContext, context.getPath());
   }
}
