/*
 * Runs SNMP devices inside the server's device framework and sets up the plugin-wide SNMP
 * features. The static block builds the shared table formats: per-device connection settings, trap
 * receiver settings, SNMP users, the trap event and the outage event. globalInit runs once for the
 * plugin. It creates the global config context, builds the trap receiver from it, publishes the
 * trap event on the administration context, registers the MIB actions, loads the MIB directory and
 * defines statistics channels; globalDeinit stops the receiver. Per device, setupDeviceContext
 * creates the SnmpService, and nearly every later device call is delegated to it, so setup must
 * come first.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.common.ChainedAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.device.service.ServiceOutage;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.device.snmp.mib.AddMibsAction;
import com.renretec.linkserver.plugin.device.snmp.mib.EditMibAction;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.plugin.device.snmp.mib.RemoveMibAction;
import com.renretec.linkserver.statistics.ChannelProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.rrd4j.DsType;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.log.LogFactory;

public class SnmpDeviceDriver extends AbstractDeviceDriver {
	
	public static final String PLUGIN_ID = "com.renretec.linkserver.plugin.device.snmp";
	public static final String DEVICE_TYPE = "snmp";
	/**
	 * Logger name used by every log call in this class.
	 */
	public static final String LOG = "ag.device.snmp";
	
	/**
	 * Name of the global variable holding the trap receiver settings, formatted by
	 * VFT_SNMP_TRAP_SETTINGS.
	 */
	public static final String V_CONFIG = "config";
	/**
	 * Name of the per-device connection variable, also passed to SnmpServiceDefinition so the
	 * service reads its settings from it.
	 */
	public static final String V_CONNECTION_PROPERTIES = "connectionProperties";
	
    public static final String VF_ADDRESS = "address";
    
    /**
     * The static block edits this clone of the basic SNMP settings format, putting the address
     * field first and dropping the enabled field.
     */
    public static final TableFormat VFT_CONNECTION_PROPERTIES = SnmpServiceDefinition.VFT_SNMP_SETTINGS_BASIC.clone();
    
    public static final String V_SNMP_USERS = "snmpUsers";
    
    public static final String V_MIB_DIRECTORY = "mibDirectory";
    public static final String MIBS_FOLDER = "mib/";
    
    public static final String VF_RECEIVE_TRAPS = "receiveTraps";
    public static final String VF_SNMP_TRAP_TRANSPORT = "snmpTrapsTransport";
    public static final String VF_SNMP_TRAP_PORT = "snmpTrapsPort";
    public static final String VF_SNMP_TRAP_ENGINE_NAME = "snmpTrapsEngineName";
    
    /**
     * Built in the static block: trap on/off switch, transport, port and engine name.
     */
    public static final TableFormat VFT_SNMP_TRAP_SETTINGS;
    public static final TableFormat VFT_SNMP_USERS;
 
    /**
     * The "topology" access setting of devices: links to other nodes, as topology discovery
     * stores them.
     */
    public static final TableFormat VFT_TOPOLOGY = Link.FORMAT;
    
    /**
     * Field layout of the trap event; the static block fills it and wraps it in
     * TRAP_EVENT_DEFINITION.
     */
    private static TableFormat EFT_SNMP_TRAP;
    /**
     * Shared by the whole plugin: globalInit sets its level and adds it to the administration
     * context rather than to each device.
     */
    public static EventDefinition TRAP_EVENT_DEFINITION;
    
    private static final String A_EDIT_MIB = "editMib";
    private static final String A_ADD_MIBS = "addMibs";
    private static final String A_REMOVE_MIB = "removeMib";
    
    /**
     * Format of the per-device outage event: service name, start, duration and reason.
     */
    public static final TableFormat EFT_OUTAGE;
    
	/**
	 * Input and output formats of the SNMP SET function, taken as they are from SnmpService; the
	 * output uses the response format.
	 */
	public static final TableFormat FIFT_SNMP_SET;
	public static final TableFormat FOFT_SNMP_SET;
	
	static {
		// Index 0 makes the address the first field that users see in the connection settings.
		VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_ADDRESS + "><S><D=" + Cres.get().getString("ipOrHost") + ">"), 0);
		VFT_CONNECTION_PROPERTIES.removeField("enabled");
	
		VFT_SNMP_TRAP_SETTINGS = new TableFormat(1, 1);
		VFT_SNMP_TRAP_SETTINGS.addField("<" + VF_RECEIVE_TRAPS + "><B><A=1><D=" + Lres.get().getString("receiveTraps") + ">");
		FieldFormat transportFormat = FieldFormat.create(VF_SNMP_TRAP_TRANSPORT, 'S', Lres.get().getString("snmpTrapsTransport"));
        // Limits the transport to the two keys udp and tcp, each paired with an upper-case label.
        transportFormat.setSelectionValues(new HashMap<String, String>() {
            {
                this.put("udp", "UDP");
                this.put("tcp", "TCP");
            }
        });
		VFT_SNMP_TRAP_SETTINGS.addField(transportFormat);
		// The port field's A attribute is SnmpTrapReceiver.DEFAULT_SNMP_TRAPS_PORT, so it follows
		// the receiver's own constant.
		VFT_SNMP_TRAP_SETTINGS.addField("<" + VF_SNMP_TRAP_PORT + "><I><A=" + SnmpTrapReceiver.DEFAULT_SNMP_TRAPS_PORT + "><D=" + Lres.get().getString("snmpTrapsPort") + ">");
		FieldFormat engineNameFieldFormat = FieldFormat.create("<" + VF_SNMP_TRAP_ENGINE_NAME + "><A><F=I><D=" + Lres.get().getString("snmpTrapsEngineName") + "><E=hex>");
        // String.getBytes() with no argument encodes with the platform default charset; this
        // literal is plain ASCII, so the bytes are the same on every platform.
        engineNameFieldFormat.setDefault(new Data("AGNM_TRAP_LISTENER".getBytes()));
        VFT_SNMP_TRAP_SETTINGS.addField(engineNameFieldFormat);
		
		// Transport and port are enabled only while receiveTraps is true; the engine name has no
		// binding, so it stays editable either way.
		VFT_SNMP_TRAP_SETTINGS.addBinding(VF_SNMP_TRAP_TRANSPORT + "#enabled", "{" + VF_RECEIVE_TRAPS + "}");
		VFT_SNMP_TRAP_SETTINGS.addBinding(VF_SNMP_TRAP_PORT + "#enabled", "{" + VF_RECEIVE_TRAPS + "}");
		
		VFT_SNMP_USERS = new TableFormat();
		// The users format is assembled entirely by SnmpUser helpers, so its fields and
		// security-level bindings are defined there.
		SnmpUser.complementFormatWithAllFields(VFT_SNMP_USERS);
		SnmpUser.addSecurityLevelBindingsToFormatWith(VFT_SNMP_USERS, null);
		
        EFT_SNMP_TRAP = new TableFormat(1,  1);
        EFT_SNMP_TRAP.addField(FieldFormat.create("<agentAddress><S><D=" + Lres.get().getString("agentAddress") + ">"));
        EFT_SNMP_TRAP.addField(FieldFormat.create("<version><S><A=0><D=" + Lres.get().getString("trapVersion") + ">"));
        EFT_SNMP_TRAP.addField(FieldFormat.create("<type><S><A=0><D=" + Lres.get().getString("snmpTrapType") + ">"));
        EFT_SNMP_TRAP.addField(FieldFormat.create("<enterprise><S><D=" + Lres.get().getString("enterprise") + ">"));
        // Values 0 to 6 are the SNMPv1 generic-trap codes.
        FieldFormat genericTrapFormat = FieldFormat.create("<genericTrap><I><D=" + Lres.get().getString("genericTrap") + ">");
        genericTrapFormat.setNullable(true);
        genericTrapFormat.addSelectionValue(0, "coldStart");
        genericTrapFormat.addSelectionValue(1, "warmStart");
        genericTrapFormat.addSelectionValue(2, "linkDown");
        genericTrapFormat.addSelectionValue(3, "linkUp");
        genericTrapFormat.addSelectionValue(4, "authenticationFailure");
        genericTrapFormat.addSelectionValue(5, "egpNeighborLoss");
        genericTrapFormat.addSelectionValue(6, "enterpriseSpecific");
        // The field is nullable, null is shown with the na label and is the default, so a trap
        // without a generic code can carry an empty value.
        genericTrapFormat.addSelectionValue(null, Cres.get().getString("na"));
        genericTrapFormat.setDefault(null);
        EFT_SNMP_TRAP.addField(genericTrapFormat);
        // Like genericTrap, specificTrap and engineID (below) accept null and default to it.
        EFT_SNMP_TRAP.addField(FieldFormat.create("<specificTrap><I><A=0><D=" + Lres.get().getString("specificTrap") + ">").setNullable(true).setDefault(null));
        EFT_SNMP_TRAP.addField(FieldFormat.create("<timestamp><L><D=" + Lres.get().getString("timeStamp") + ">"));
        EFT_SNMP_TRAP.addField(FieldFormat.create("<oid><S><D=" + Lres.get().getString("trapOid") + ">"));
        EFT_SNMP_TRAP.addField(FieldFormat.create("<variableBindings><T><D=" + Lres.get().getString("variableBindings") + ">"));
        EFT_SNMP_TRAP.addField(FieldFormat.create("<engineID><S><A=0><D=" + Lres.get().getString("snmpTrapEngineId") + ">").setNullable(true).setDefault(null));
        
        // The event is named trap and placed in the default group.
        TRAP_EVENT_DEFINITION = new EventDefinition("trap", EFT_SNMP_TRAP, Lres.get().getString("snmpTrap"), "default");
     
        // Sends SNMP4J's internal logging to log4j; it runs at class load, before this class
        // builds any SNMP4J object.
        LogFactory.setLogFactory(new Log4jLogFactory());
        
		EFT_OUTAGE = new TableFormat(1, 1);
		EFT_OUTAGE.addField("<service><S><D=" + Cres.get().getString("service") + ">");
		EFT_OUTAGE.addField("<start><D><D=" + Lres.get().getString("startTime") + ">");
		EFT_OUTAGE.addField("<duration><L><D=" + Lres.get().getString("duration") + ">");
		EFT_OUTAGE.addField("<reason><S><F=N><D=" + Cres.get().getString("reason") + ">");
        
        // Aliases kept on the driver for code that refers to the driver rather than the service.
        FIFT_SNMP_SET = SnmpService.FIFT_SNMP_SET;
        FOFT_SNMP_SET = SnmpService.FOFT_SNMP_RESPONSE;
	}
	
	/**
	 * Created in globalInit and null before that, which is why globalDeinit checks for null.
	 */
	private SnmpTrapReceiver trapReceiver;
	
	/**
	 * Assigned in setupDeviceContext. The delegating methods below dereference it without a check,
	 * so calling them before setup throws NullPointerException.
	 */
	private SnmpService snmpService;
	
	public SnmpDeviceDriver() {
        // Passes the short and full driver names and the connection format to the base driver.
        super(Lres.get().getString("snmp"), Lres.get().getString("snmpFull"), VFT_CONNECTION_PROPERTIES);
	}
	
    public void globalInit(final Context rootContext) throws PluginException {
    	// Context name of this plugin's global config. The two variable actions below are bound to
    	// the mibDirectory variable under this mask, so edit and remove appear on MIB rows there.
    	String mask = ContextUtils.pluginGlobalConfigContextName(getId());
    	// Only edit and remove are registered as variable actions; addMibs is added further down
    	// as a context action only.
    	Server.getContextManager().addVariableAction(new EntityRelatedActionDescriptor(mask, V_MIB_DIRECTORY, null, A_EDIT_MIB, Lres.get().getString("editMibFile"), null));
    	Server.getContextManager().addVariableAction(new EntityRelatedActionDescriptor(mask, V_MIB_DIRECTORY, null, A_REMOVE_MIB, Lres.get().getString("removeMibFile"), null));
        
        // Any ContextException in the whole setup aborts globalInit as a PluginException.
        try {
        	VariableDefinition rtvd = new VariableDefinition(V_CONFIG, VFT_SNMP_TRAP_SETTINGS, true, true, Lres.get().getString("globalConfig"), "default");
        	rtvd.setHelpId("ls_drivers_snmp_global_settings_traps");
        	VariableDefinition mdvd = new VariableDefinition(V_MIB_DIRECTORY, MIBDirectory.VFT_MIB_DIRECTORY, true, true, Lres.get().getString("mibDirectoryDescr"), "default");
        	mdvd.setHelpId("ls_drivers_snmp_global_settings_mibs");
        	mdvd.setHelp(Lres.get().getString("mibDirectoryHelp"));
        	VariableDefinition snmpUsersVD = new VariableDefinition(V_SNMP_USERS, VFT_SNMP_USERS, true, true, Lres.get().getString("snmpUserTable"), "default");
        	snmpUsersVD.setHelpId("ls_drivers_snmp_global_settings_users");
            // Must come before the two reads below, which take the trap settings and user table
            // from this new context.
            ServerContext configContext = (ServerContext)createGlobalConfigContext(rootContext, new VariableDefinition[] { rtvd, mdvd, snmpUsersVD });
            DataRecord config = configContext.getVariable(V_CONFIG, rootContext.getContextManager().getCallerController()).rec();
            DataTable snmpUsers = configContext.getVariable(V_SNMP_USERS, rootContext.getContextManager().getCallerController());
            
            // The receiver is built from the config record and user table as read at this point.
            trapReceiver = new SnmpTrapReceiver(config, snmpUsers);
            
            Logger.getLogger(LOG).debug("Adding event definition for snmp traps to 'administration' context");
            // INFO is set on the shared static definition before it is added to the administration
            // context.
            TRAP_EVENT_DEFINITION.setLevel(EventLevel.INFO);
            Context administration = Server.getContextManager().get("administration", rootContext.getContextManager().getCallerController());
            administration.addEventDefinition(TRAP_EVENT_DEFINITION);
            
        	ServerContext root = Server.getContextManager().getRoot();
        	ActionDefinition baseEditOp = new ServerActionDefinition(A_EDIT_MIB, Lres.get().getString("editMibFile"), EditMibAction.class);
        	ActionDefinition restartOp = root.getActionDefinition("restart");
        	// The edit action is wrapped together with the root context's restart action in a
        	// ChainedAction; the remove and add actions below are registered without that restart
        	// step.
        	configContext.addActionDefinition(new ChainedAction(configContext, baseEditOp, root, restartOp));
            
        	ActionDefinition baseRemoveOp = new ServerActionDefinition(A_REMOVE_MIB, Lres.get().getString("removeMibFile"), RemoveMibAction.class);
        	configContext.addActionDefinition(baseRemoveOp);
        	
        	ActionDefinition addMibFilesAction = new ServerActionDefinition(A_ADD_MIBS, Lres.get().getString("addMibFiles"), AddMibsAction.class);
        	configContext.addActionDefinition(addMibFilesAction);
            
            // The listener starts only when receiveTraps is set. A failure is logged and reported
            // as an INFO event on the root context (path ""), and init goes on, so MIBs and
            // statistics channels are still set up.
            if (config.getBoolean(VF_RECEIVE_TRAPS)) {
                try {
                    trapReceiver.run();
                } catch (Exception ex) {
                    Logger.getLogger(LOG).warn("Failed to start trap listener", ex);
                    EventHelper.fireInfoEvent(Server.getContextManager().get("", rootContext.getContextManager().getCallerController()), EventLevel.INFO, "Failed to start SNMP trap listener");
                }
            }   
            // Loads the MIB directory from the MIB list stored in the config context.
            MIBDirectory.getMibDirectory().replaceWithMibsFrom(configContext);
            
            setUpStatisticsChannels();
        } catch (ContextException ex) {
            throw new PluginException(ex);
        }
    }
    
    /**
     * Defines eight channels. Six are ifTable counters keyed by ifDescr; the error and discard
     * counters keep only short-term statistics. hrStorageUsed is keyed by hrStorageDescr with no
     * type set, and hrSWRunPerfCPU comes from its own helper. Every call passes false as the last
     * argument.
     */
    private void setUpStatisticsChannels(){
    	
    	ChannelProperties channel = createIfTableStatisticsProperties("ifInOctets", false);
    	Server.getStatisticsManager().defineStatisticsChannel("ifInOctets", "ifTable", channel, false);
    	
    	channel = createIfTableStatisticsProperties("ifOutOctets", false);
    	Server.getStatisticsManager().defineStatisticsChannel("ifOutOctets", "ifTable", channel, false);
    	
    	channel = createIfTableStatisticsProperties("ifInErrors", true);
    	Server.getStatisticsManager().defineStatisticsChannel("ifInErrors", "ifTable", channel, false);
    	
    	channel = createIfTableStatisticsProperties("ifOutErrors", true);
    	Server.getStatisticsManager().defineStatisticsChannel("ifOutErrors", "ifTable", channel, false);
    	
    	channel = createIfTableStatisticsProperties("ifInDiscards", true);
    	Server.getStatisticsManager().defineStatisticsChannel("ifInDiscards", "ifTable", channel, false);
    	
    	channel = createIfTableStatisticsProperties("ifOutDiscards", true);
    	Server.getStatisticsManager().defineStatisticsChannel("ifOutDiscards", "ifTable", channel, false);
 
    	// Unlike the ifTable channels, storage gets no explicit type, so it keeps whatever
    	// ChannelProperties sets by default.
    	ChannelProperties storage = new ChannelProperties(new Expression(new Reference("hrStorageUsed")));
    	storage.setUseKeyField(true);
    	storage.setKeyField("hrStorageDescr");
    	Server.getStatisticsManager().defineStatisticsChannel("hrStorageUsed", "hrStorageTable", storage, false);
    	
		Server.getStatisticsManager().defineStatisticsChannel("hrSWRunPerfCPU", "hrSWRunPerfTable", createHrSwRunPerfTableStatisticsProperties(), false);
    	
    }
    
    /**
     * Builds one ifTable channel of rrd4j type COUNTER, which stores the per-second rate of a
     * growing counter, with one series per interface keyed by ifDescr. With simple true, weekly,
     * monthly and yearly statistics are cleared. For example, ifInErrors keeps only shorter ones,
     * while ifInOctets (simple false) keeps them all.
     */
    private ChannelProperties createIfTableStatisticsProperties(String field, boolean simple){
    	ChannelProperties csp = new ChannelProperties(new Expression(new Reference(field)));
    	csp.setType(DsType.COUNTER.toString());
    	csp.setUseKeyField(true);
    	csp.setKeyField("ifDescr");
    	
    	if (simple){
    		csp.setWeeklyStats(null);
    		csp.setMonthlyStats(null);
    		csp.setYearlyStats(null);
    	}
    	return csp;
    }
    
    /**
     * Builds the hrSWRunPerfCPU channel as a COUNTER keyed by hrSWRunIndex, under which the process
     * list reads each process's CPU. Min/max and all hourly to yearly statistics are turned off, and
     * storage is set to 2.
     */
    private ChannelProperties createHrSwRunPerfTableStatisticsProperties() {
    	ChannelProperties csp = new ChannelProperties(new Expression(new Reference("hrSWRunPerfCPU")));
    	csp.setUseKeyField(true);
    	csp.setKeyField("hrSWRunIndex");
    	csp.setMinimum(false);
    	csp.setMaximum(false);
    	csp.setHourlyStats(null);
    	csp.setWeeklyStats(null);
    	csp.setMonthlyStats(null);
    	csp.setYearlyStats(null);
    	csp.setType(DsType.COUNTER.toString());
    	csp.setStorage(2);
    	return csp;
    	
    }

    /**
     * Stops the receiver only if it was created and is running now; an IOException from stop is
     * rethrown as PluginException.
     */
    public void globalDeinit(final Context rootContext) throws PluginException {
        if (trapReceiver != null && trapReceiver.isWorkingNow()) {
            try {
                trapReceiver.stop();
            } catch (IOException ex) {
                throw new PluginException(ex);
            }
        }
    }

	@Override
	public void setupDeviceContext(DeviceContext deviceContext) throws ContextException {
		// Runs first; the service below is created through getDeviceContext() rather than the
		// parameter.
		super.setupDeviceContext(deviceContext);

		// Default synchronization period in milliseconds: 86400000 = 24 hours.
		deviceContext.setDefaultSynchronizationPeriod(86400000L);
		
		// The service gets the connection variable name and a back-reference to this driver
		// through setPlugin.
		snmpService = new SnmpServiceDefinition(V_CONNECTION_PROPERTIES, true).createService(getDeviceContext());
		snmpService.setPlugin(this);
		
        // The connection variable sits in the access group, and writing it needs manager
        // permissions.
        VariableDefinition vd = new VariableDefinition(V_CONNECTION_PROPERTIES, VFT_CONNECTION_PROPERTIES, true, true, Cres.get().getString("connectionProperties"), "access");
        vd.setIconId("var_connection"); 
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        vd.setHelpId("ls_drivers_snmp");
        deviceContext.addVariableDefinition(vd);
        

		// Each device gets an outage event and a service status change event.
		deviceContext.addEventDefinition(new EventDefinition("outage", EFT_OUTAGE, Lres.get().getString("serviceOutage"), "default"));
		deviceContext.addEventDefinition(new EventDefinition(ServiceOutage.E_SERVICE_STATUS_CHANGE, ServiceOutage.EFT_SERVICE_STATUS_CHANGE, Lres.get().getString("serviceStatusChange"), "default"));


		for (Map.Entry<String, SettingSynchronizationOptions> entry : SnmpServiceDefinition.DEFAULT_SYNCHRONIZATION_OPTIONS.entrySet()) {
			// Each default option is cloned before it is handed to the device, rather than passing
			// the shared map's own instance.
			deviceContext.setDefaultSynchronizationOptions(entry.getKey(), entry.getValue().clone());
		}

		deviceContext.setDeviceType(DEVICE_TYPE);
	}

	@Override
	public void accessSettingUpdated(final String name) {
		snmpService.accessSettingUpdated(name);
	}

	/**
	 * True when the address is non-empty. With an empty address, a full synchronization throws
	 * ContextException, while a partial one returns false and is skipped. For example, address ""
	 * with isFull() true throws; with isFull() false it returns false.
	 */
	public boolean shouldSynchronize(final SynchronizationParameters parameters) throws ContextException {
		String address = getAddress();
		boolean hasAddress = address != null && address.length() > 0;
		if (!hasAddress && parameters.isFull()) {
			throw new ContextException(Lres.get().getString("addressNotSpecified"));
		}

		return hasAddress;
	}
	
	@Override
	public void startSynchronization() throws DeviceException {
		// The service starts before the base class; finishSynchronization runs in the opposite
		// order.
		snmpService.startSynchronization();
        
		super.startSynchronization();
	}

	public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException {
		return getService().readFunctionDefinitions();
	}

    /**
     * The asset groups are ignored here: every function is read as in the ungrouped call.
     */
    public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException {
        return readFunctionDefinitions();
    }

	/**
	 * True, so the framework asks readAssets for asset groups.
	 */
	public boolean isUsesAssets() {
		return true;
	}

	public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException {
		return snmpService.readAssets();
	}

    /**
     * Reads only the definitions for the given groups. It falls back to the ungrouped read when
     * createWhatToProcess failed (null) or reports no groups. Each definition that comes with a
     * synchronization handler also registers that handler on the device under the variable's name.
     */
    public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException {
		Logger.getLogger(LOG).debug("Reading variable definitions (with groups) started");
    	SnmpDataToProcess whatToProcess = createWhatToProcess();
    	if (whatToProcess == null || !whatToProcess.hasGroups()) {
    		return readVariableDefinitions();
    	}
    	
    	List<VariableDefinition> list = new LinkedList<VariableDefinition>();
    	
    	List<VariableDefinitionWithSynchronizationHandler> allVariableDefinitionsAndSynchronizationHandlers = new LinkedList<VariableDefinitionWithSynchronizationHandler>();
		allVariableDefinitionsAndSynchronizationHandlers.addAll(snmpService.readVariableDefinitionsWithHandlers(groups));
		
		for (VariableDefinitionWithSynchronizationHandler entry : allVariableDefinitionsAndSynchronizationHandlers) {
			VariableDefinition vd = entry.getVariableDefinition();
			list.add(vd);
			
            if (entry.getSynchronizationHandler() != null) {
                getDeviceContext().setCustomSynchronizationHandler(entry.getVariableDefinition().getName(), entry.getSynchronizationHandler(), true);
            }
		}
    	
    	Logger.getLogger(LOG).debug("Reading variable definitions (with groups) finished");
    	return list;
    }

	/**
	 * Reads every variable definition from the service. Each definition with a handler registers
	 * it as the custom synchronization handler for that variable name.
	 */
	public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException {
    	List<VariableDefinition> list = new LinkedList<VariableDefinition>();
    	
		for (VariableDefinitionWithSynchronizationHandler entry : snmpService.readVariableDefinitionsWithHandlers()) {
			list.add(entry.getVariableDefinition());
			
            if (entry.getSynchronizationHandler() != null) {
                getDeviceContext().setCustomSynchronizationHandler(entry.getVariableDefinition().getName(), entry.getSynchronizationHandler(), true);
            }
		}
    	
    	return list;
	}
	
	/**
	 * Returns null instead of throwing when the service cannot build the processing plan, and logs
	 * an error. The grouped read treats null as having no groups.
	 */
	protected SnmpDataToProcess createWhatToProcess() {
		try {
			return getService().createWhatToProcess();
		} catch (ContextException ex) {
			Logger.getLogger(LOG).error("Unable to understand what to process in " + getDeviceContext() + " when deciding if to use groups.");
			return null;
		}
	}

	@Override
	public DataTable readVariableValue(final VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException {
		String address = getAddress();
		// A missing address throws the unchecked IllegalStateException, not ContextException.
		if (address == null || address.length() == 0) {
			throw new IllegalStateException("Host address is not specified in device settings");
		}
		
		// Try the regular read first, then the fallback one
		for (boolean fallback : Arrays.asList(false, true)) {
			Logger.getLogger(LOG).debug("Reading value of " + vd.getName());
			DataTable result = readVariableValue(vd, fallback);
			if (result != null) {
				return result;
			}
		}
		
		throw new ContextException("No service can read variable: " + vd);
	}

	private DataTable readVariableValue(final VariableDefinition vd, boolean fallback) throws DeviceException {
		return snmpService.readVariableValue(vd, fallback);
	}
	
	@Override
	public void finishSynchronization() throws DeviceException, DisconnectionException {
		super.finishSynchronization();
		snmpService.finishSynchronization();
	}

    /**
     * Reads the address from the connection variable on each call. A ContextException becomes the
     * unchecked ContextRuntimeException, so callers such as shouldSynchronize and
     * readVariableValue see no checked exception.
     */
    public String getAddress() {
        try {
            return getDeviceContext().getVariable(V_CONNECTION_PROPERTIES, getDeviceContext().getContextManager().getCallerController()).rec().getString(VF_ADDRESS);
        } catch (ContextException ex) {
            throw new ContextRuntimeException(ex);
        }
    }

	@Override
	public void writeVariableValue(final VariableDefinition vd, final DataTable newDataTable, final DataTable oldDataTable) throws ContextException, DeviceException, DisconnectionException {
		snmpService.writeVariableValue(vd, newDataTable, oldDataTable);
	}

	@Override
	public List<Expression> getStatusExpressions(final CallerController aCallerController) {
		List<Expression> list = super.getStatusExpressions(aCallerController);
		// A CPU status line is added only when the device has an hrProcessorTable variable. For
		// path devices.dev1 the expression is 'CPU: ' +
		// {devices.dev1:hrProcessorTable$hrProcessorLoad} + '%'.
		if (getDeviceContext().getVariableDefinition("hrProcessorTable", aCallerController) != null) {
			list.add(new Expression("'CPU: ' + {" + getDeviceContext().getPath() + ":" + "hrProcessorTable" + "$" + "hrProcessorLoad" + "} + '%'"));
		}
		return list;
	}

	public SnmpService getService() {
		return snmpService;
	}

    /**
     * Function checks, function execution and connection handling are all passed to the service.
     */
    public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition) {
        return getService().canExecuteFunction(aFunctionDefinition);
    }
	
	@Override
    public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws ContextException, DeviceException, DisconnectionException {
        return getService().executeFunction(aFunctionDefinition, parametersDataTable);
    }

    @Override
    public void connect() throws DeviceException {
        // The SNMP service connects before the base class marks the device connected; disconnect
        // likewise closes the service before the base.
        getService().connect();
    	
    	super.connect();
    }

    @Override
    public void disconnect() throws DeviceException {
        getService().snmpDisconnect();
        
        super.disconnect();
    }

    /**
     * True: the framework may serve values from a device-side cache.
     */
    public boolean isUseDeviceSideValuesCache() {
    	return true;
    }
	
}
