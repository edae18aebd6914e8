/*
 * Implements a device driver for IP network hosts. Most device work goes to a list of Service
 * objects, which setupDeviceContext builds from ServiceDefinitionRepository in repository order.
 * Reads, writes, function calls, asset and definition reads and variable discovery go through that
 * list, and the first service that answers wins. One FTP, one SSH and one TFTP server are held in
 * static fields and shared by every driver instance; globalStart starts them from the global
 * config and globalStop stops them. After each synchronization, the driver sets the device's
 * online flag from ConnectionStatusEvaluator. setupDeviceContext must run before the
 * synchronization and read/write methods, because it fills the service list and creates the
 * CCMContext.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.client.DataTableEditorHelper;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.AccessSettingReinizializer;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceOutage;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.FTPServer;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;
import com.renretec.linkserver.plugin.device.ip.ssh.RemoteExecutor;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHDKeyStorage;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;
import com.renretec.linkserver.plugin.device.ip.tftp.TFTPServer;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceDriver;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;
import com.renretec.linkserver.statistics.ChannelProperties;

import java.awt.Color;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.log4j.Logger;

public class IpHostDeviceDriver extends AbstractDeviceDriver {

	/**
	 * Per-device access variable that holds the host address. getPrimaryAddress reads its
	 * "address" field, and addressReinitializer runs when it changes.
	 */
	private static final String V_CONNECTION_PROPERTIES = "connectionProperties";
	public static final String ID = "com.renretec.linkserver.plugin.device.ip";
	public static final String LOG = "ag.device.ip";
	public static final Logger LOGGER = Logger.getLogger(LOG);
	public static final String DEBUG_LOG = "ag.device.ip.debug";
	public static final Logger DEBUG_LOGGER = Logger.getLogger(DEBUG_LOG);
	public static final String CONNECTIVITY_CHECK = "connectivityCheck";
	public static final int DEFAULT_DISCOVERY_TIMEOUT = 1000;
	public static final String V_CONFIG = "config";
	public static final String DEVICE_TYPE = "ip";

	public static final String VF_RESULT_SUCCESSFUL = "successful";

	public static final String A_OPEN_IN_BROWSER = "openInBrowser";

	/**
	 * One-field address format. It is passed to the superclass as the driver's access format and
	 * is reused for the connectionProperties variable.
	 */
	public static final TableFormat VFT_ADDRESS = new TableFormat(1, 1);
	static {
		FieldFormat addressFormat = FieldFormat.create("<address><S><D=" + Cres.get().getString("ipOrHost") + ">");
		VFT_ADDRESS.addField(addressFormat);
	}

	private static final TableFormat VFT_SERVICES;

	// Services
	static {
		// The first column is the device path, followed by one colour column per service
		// definition in repository order. servicesGetter must add values in exactly this order, or
		// the colours land under the wrong service names.
		VFT_SERVICES = new TableFormat(1, 1);
		VFT_SERVICES.addField("<device><S><D=" + Cres.get().getString("device") + "><E=" + "context" + ">");
		for (ServiceDefinition sd : ServiceDefinitionRepository.getServiceDefinitions()) {
			FieldFormat serviceFormat = FieldFormat.create(sd.getName(), 'C', sd.getDescription());
			serviceFormat.setEditor("box");
			VFT_SERVICES.addField(serviceFormat);
		}
	}

	public static final TableFormat EFT_OUTAGE = new TableFormat(1, 1);
	static {
		// Format of the "outage" event: service name, start time, a long duration and a reason.
		EFT_OUTAGE.addField("<service><S><D=" + Cres.get().getString("service") + ">");
		EFT_OUTAGE.addField("<start><D><D=" + Lres.get().getString("startTime") + ">");
		EFT_OUTAGE.addField("<duration><L><D=" + Lres.get().getString("duration") + ">");
		EFT_OUTAGE.addField("<reason><S><F=N><D=" + Cres.get().getString("reason") + ">");
	}

	public static final String VF_CONFIG_FTP_ENABLED = "configFTPEnabled";
	public static final String VF_CONFIG_FTP_PORT = "configFTPPort";
	public static final String VF_CONFIG_SSHD_ENABLED = "configSSHDEnabled";
	public static final String VF_CONFIG_SSHD_PORT = "configSSHDPort";
	public static final String VF_CONFIG_TFTP_ENABLED = "configTFTPEnabled";
	public static final String VF_CONFIG_TFTP_PORT = "configTFTPPort";

	// Global configuration
	private static final TableFormat VFT_CONFIG;

	static {
		// Each of the three servers gets an enable flag that defaults to false and a port that
		// defaults to that server class's own constant and passes the port validator. None of the
		// servers starts until its flag is set.
		VFT_CONFIG = new TableFormat(1, 1);
		FieldFormat configField = FieldFormat.create(VF_CONFIG_FTP_ENABLED, 'B', Lres.get().getString("configFTPEnabled"), false);
		VFT_CONFIG.addField(configField);
		configField = FieldFormat.create(VF_CONFIG_FTP_PORT, 'I', Lres.get().getString("configFTPPort"), FTPServer.FTP_PORT);
		configField.addValidator(ValidatorHelper.PORT_VALIDATOR);
		VFT_CONFIG.addField(configField);
		configField = FieldFormat.create(VF_CONFIG_SSHD_ENABLED, 'B', Lres.get().getString("configSSHDEnabled"), false);
		VFT_CONFIG.addField(configField);
		configField = FieldFormat.create(VF_CONFIG_SSHD_PORT, 'I', Lres.get().getString("configSSHPort"), SSHServer.SSH_PORT);
		configField.addValidator(ValidatorHelper.PORT_VALIDATOR);
		VFT_CONFIG.addField(configField);
		configField = FieldFormat.create(VF_CONFIG_TFTP_ENABLED, 'B', Lres.get().getString("configTFTPEnabled"), false);
		VFT_CONFIG.addField(configField);
		configField = FieldFormat.create(VF_CONFIG_TFTP_PORT, 'I', Lres.get().getString("configTFTPPort"), TFTPServer.TFTP_PORT);
		configField.addValidator(ValidatorHelper.PORT_VALIDATOR);
		VFT_CONFIG.addField(configField);
	}
	
	public static final String V_READ_CONFIGURATION_SCRIPTS = "readConfigurationScripts";
	public static final String V_WRITE_CONFIGURATION_SCRIPTS = "writeConfigurationScripts";
	public static final String V_CONFIGURATION_SCRIPTS = "ccmConfigurationScripts";

	// Service status colors
	public static final Color COLOR_DISABLED = DataTableEditorHelper.ROW_BACKGROUND_COLOR1;
	public static final Color COLOR_OFFLINE = new Color(208, 69, 69);
	public static final Color COLOR_ONLINE = new Color(85, 177, 65);
	public static final Color COLOR_UNKNOWN = new Color(85, 65, 177);

	/**
	 * Returns null until setupDeviceContext has created the context for this device.
	 */
	public CCMContext getCcm() {
		return ccm;
	}

	/**
	 * Filled once in setupDeviceContext, in repository order. That order decides which service
	 * wins when several could read, write, execute or discover the same item.
	 */
	private final List<Service> services = new LinkedList<>();

	private CCMContext ccm = null;

	/**
	 * Address the file servers advertise: the configured server host name if it is non-empty,
	 * otherwise the server IP, or null when both are null or empty.
	 */
	static AbstractFileServer.ServerAddress serverAddressGetter = new AbstractFileServer.ServerAddress() {
		@Override
		public String getLocalAddress() {
			String address = Server.getConfig().getServerHostName();
			if (address == null || address.length() == 0) {
				address = Server.getConfig().getServerIp();
				if (address == null || address.length() == 0) {
					return null;
				}
			}
			return address;
		}
	};

	/**
	 * Static, so every device driver instance shares one FTP, one TFTP and one SSH server. Each
	 * device's CCMContext receives these same instances.
	 */
	private static FTPServer ftpServer = new FTPServer(serverAddressGetter);

	private static TFTPServer tftpServer = new TFTPServer(serverAddressGetter);

	private static SSHServer sshServer = new SSHServer(serverAddressGetter);

	public static FTPServer getFtpServer() {
		return ftpServer;
	}
	
	public static TFTPServer getTftpServer() {
		return tftpServer;
	}
	
	public static SSHServer getSshServer() {
		return sshServer;
	}

	public IpHostDeviceDriver() {
		// Passes VFT_ADDRESS as the format of the driver's access settings.
		super(Lres.get().getString("ipNetworkHost"), Lres.get().getString("ipNetworkHostProtocol"), VFT_ADDRESS);
		setIndex(200);
	}

	@Override
	protected void doStart() throws Exception {
		super.doStart();

	}

	@Override
	public void globalInit(Context rootContext) throws PluginException {
		// The global config variable holds the FTP, SSH and TFTP enable flags and ports that
		// globalStart reads.
		VariableDefinition config = new VariableDefinition(V_CONFIG, VFT_CONFIG, true, true, Cres.get().getString("configuration"), "default");

		VariableDefinition sshKeyStorage = new VariableDefinition("sshKeyStorage", SSHDKeyStorage.VFT_SSH_KEY_STORAGE, true, true, null, "system");
		
		VariableDefinition readConfigurationScripts = new VariableDefinition(V_READ_CONFIGURATION_SCRIPTS, CCMContext.VFT_CCM_SCRIPTS_LIST, true, true, Lres.get().getString("ccmReadConfigurationScripts"), "default");
		// Each script list variable defaults to the matching CCMContext table, so a fresh install
		// starts with the built-in scripts.
		readConfigurationScripts.setDefaultValue(CCMContext.getReadConfigurationScripts());
		VariableDefinition writeConfigurationScripts = new VariableDefinition(V_WRITE_CONFIGURATION_SCRIPTS, CCMContext.VFT_CCM_SCRIPTS_LIST, true, true, Lres.get().getString("ccmWriteConfigurationScripts"), "default");
		writeConfigurationScripts.setDefaultValue(CCMContext.getWriteConfigurationScripts());
		
		VariableDefinition configurationScripts = new VariableDefinition(V_CONFIGURATION_SCRIPTS, CCMContext.VFT_CONFIGURATION_SCRIPTS_LIST, true, true, Lres.get().getString("ccmConfigurationScripts"), "default");
		configurationScripts.setDefaultValue(CCMContext.getDefaultConfigurationScripts());
		
		// The context is created with five variables. The merge that follows needs this context to
		// exist and to have loaded any stored values.
		Context configContext = createGlobalConfigContext(rootContext, true, new VariableDefinition[] { config, readConfigurationScripts, writeConfigurationScripts, configurationScripts, sshKeyStorage });
		fillConfigurationScripts(configContext);

		// Installs RemoteExecutor with the server's context manager and caller controller.
		RemoteExecutor.install(Server.getContextManager(), Server.getCallerController());
		
		// Device status statistics channel
		ChannelProperties channel = new ChannelProperties(new Expression(new Reference(VF_RESULT_SUCCESSFUL)));
		// Each statistics channel is named after the record field its expression references, and
		// all four channels fall under "ping".
		Server.getStatisticsManager().defineStatisticsChannel("successful", "ping", channel, false);

		// Pseudo-ping statistics
		channel = new ChannelProperties(new Expression(new Reference("averageTime")));
		Server.getStatisticsManager().defineStatisticsChannel("averageTime", "ping", channel, false);
		channel = new ChannelProperties(new Expression(new Reference("lastTime")));
		Server.getStatisticsManager().defineStatisticsChannel("lastTime", "ping", channel, false);
		channel = new ChannelProperties(new Expression(new Reference("packetLoss")));
		Server.getStatisticsManager().defineStatisticsChannel("packetLoss", "ping", channel, false);
	}

	private void fillConfigurationScripts(Context configContext) {
		// The three script variables are merged one at a time. An error on one is logged and does
		// not stop the others.
		fillConfigurationScripts(configContext, V_READ_CONFIGURATION_SCRIPTS, CCMContext.getReadConfigurationScripts());
		fillConfigurationScripts(configContext, V_WRITE_CONFIGURATION_SCRIPTS, CCMContext.getWriteConfigurationScripts());
		fillConfigurationScripts(configContext, V_CONFIGURATION_SCRIPTS, CCMContext.getDefaultConfigurationScripts());
	}

	/**
	 * Adds each default record whose ccmScriptName is not yet present, and keeps stored records
	 * unchanged. For example, stored {A, B} with defaults {A, C} becomes {A, B, C}, where A is the
	 * stored version. On a ContextException the variable is not written back.
	 */
	private void fillConfigurationScripts(Context configContext, String variable, DataTable defaultDataTable) {
		try {
			DataTable current = configContext.getVariable(variable, Server.getCallerController());
			for (DataRecord rec : defaultDataTable.getRecords()) {
				String name = rec.getString("ccmScriptName");
				if (!findRecord(current, name)) {
					current.addRecord(rec);
				}
			}
			configContext.setVariable(variable, Server.getCallerController(), current);
		} catch (ContextException ex) {
			LOGGER.warn(ex.getMessage(), ex);
		}
	}

	/**
	 * Linear scan that returns true as soon as one record's ccmScriptName equals the given name.
	 */
	private static boolean findRecord(DataTable current, String name) {
		for (DataRecord rec : current.getRecords()) {
			if (name.equals(rec.getString("ccmScriptName"))) {
				return true;
			}
		}
		return false;

	}

	@Override
	public void globalStart() throws PluginException {
		DataRecord rec;
		try {
			// Without the config record no server can be configured, so a read failure aborts the
			// plugin start with a PluginException.
			rec = getGlobalConfigContext().getVariable(V_CONFIG, Server.getCallerController()).rec();
		} catch (ContextException ex) {
			Logger.getLogger(LOG).error("Unable to start plugin: " + ex.getMessage());
			throw new PluginException(ex.getMessage(), ex);
		}
		
		// Each server is started in its own try block, so a failed FTP start is logged and SSH and
		// TFTP are still tried. Only the named exception type is caught for each server; other
		// exceptions propagate out of globalStart.
		try {
			if (rec.getBoolean(VF_CONFIG_FTP_ENABLED)) {
				ftpServer.start(rec.getInt(VF_CONFIG_FTP_PORT));
			}
		} catch(FtpException ex) {
			Logger.getLogger(LOG).error("Unable to start FTP Server: " + ex.getMessage());
		}
		
		try {
			if(rec.getBoolean(VF_CONFIG_SSHD_ENABLED)) { 
				// The SSH key storage reads its keys from the global config context, which holds
				// the sshKeyStorage variable defined in globalInit.
				sshServer.start(rec.getInt(VF_CONFIG_SSHD_PORT), new SSHDKeyStorage(getGlobalConfigContext(), LOG));
			}
		} catch (IOException ex) {
			Logger.getLogger(LOG).error("Unable to start SSH Server: " + ex.getMessage());
		}
		
		try {
			if(rec.getBoolean(VF_CONFIG_TFTP_ENABLED)) {
				tftpServer.start(rec.getInt(VF_CONFIG_TFTP_PORT));
			}
		} catch (SocketException ex) {
			Logger.getLogger(LOG).error("Unable to start TFTP Server: " + ex.getMessage());
		}
	}

	@Override
	public void globalStop() {
		// Stops the servers in the reverse of their start order: TFTP, then SSH, then FTP.
		tftpServer.stop();
		sshServer.stop();
		ftpServer.stop();
	}

	@Override
	public void setupDeviceContext(DeviceContext deviceContext) throws ContextException {
		super.setupDeviceContext(deviceContext);

		// The address variable can be written only by holders of manager permissions.
		VariableDefinition vd = new VariableDefinition(V_CONNECTION_PROPERTIES, VFT_ADDRESS, true, true, Lres.get().getString("hostAddress"), "access");
		vd.setIconId("var_connection");
		vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
		vd.setHelpId("ls_drivers_ip_host");
		deviceContext.addVariableDefinition(vd);

		// Any change to the address calls addressReinitializer, which refreshes the device
		// description.
		getDeviceContext().setAccessSettingReinitializer(V_CONNECTION_PROPERTIES, addressReinitializer);

		for (ServiceDefinition sd : ServiceDefinitionRepository.getServiceDefinitions()) {
			Service service = sd.createService(getDeviceContext());
			// A definition whose createService returns null is skipped with a warning. The service
			// list can therefore be shorter than the definition list, and servicesGetter allows
			// for that.
			if (service != null) {
				services.add(service);
			} else {
				Logger.getLogger(LOG).warn("Unable to create service " + sd.getName() + " at " + getDeviceContext().getName());
			}
		}

		// Setting plugin for SnmpService
		getSnmpService().setPlugin(this);

		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between default synchronizations.
		deviceContext.setDefaultSynchronizationPeriod(24 * 60 * 60 * 1000L);

		// Services
		for (ServiceDefinition sd : ServiceDefinitionRepository.getServiceDefinitions()) {
			deviceContext.addVariableDefinition(sd.createSettingsVariableDefinition());
		}
		vd = new VariableDefinition("services", VFT_SERVICES, true, false, null);
		// The value is computed on every read by servicesGetter rather than stored.
		vd.setGetter(servicesGetter);
		deviceContext.addVariableDefinition(vd);

		getDeviceContext().setAccessSettingReinitializer("topology", topologyReinitializer);

		// Topology
		vd = new VariableDefinition("topology", SnmpDeviceDriver.VFT_TOPOLOGY, true, true, Cres.get().getString("topology"), "access");
		vd.setIconId("var_topology");
		deviceContext.addVariableDefinition(vd);

		deviceContext.addEventDefinition(new EventDefinition("outage", EFT_OUTAGE, Lres.get().getString("serviceOutage"), "default"));
		deviceContext.addEventDefinition(new EventDefinition(ServiceOutage.E_SERVICE_STATUS_CHANGE, ServiceOutage.EFT_SERVICE_STATUS_CHANGE, Lres.get().getString("serviceStatusChange"), "default"));

		// The shared static trap definition is cloned, so setting its level to INFO affects only
		// this device.
		EventDefinition ted = SnmpDeviceDriver.TRAP_EVENT_DEFINITION.clone();
		ted.setLevel(EventLevel.INFO);
		deviceContext.addEventDefinition(ted);

		ServerActionDefinition browse = new ServerActionDefinition(A_OPEN_IN_BROWSER, Lres.get().getString("openInBrowser"), BrowseHostAction.class);
		browse.setIndex(-200);
		deviceContext.addActionDefinition(browse);

		for (final ServiceDefinition<Service> eachServiceDefinition : ServiceDefinitionRepository.getServiceDefinitions()) {
			// Default synchronization options from all definitions go into one map. If two
			// definitions give options for the same setting name, the later definition's value is
			// kept.
			for (Map.Entry<String, SettingSynchronizationOptions> entry : eachServiceDefinition.getDefaultSynchronizationOptions().entrySet()) {
				deviceContext.setDefaultSynchronizationOptions(entry.getKey(), entry.getValue());
			}
		}

		for (final Service eachService : services) {
			// Handlers are set up only after every service exists and every settings variable has
			// been added.
			eachService.setupSynchronizationHandlers();
		}

		ccm = new CCMContext(deviceContext, ftpServer, sshServer, tftpServer);

		ConnectionStatusEvaluator.install(deviceContext);

		deviceContext.setDeviceType(DEVICE_TYPE);
	}

	@Override
	public void configureDeviceAccount(DeviceContext deviceContext, CallerController caller) throws ContextException {
		// The dependency expression uses the result of the device's connectivityCheck function
		// when that function exists; otherwise it evaluates to true.
		deviceContext.setVariableField("genericProperties", "dependency", "hasFunction({.:}, '" + CONNECTIVITY_CHECK + "') ? cell({.:" + CONNECTIVITY_CHECK + "()}) : true", caller);
		new Reference().toString();
	}

	@Override
	public void accessSettingUpdated(String name) {
		// Every service is told about every access setting change; each service decides whether
		// the setting concerns it.
		for (Service service : getServices()) {
			service.accessSettingUpdated(name);
		}
	}

	@Override
	public boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException {
		for (Service service : services) {
			service.setNextSynchronizationParameters(parameters);
		}

		String address = getPrimaryAddress();
		boolean hasAddress = address != null && address.length() > 0;
		if (!hasAddress && parameters.isFull()) {
			throw new ContextException(Lres.get().getString("addressNotSpecified"));
		}

		return hasAddress;
	}

	@Override
	public void startSynchronization() throws DeviceException {
		// The services are started before the superclass's own synchronization start.
		for (Service service : services) {
			service.startSynchronization();
		}
		super.startSynchronization();
	}

	@Override
	public List<FunctionDefinition> readFunctionDefinitions() {
		// isUsesAssets returns true, so only the asset-based overload below is meant to be called.
		throw new UnsupportedOperationException(IpHostDeviceDriver.class.getSimpleName() + " uses assets and does not support readFunctionDefinitions without parameters");
	}

	@Override
	public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions) {
		List<FunctionDefinition> functionDefinitions = new LinkedList<>();
		for (final Service eachService : getServices()) {
			try {
				functionDefinitions.addAll(eachService.readFunctionDefinitions(assetDefinitions));
			} catch (ContextException ex) {
				Logger.getLogger(LOG).error("Unhandled exception while reading function definitions on " + getPrimaryAddress(), ex);
			} catch (DeviceException ex) {
				Logger.getLogger(LOG).error("Unhandled exception while reading function definitions on " + getPrimaryAddress(), ex);
			} catch (DisconnectionException ex) {
				Logger.getLogger(LOG).error("Unhandled exception while reading function definitions on " + getPrimaryAddress(), ex);
			}
		}
		if (ccm != null) {
			functionDefinitions.addAll(ccm.readFunctionDefinitions());
		}
		return functionDefinitions;
	}

	@Override
	public DataTable readVariableValue(VariableDefinition vd) throws ContextException {
		String address = getPrimaryAddress();
		if (address == null || address.length() == 0) {
			// Without an address no service is consulted; the call fails immediately.
			throw new IllegalStateException("Host address is not specified in device settings");
		}

		for (Boolean b : Arrays.asList(false, true)) {
			boolean fallback = b;
			DataTable result = readVariableValue(vd, fallback);
			if (result != null) {
				return result;
			}
		}

		// Reached only when both passes return null from every service.
		throw new ContextException("No service can read variable: " + vd + " on " + getPrimaryAddress());
	}

	/**
	 * Returns the first non-null value in service order. A service that throws is logged and
	 * treated as having no value, so the next service is tried.
	 */
	private DataTable readVariableValue(VariableDefinition vd, boolean fallback) {
		for (Service service : services) {
			DataTable value = null;
			try {
				value = service.readVariableValue(vd, fallback);
			} catch (ContextException ex) {
				Logger.getLogger(LOG).error("Unhandled exception while reading value of " + vd.getName() + " on " + getPrimaryAddress(), ex);
			} catch (DeviceException ex) {
				Logger.getLogger(LOG).error("Unhandled exception while reading value of " + vd.getName() + " on " + getPrimaryAddress(), ex);
			} catch (DisconnectionException ex) {
				Logger.getLogger(LOG).error("Unhandled exception while reading value of " + vd.getName() + " on " + getPrimaryAddress(), ex);
			}
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	@Override
	public void finishSynchronization() throws DeviceException {
		// The services finish first, then the CCM context is initialised, and only then is the
		// online flag recomputed from the services' final state.
		for (Service service : services) {
			service.finishSynchronization();
		}
		ccm.init();
		setConnectionStatus();
	}

	/**
	 * A null result leaves the device's current online flag unchanged.
	 */
	private void setConnectionStatus() throws DeviceException {
		Boolean connectionStatus = calculateConnectionStatus();
		if (connectionStatus != null) {
			getDeviceContext().setOnline(connectionStatus);
		}
	}

	/**
	 * A ContextException is wrapped in the unchecked ContextRuntimeException. Callers, including
	 * the log messages built in catch blocks, can therefore throw it without declaring it.
	 */
	public String getPrimaryAddress() {
		try {
			return getDeviceContext().getVariable(V_CONNECTION_PROPERTIES, getDeviceContext().getContextManager().getCallerController()).rec().getString("address");
		} catch (ContextException ex) {
			throw new ContextRuntimeException(ex);
		}
	}

	public Set<String> getAddresses() {
		String primaryAddress = getPrimaryAddress();
		if (primaryAddress == null) {
			return Collections.<String> emptySet();
		}
		Set<String> addresses = new HashSet<String>();
		addresses.add(primaryAddress);
		String ipAddress = null;
		try {
			ipAddress = InetAddress.getByName(primaryAddress).getHostAddress();
		} catch (UnknownHostException ex) {
		}
		if (ipAddress != null && !ipAddress.equals(primaryAddress)) {
			addresses.add(ipAddress);
		}
		return addresses;
	}

	public List<Service> getServices() {
		return services;
	}

	/**
	 * Matches on the definition name and returns the first match, or null when no service of that
	 * name was created.
	 */
	public Service getService(String name) {
		for (Service each : services) {
			if (each.getDefinition().getName().equals(name)) {
				return each;
			}
		}
		return null;
	}

	@Override
	public boolean isUsesConnections() {
		return false;
	}

	public boolean isConnected() {
		// The driver opens no persistent connections, as isUsesConnections also reports.
		throw new UnsupportedOperationException("The Network Device Driver is connectionless and does not support 'isConnected' check");
	}

	@Override
	public void writeVariableValue(VariableDefinition variableDefinition, DataTable newDataTable, DataTable oldDataTable) throws ContextException, DeviceException, DisconnectionException {
		for (Service service : services) {
			if (service.writeVariableValue(variableDefinition, newDataTable, oldDataTable)) {
				return;
			}
		}
	}

	/**
	 * Any evaluation failure is rethrown as a DeviceException, so callers see only device errors.
	 */
	public Boolean calculateConnectionStatus() throws DeviceException {
		try {
			ConnectionStatusEvaluator status = new ConnectionStatusEvaluator(this);
			return status.evaluate();
		} catch (ConnectionStatusEvaluationException ex) {
			throw new DeviceException("Error calculating connection status", ex);
		}
	}

	/**
	 * Reports only enabled services whose isOnline is false; a null (unknown) state is not listed.
	 * Each entry is the service description and its outage reason, or the generic "problem" text
	 * when the reason is null.
	 */
	public String getStatus() {
		List<String> statuses = new LinkedList<>();
		for (Service service : getServices()) {
			if (service.isEnabled() && service.isOnline() != null && !service.isOnline()) {
				String reason = service.getOutageReason();
				statuses.add(service.getDefinition().getDescription() + ": " + (reason != null ? reason : Cres.get().getString("problem")));
			}
		}
		return StringUtils.print(statuses);
	}

	@Override
	public List<Expression> getStatusExpressions(CallerController callerController) {
		// The CPU expression is added only for devices that define hrProcessorTable. It reads that
		// table's hrProcessorLoad field through the device path.
		List<Expression> list = super.getStatusExpressions(callerController);
		if (getDeviceContext().getVariableDefinition("hrProcessorTable", callerController) != null) {
			list.add(new Expression("'CPU: ' + {" + getDeviceContext().getPath() + ":" + "hrProcessorTable" + "$" + "hrProcessorLoad" + "} + '%'"));
		}
		return list;
	}

	@Override
	public DiscoveryProvider createDiscoveryProvider() {
		return new IpHostDiscoveryProvider(this);
	}

	private final VariableGetter servicesGetter = new VariableGetter() {
		@Override
		public DataTable get(Context context, VariableDefinition definition, CallerController caller, RequestController request) throws ContextException {
			DataRecord res = new DataRecord(definition.getFormat());
			res.addString(context.getPath());
			// Values are added in the same definition order used to build the format. A missing
			// service is shown with the unknown colour so later columns stay aligned.
			for (ServiceDefinition sd : ServiceDefinitionRepository.getServiceDefinitions()) {
				Service se = getService(sd.getName());
				if (se == null) {
					Logger.getLogger(LOG).error("Unable to get service " + sd.getName() + " on " + getPrimaryAddress());
					res.addValue(COLOR_UNKNOWN);
					continue;
				}
				// A disabled service is shown as disabled whatever its state. An enabled service
				// maps null to unknown, true to online and false to offline.
				res.addValue(se.isEnabled() ? se.isOnline() == null ? COLOR_UNKNOWN : se.isOnline() ? COLOR_ONLINE : COLOR_OFFLINE : COLOR_DISABLED);
			}
			return res.wrap();
		}
	};

	@Override
	public DataTable executeFunction(FunctionDefinition functionDefinition, DataTable parametersDataTable) throws ContextException, DeviceException, DisconnectionException {
		for (Service eachService : getServices()) {
			if (eachService.canExecuteFunction(functionDefinition)) {
				try {
					return eachService.executeFunction(functionDefinition, parametersDataTable);
				} catch (DeviceException | ContextException | DisconnectionException e) {
					throw e;
				}
			}
		}
		if (ccm.canExecuteFunction(functionDefinition)) {
			return ccm.executeFunction(functionDefinition, parametersDataTable);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public SnmpService getSnmpService() {
		return (SnmpService) getService("snmp");
	}

	@Override
	public boolean isUsesAssets() {
		return true;
	}

	@Override
	public List<DeviceAssetDefinition> readAssets() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("reading assets in " + getDeviceContext());
		}

		List<DeviceAssetDefinition> assets = new LinkedList<>();
		for (final Service eachService : services) {
			final String serviceName = eachService.getName();
			final ServiceDefinition serviceDefinition = eachService.getDefinition();
			final String serviceDescription = serviceDefinition.getDescription();

			final List<DeviceAssetDefinition> serviceAssets;
			try {
				serviceAssets = eachService.readAssets();
			} catch (Exception ex) {
				LOGGER.warn("Exception while reading assets of " + serviceName + " service", ex);
				continue;
			}

			if (serviceAssets == null || serviceAssets.isEmpty()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("No assets for " + serviceName);
				}
				continue;
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Assets of " + serviceName + ": " + serviceAssets);
			}

			final DeviceAssetDefinition asset = new DeviceAssetDefinition(serviceName, serviceDescription);
			asset.getChildren().addAll(serviceAssets);
			assets.add(asset);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("=== Final assets: " + assets);
		}
		return assets;
	}

	@Override
	public List<VariableDefinition> readVariableDefinitions() {
		List<VariableDefinition> list = new LinkedList<>();
		for (Service service : services) {
			try {
				List<VariableDefinitionWithSynchronizationHandler> variableDefinitions = service.readVariableDefinitionsWithHandlers();
				for (VariableDefinitionWithSynchronizationHandler each : variableDefinitions) {
					list.add(each.getVariableDefinition());
					each.setHandlerIn(getDeviceContext());
				}
			} catch (ContextException ex) {
				Logger.getLogger(LOG).error("Unhandled exception while reading variable definitions on " + getPrimaryAddress(), ex);
			} catch (DeviceException ex) {
				Logger.getLogger(LOG).error("Unhandled exception while reading variable definitions on " + getPrimaryAddress(), ex);
			} catch (DisconnectionException ex) {
				Logger.getLogger(LOG).error("Unhandled exception while reading variable definitions on " + getPrimaryAddress(), ex);
			}
		}
		return list;
	}

	@Override
	public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> deviceAssetDefinitions) {
		Logger.getLogger(LOG).debug("Reading variable definitions (with groups) started for " + getDeviceContext());
		List<VariableDefinition> allDefinitions = new LinkedList<>();
		Map<String, List<DeviceAssetDefinition>> assetsByServiceName = buildAssetsByServiceNameMap(deviceAssetDefinitions);

		for (final Service service : services) {
			List<DeviceAssetDefinition> serviceAssets = assetsByServiceName.get(service.getDefinition().getName());
			if (serviceAssets == null) {
				serviceAssets = Collections.emptyList();
			}

			final List<VariableDefinitionWithSynchronizationHandler> serviceDefinitions;
			try {
				serviceDefinitions = service.readVariableDefinitionsWithHandlers(serviceAssets);
			} catch (Exception ex) {
				Logger.getLogger(LOG).warn("Exception while reading variable definitions from service " + service.getName() + getDeviceContext(), ex);
				continue;
			}

			for (VariableDefinitionWithSynchronizationHandler each : serviceDefinitions) {
				allDefinitions.add(each.getVariableDefinition());
				// The handler is registered in the device context right after its definition is
				// collected.
				each.setHandlerIn(getDeviceContext());
			}
		}

		Logger.getLogger(LOG).debug("Reading variable definitions (with groups) finished for " + getDeviceContext());

		return allDefinitions;
	}

	@Override
	public VariableDefinition discoverVariable(String name, Object helper) {
		for (Service service : services) {
			VariableDefinition vd = service.discoverVariable(name);
			if (null != vd) {
				return vd;
			}
		}
		return null;
	}

	/**
	 * Maps each top-level asset id to its children. Assets without children are left out, and if
	 * two assets share an id, the later one replaces the earlier.
	 */
	private Map<String, List<DeviceAssetDefinition>> buildAssetsByServiceNameMap(List<DeviceAssetDefinition> deviceAssetDefinitions) {
		final Map<String, List<DeviceAssetDefinition>> map = new HashMap<>();
		for (final DeviceAssetDefinition each : deviceAssetDefinitions) {
			final List<DeviceAssetDefinition> assets = each.getChildren();
			if (assets.isEmpty()) {
				continue;
			}
			map.put(each.getId(), assets);
		}
		return map;
	}

	@Override
	public boolean isUseDeviceSideValuesCache() {
		return true;
	}

	private final AccessSettingReinizializer topologyReinitializer = new AccessSettingReinizializer() {

		@Override
		public boolean reinitialize(VariableDefinition definition, CallerController caller, DataTable value) throws ContextException {
			// Returns false on every topology change; the reinitializer does nothing else.
			return false;
		}

	};

	private final AccessSettingReinizializer addressReinitializer = new AccessSettingReinizializer() {

		@Override
		public boolean reinitialize(VariableDefinition definition, CallerController caller, DataTable value) throws ContextException {
			((DefaultDeviceContext) getDeviceContext()).updateDescription();
			return true;
		}

	};

}
