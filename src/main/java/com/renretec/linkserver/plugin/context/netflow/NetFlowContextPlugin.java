/*
 * Sets up NetFlow and sFlow collection as a server plugin. globalInit creates the configuration
 * context through NetFlowConfigurations. install(ContextManager) uses that context to register
 * actions, tables, events, functions, jobs, widgets, dashboards and the event filter, then starts
 * UDP collectors when the stored config enables them. install(ServerContext) adds per-device
 * settings and status variables to IP devices, plus a listener that pushes settings changes to
 * FlowFilterProcessor. The two deinstall methods undo this: they remove the device variables and
 * stop every collector that was started.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerVariableUpdateListener;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.processors.FlowFilterProcessor;
import com.renretec.linkserver.plugin.context.netflow.processors.NetFlowProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NetFlowContextPlugin extends AbstractContextPlugin
{
    // ///////////////////////////////////////////
    // Logger
    // ///////////////////////////////////////////
    private static final String LOG = "ag.context.netflow";
    
    /**
     * Public so other classes of the plugin can log under the same category.
     */
    public static final Logger LOGGER = Logger.getLogger(LOG);
    
    // ///////////////////////////////////////////
    // Events
    // ///////////////////////////////////////////
    public static final String E_NETFLOW = "netflow";
    
    // ///////////////////////////////////////////
    // Actions
    // ///////////////////////////////////////////
    public static final String A_AGGREGATE_FLOWS = "aggregateFlows";
    
    // ///////////////////////////////////////////
    // Filters
    // ///////////////////////////////////////////
    public static final String NETFLOW_FILTER_NAME = "flowFilter";
    
    /**
     * Event definitions, scheduled jobs, widgets and dashboards created in install are all filed
     * under this group.
     */
    public static final Group GROUP_NETFLOW = new Group(E_NETFLOW, Lres.get().getString(E_NETFLOW), true);
    
    /**
     * Filled by buildAndStartUDPListenersIfNeeded with at most one manager per protocol per call.
     * deinstall(ContextManager) stops every entry.
     */
    private final List<UdpManager> managers = new ArrayList<UdpManager>();
    
    /**
     * The "netmanagement" context found in install. It must be assigned before
     * buildAndStartUDPListenersIfNeeded runs, because each NetFlowProcessor is built with it.
     */
    private ServerContext workingContext;
    
    public NetFlowContextPlugin()
    {
        super(Lres.get().getString(E_NETFLOW));
        setIndex(-100);
    }
    
    @Override
    public void globalInit(Context aRootContext) throws PluginException
    {
        NetFlowConfigurations.createConfigContext(this, aRootContext);
    }
    
    @Override
    public void install(ContextManager aCm) throws ContextException, PluginException
    {
        CallerController callerController = Server.getCallerController();
        // The lookup uses the server's own caller controller rather than one belonging to a user
        // request.
        workingContext = Server.getContextManager().get("netmanagement", callerController);
        
        // These steps all read the configuration context made in globalInit, so that context must
        // exist before this method runs.
        NetFlowHelper.createAction(NetFlowConfigurations.getConfigContext());
        NetFlowHelper.createCommonTables();
        NetFlowHelper.createEventDefinitions(NetFlowConfigurations.getConfigContext(), GROUP_NETFLOW);
        NetFlowHelper.createFunctions(NetFlowConfigurations.getConfigContext());
        NetFlowHelper.scheduleJobs(NetFlowConfigurations.getConfigContext(), GROUP_NETFLOW);
        NetFlowHelper.createWidgets(GROUP_NETFLOW);
        NetFlowHelper.createDashboards(GROUP_NETFLOW);
        NetFlowHelper.createEventFilter();
        
        // initialize resolvers up front
        CountryResolver.get();
        ASResolver.get();
        
        try
        {
            // Only a failure to create the managers reaches this catch and is rethrown as a
            // PluginException. Start failures are logged inside the helper, so install still
            // returns normally in that case.
            buildAndStartUDPListenersIfNeeded();
        }
        catch (ContextException ex)
        {
            throw new PluginException(ex);
        }
    }
    
    /**
     * VFT_SETTINGS
     */
    public static final TableFormat VFT_SETTINGS_INTERFACE = new TableFormat();
    public static final String VF_INTERFACE_INDEX = "ifIndex";
    public static final String VF_INTERFACE_DESCRIPTION = "ifDescription";
    public static final String VF_INTERFACE_ENABLE = "enable";
    
    /**
     * Defines one row per device interface. The index and description are read-only, and the
     * description may be null. Only the enable flag, which defaults to true, can be edited.
     * Marking the table unresizable stops users from adding or deleting rows, because
     * SensorInterfacesGetter builds the rows from the device's interface table.
     */
    static
    {
        VFT_SETTINGS_INTERFACE.addField(FieldFormat.create(VF_INTERFACE_INDEX, 'I',
                Lres.get().getString("settingsInterfaceIndex")).setReadonly(true));
        VFT_SETTINGS_INTERFACE.addField(FieldFormat.create(VF_INTERFACE_DESCRIPTION, 'S',
                Lres.get().getString("settingsInterfaceDescription"))
                .setNullable(true).setReadonly(true));
        VFT_SETTINGS_INTERFACE.addField(FieldFormat.create(VF_INTERFACE_ENABLE, 'B',
                Lres.get().getString("settingsInterfaceEnable"), true));
        VFT_SETTINGS_INTERFACE.setUnresizable(true);
    }
    
    public static final String V_NETFLOW_SETTINGS = "flowSettings";
    public static String VF_NETFLOW_SETTINGS_ENABLE_COLLECTION = "enableCollection";
    public static String VF_NETFLOW_SETTINGS_INTERFACES = "interfaces";
    
    /**
     * The min and max record counts of 1 make the settings value always a single record.
     */
    private static final TableFormat VFT_SETTINGS = new TableFormat(1, 1);
    
    /**
     * Collection is enabled by default. The interface list defaults to an empty table in the
     * per-interface format above.
     */
    static
    {
        VFT_SETTINGS.addField(FieldFormat.create(VF_NETFLOW_SETTINGS_ENABLE_COLLECTION, 'B',
                Lres.get().getString("settingsEnableCollection"), true));
        VFT_SETTINGS.addField(FieldFormat.create(VF_NETFLOW_SETTINGS_INTERFACES, 'T',
                Lres.get().getString("settingsInterfaces"), new DataTable(VFT_SETTINGS_INTERFACE)));
    }
    
    /**
     * V_NETFLOW_STATUS
     */
    public static final String V_NETFLOW_STATUS = "flowStatus";
    /**
     * Single-record table holding the status fields that NetFlowStatusGetter reports.
     */
    public static final TableFormat VFT_NETFLOW_STATUS = new TableFormat(1, 1);
    
    public static final String VF_NETFLOW_STATUS_LOSS_RATE = "flowStatusLossRate";
    
    static
    {
        // Nullable because NetFlowStatusGetter stores null when no loss rate is known for the
        // sensor.
        VFT_NETFLOW_STATUS.addField(FieldFormat.create(VF_NETFLOW_STATUS_LOSS_RATE, 'F',
                Lres.get().getString("statusLossRate")).setNullable(true).setReadonly(true));
    }
    
    /**
     * Holds the most recently created settings listener so that deinstall can detach it. It stays
     * null until install has run on an IP device.
     */
    private ServerVariableUpdateListener listener;
    
    @Override
    public void install(ServerContext aContext) throws ContextException, PluginException
    {
        super.install(aContext);
        
        // Only contexts that are DeviceContext instances and whose type ends with "device.ip" get
        // the flow variables. deinstall checks the same condition so that cleanup matches.
        if (aContext instanceof DeviceContext && aContext.getType().endsWith("device.ip"))
        {
            // Only manager permissions allow writes. Reads go through SensorInterfacesGetter,
            // which merges the stored settings with the device's live interface list.
            VariableDefinition vd = new VariableDefinition(V_NETFLOW_SETTINGS, VFT_SETTINGS,
                    true, true, Lres.get().getString("netFlowSettings"), "access");
            
            vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
            vd.setGetter(new SensorInterfacesGetter());
            aContext.addVariableDefinition(vd);
            
            // Fires on "updated" events for the settings variable only. The handler resolves the
            // context path carried by the event and hands that device to FlowFilterProcessor, so
            // filter rules follow edits right away.
            listener = new ServerVariableUpdateListener(V_NETFLOW_SETTINGS)
            {
                @Override
                public void handleUpdate(Event aEvent, DataTable aVariableValue) throws EventHandlingException
                {
                    String path = aEvent.getContext();
                    Context context = Server.getContextManager().get(path, Server.getCallerController());
                    FlowFilterProcessor.get().changeDeviceSettings((DeviceContext) context);
                }
            };
            aContext.addEventListener("updated", listener);
            
            // Status is exposed in the "status" group. Its value is computed on each read by
            // NetFlowStatusGetter.
            vd = new VariableDefinition(V_NETFLOW_STATUS, VFT_NETFLOW_STATUS, true, true, Lres.get().getString("netFlowStatus"), "status");
            vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
            vd.setGetter(new NetFlowStatusGetter());
            aContext.addVariableDefinition(vd);
        }
    }
    
    @Override
    public void deinstall(ServerContext aContext) throws ContextException, PluginException
    {
        if (aContext instanceof DeviceContext && aContext.getType().endsWith("device.ip"))
        {
            aContext.removeVariableDefinition(V_NETFLOW_SETTINGS);
            // The listener is null if install never ran on an IP device, so the check avoids
            // passing null to removeEventListener.
            if (listener != null)
            {
                aContext.removeEventListener("updated", listener);
            }
            
            aContext.removeVariableDefinition(V_NETFLOW_STATUS);
        }
        // The base class is called last, the reverse of install, where it is called first.
        super.deinstall(aContext);
    }
    
    /**
     * Reads the "config" record and returns without creating managers when the record is missing
     * or "enabled" is false. A null or zero port skips that protocol. For example, netFlowPort
     * 2055 with sFlowPort 0 creates only the NetFlow manager. Both managers share the same
     * bufferSize.
     */
    private void buildAndStartUDPListenersIfNeeded() throws ContextException
    {
        DataRecord configData = NetFlowConfigurations.getConfigContext().getVariable("config",
                Server.getCallerController()).rec();
        
        if (configData == null || !configData.getBoolean("enabled"))
        {
            return;
        }
        
        Integer netFlowPort = configData.getInt("netFlowPort");
        Integer sFlowPort = configData.getInt("sFlowPort");
        Integer bufferSize = configData.getInt("bufferSize");
        
        try
        {
            // One processor instance is shared by both managers, so NetFlow and sFlow packets feed
            // the same processing path.
            NetFlowProcessor processor = new NetFlowProcessor(workingContext);
            if (netFlowPort != null && !netFlowPort.equals(0))
            {
                managers.add(new UdpManager("NetFlow", new NetFlowParser(), processor, netFlowPort, bufferSize));
            }
            
            if (sFlowPort != null && !sFlowPort.equals(0))
            {
                managers.add(new UdpManager("sFlow", new sFlowParser(), processor, sFlowPort, bufferSize));
            }
        }
        catch (Exception ex)
        {
            // Any exception during construction is wrapped. Managers added before the failure stay
            // in the list.
            throw new ContextException("Unable to create UdpManager", ex);
        }
        
        try
        {
            // Managers start in list order. An exception stops the loop, so later managers are not
            // started, and the error is logged rather than rethrown.
            for (UdpManager manager : managers)
            {
                manager.start();
            }
        }
        catch (Exception ex)
        {
            LOGGER.error("Unable to start Netflow collector", ex);
        }
    }
    
    @Override
    public void deinstall(ContextManager aCm) throws ContextException, PluginException
    {
        // Stops every manager that was added, whether or not its start succeeded.
        for (UdpManager manager : managers)
        {
            if (manager != null)
            {
                manager.stop();
            }
        }
        super.deinstall(aCm);
    }
    
}
