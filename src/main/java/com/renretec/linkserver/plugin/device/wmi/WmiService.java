/*
 * Exposes a Windows Management Instrumentation host, reached through a WmiProxy, as a device
 * service. WMI classes become assets, readable and writable table variables and callable
 * functions. Stored WQL queries become read-only variables, and event queries drive pollers whose
 * results fire WmiEvent events into a context. connect reads domain, credentials, namespace and
 * timeout from the service settings variable, builds and connects a proxy through a replaceable
 * factory, then refreshes the pollers; reads, writes and function calls call ensureConnection
 * before using the proxy. Errors pass through handleException, which also drops the connection
 * when a DCOM error wraps an IOException.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceWithStatus;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPollerManager;
import com.renretec.linkserver.plugin.device.wmi.utilities.ChangeFinder;
import com.renretec.linkserver.plugin.device.wmi.utilities.ChangeSet;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;

/**
 * The proxy, poller manager, evaluator and change finder held here are shared by every operation
 * of one service instance. Whether the service runs alone decides the function group layout and
 * whether the status variable is published.
 */
public class WmiService extends ServiceWithStatus {
	public static final String VF_RESULT_SUCCESSFUL = "successful";
	public static final String VF_RESULT_ERROR = "error";

	/**
	 * Status table with a successful flag and an error text. getResultValue fills it from the
	 * service's online state and outage reason.
	 */
	public static TableFormat VFT_RESULT = new TableFormat(1, 1) {
		{
			addField(CommonFieldFormat.FF_SUCCESSFUL);
			addField("<error><S><F=M><D=" + Cres.get().getString("error") + ">");

			// Naming expression: a successful record is named with the localized OK text;
			// otherwise the record is named by its error field.
			setNamingExpression(new Expression(
					"{successful} ? '"
							+ Cres.get().getString("ok")
							+ "' : {" + VF_RESULT_ERROR + "}"));
		}
	};

	/**
	 * Readable, non-writable status variable in the remote group. It is published only when the
	 * service is not alone, and readVariableValue serves it without connecting.
	 */
	public static final VariableDefinition RESULT_VARIABLE_DEFINITION = new VariableDefinition(
			"wmi", VFT_RESULT, true, false,
			Lres.get().getString("wmiResult"), "remote") {
	};

	public static final String V_QUERIES = "queries";
	public static final String VF_QUERIES_NAME = "name";
	public static final String VF_QUERIES_DESCRIPTION = "description";
	public static final String VF_QUERIES_EXPRESSIONS = "expressions";
	public static final String VF_QUERIES_QUERY = "query";

	/**
	 * Format of the stored WQL requests. Each record's name becomes a variable name in
	 * GROUP_REQUESTS, so the name carries the name length and syntax validators.
	 */
	public static TableFormat VFT_QUERIES = new TableFormat(true) {
		{
			addField(FieldFormat.create("<" + VF_QUERIES_NAME + "><S><D="
					+ Cres.get().getString("name") + ">")
					.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR)
					.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR));

			// The description is checked by a limits validator with bounds 1 and 200, plus the
			// description syntax validator.
			addField(FieldFormat
					.create("<" + VF_QUERIES_DESCRIPTION + "><S><D="
							+ Cres.get().getString("description") + ">")
					.addValidator(new LimitsValidator(new Integer(1), new Integer(200)))
					.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR));

			// extractRequestFrom reads this field as a boolean. When it is true, the query text is
			// evaluated as an expression instead of being sent literally.
			addField("<" + VF_QUERIES_EXPRESSIONS + "><B><D="
					+ Lres.get().getString("expressions") + "><H="
					+ Lres.get().getString("expressionsHelp") + ">");

			// WQL text of the request, edited as text with SQL highlighting options.
			addField("<" + VF_QUERIES_QUERY + "><S><D="
					+ Lres.get().getString("readQuery") + "><E="
					+ "text" + "><O=" + "sql" + ">");
		}
	};

	public static final String V_EVENT_QUERIES = "eventQueries";

	public static final String GROUP_REQUESTS = ContextUtils
			.createGroup("remote", "WQL Requests");
	public static final String GROUP_CLASSES = ContextUtils
			.createGroup("remote", "WMI Classes");
	public static final String GROUP_EVENT_REQUESTS = ContextUtils
			.createGroup("remote", "WQL Event Requests");

	public static final String EVENT_VARIABLE_FIELD_REQUEST = "requestName";
	public static final String EVENT_VARIABLE_FIELD_RESULT = "result";
	/**
	 * Rows produced by readPollingResults: one per polled request name, with a localized summary
	 * of how many events it returned.
	 */
	public static final TableFormat EVENTS_VARIABLE_FORMAT = new TableFormat() {
		{
			addField(FieldFormat.create(EVENT_VARIABLE_FIELD_REQUEST, FieldFormat.STRING_FIELD,
					Lres.get().getString("eventsVariableRequestName")));
			addField(FieldFormat.create(EVENT_VARIABLE_FIELD_RESULT, FieldFormat.STRING_FIELD,
					Lres.get().getString("eventsVariableRequestResult")));
		}
	};
	/**
	 * Read-only variable holding the last poll summary. Reading it runs a poll and fires the
	 * collected events, so each read has side effects.
	 */
	public static final VariableDefinition EVENTS_VARIABLE_DEFINITION = new VariableDefinition(
			"wmiEvents", EVENTS_VARIABLE_FORMAT, true, false,
			Lres.get().getString("wmiEventsPollingVariable"), GROUP_EVENT_REQUESTS);

	/**
	 * Class names whose assets start enabled. Any other class starts disabled and yields no
	 * variables or functions until enabled, because both builders skip disabled assets.
	 */
	public static final Set<String> ENABLED_BY_DEFAULT_ASSETS = new HashSet<String>() {
		{
			add("Win32_Process");
			add("Win32_LogicalDisk");
			add("Win32_PerfFormattedData_PerfOS_Memory");
			add("Win32_PerfFormattedData_Counters_ProcessorInformation");
			add("Win32_PerfFormattedData_PerfProc_Process");
			add("Win32_Service");
		}
	};

	public static final String FIELD_PATH = "path";

	/**
	 * Read-only string field for a WMI object path. addPathFieldTo clones it rather than using
	 * this shared instance.
	 */
	public static final FieldFormat<Object> FF_PATH = FieldFormat
			.create(FIELD_PATH, FieldFormat.STRING_FIELD, Lres.get().getString("objectPath"))
			.setReadonly(true);

	private static final String WMI_FUNCTION_PREFIX = "WMI";

	/**
	 * Clones the shared path field so the key flag does not leak into FF_PATH, then inserts it at
	 * index 0. The path therefore becomes the first column and the key of class tables.
	 */
	public static void addPathFieldTo(TableFormat format) {
		FieldFormat<Object> pathFF = FF_PATH.clone();
		pathFF.setKeyField(true);
		format.addField(pathFF, 0);
	}

	/**
	 * Builds the event queries variable, readable and writable in the access group, with writes
	 * limited to manager permissions. Changing its value triggers updatePollers through
	 * accessSettingUpdated.
	 */
	public static VariableDefinition createEventQueriesVariableDefinition() {
		VariableDefinition variableDefinition = new VariableDefinition(V_EVENT_QUERIES,
				VFT_EVENT_QUERIES, true, true, Lres.get().getString("eventQueries"),
				"access");
		variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

		return variableDefinition;
	}

	/**
	 * Same fields and validators as VFT_QUERIES. It is declared after the factory method that
	 * reads it, but static initialization finishes before any instance exists, so the
	 * constructor's call sees it set.
	 */
	public static TableFormat VFT_EVENT_QUERIES = new TableFormat(true) {
		{
			addField(FieldFormat.create("<" + VF_QUERIES_NAME + "><S><D="
					+ Cres.get().getString("name") + ">")
					.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR)
					.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR));

			addField(FieldFormat
					.create("<" + VF_QUERIES_DESCRIPTION + "><S><D="
							+ Cres.get().getString("description") + ">")
					.addValidator(new LimitsValidator(new Integer(1), new Integer(200)))
					.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR));

			addField("<" + VF_QUERIES_EXPRESSIONS + "><B><D="
					+ Lres.get().getString("expressions") + "><H="
					+ Lres.get().getString("expressionsHelp") + ">");

			addField("<" + VF_QUERIES_QUERY + "><S><D="
					+ Lres.get().getString("readQuery") + "><E="
					+ "text" + "><O=" + "sql" + ">");
		}
	};

	/**
	 * Builds the readable and writable WQL requests variable with an icon id of st_queries; only
	 * manager permissions may write it.
	 */
	public static VariableDefinition createQueriesVariableDefinition() {
		final VariableDefinition variableDefinition = new VariableDefinition(V_QUERIES,
				VFT_QUERIES, true, true, Lres.get().getString("queries"),
				"access");
		variableDefinition.setIconId("st_" + V_QUERIES);
		variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

		return variableDefinition;
	}

	/**
	 * Current connection. It is null before connect, and after disconnect or after a failed
	 * disconnect.
	 */
	private WmiProxy wmiProxy;
	/**
	 * Keeps one poller per event query; rebuilt by updatePollers and drained by
	 * readPollingResults.
	 */
	private WmiEventPollerManager pollersManager;
	/**
	 * Context into which polled events are fired; the constructor sets it to the device context.
	 */
	private Context wmiEventContext;
	/**
	 * Evaluates expression-based query text against the device context. It stays null when there
	 * is no device context at construction.
	 */
	private Evaluator queryTextEvaluator;
	/**
	 * Shared diff helper; writeVariableValue resets it before each use.
	 */
	private ChangeFinder changeFinder;
	/**
	 * Creates the proxy on each connect, so a factory installed later affects only later
	 * connections.
	 */
	private WmiProxyFactory proxyFactory;

	/**
	 * Order matters: setupDeviceContext creates the evaluator and registers the variables before
	 * the event context and poller manager are set. A null device context leaves the evaluator
	 * null and the event context null.
	 */
	public WmiService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition,
			boolean isAloneBoolean) {
		super(aDeviceContext, aServiceDefinition, isAloneBoolean);

		// Default factory building a real WmiProxy. The timeout is unboxed, so it must not be
		// null.
		this.setProxyFactory(new WmiProxyFactory() {

			@Override
			public WmiProxy create(String address, String domain, String username,
					String password, String namespace, Integer timeout) {
				return new WmiProxy(address, domain, username, password, namespace,
						timeout.intValue());
			}
		});

		changeFinder = new ChangeFinder();

		setupDeviceContext();
		setEventContext(getDeviceContext());
		setPollersManager(new WmiEventPollerManager());
	}

	protected void innerStartSynchronization() {
		Logger.getLogger("ag.device.wmi").debug(
				"" + "=====   WMI Sync started for " + getAddress() + " in context "
						+ getDeviceContextAsString());
	}

	public void innerFinishSynchronization() {
		Logger.getLogger("ag.device.wmi").debug(
				"" + "=====   WMI Sync finished for " + getAddress() + " in context "
						+ getDeviceContextAsString());
	}

	/**
	 * Fails with DeviceException when the settings cannot be read or the proxy does not connect. A
	 * failure while updating pollers is only reported, and the connection is kept.
	 */
	@Override
	public void connect() throws DeviceException {
		super.connect();

		DataRecord connectionProperties = null;
		try {
			connectionProperties = getConnectionProperties();
		} catch (ContextException ex) {
			handleException(MessageFormat.format(Lres.get().getString("unableToConnect"),
					Lres.get().getString("errorExtractingConnectionParameters")), ex);
			throw new DeviceException(ex.getMessage(), ex);
		}

		String address = getAddress();
		String domain = connectionProperties.getString("domain");
		String username = connectionProperties.getString("username");
		String password = connectionProperties.getString("password");
		String namespace = connectionProperties.getString("namespace");
		// The timeout setting is stored as a long and narrowed to int. A value above
		// Integer.MAX_VALUE would wrap.
		Integer timeout = connectionProperties.getLong("timeout").intValue();

		try {
			// setAndConnectProxy stores the new proxy before connecting it, so the new proxy is
			// kept in wmiProxy even when connect throws.
			setAndConnectProxy(
					proxyFactory.create(address, domain, username, password, namespace, timeout));
		} catch (WmiException ex) {
			String message = MessageFormat.format(Lres.get().getString("unableToConnect"),
					Lres.get().getString("errorEstablishingConnection"));
			handleException(message, ex);
			throw new DeviceException(message + ": " + ex.getMessage(), ex);
		}

		super.connect();

		try {
			updatePollers();
		} catch (Exception ex) {
			// Failing to update event pollers does not abort the connection
			handleException(Lres.get().getString("unableToUpdateEvents"), ex);
		}
	}

	@Override
	public void disconnect() throws DeviceException {
		// The base disconnect runs before the proxy is released, and the proxy reference is
		// cleared after its own disconnect, whether or not that succeeds.
		super.disconnect();

		try {
			if (getWmiProxy() != null) {
				getWmiProxy().disconnect();

				setWmiProxy(null);
			}
		} catch (Exception ex) {
			setWmiProxy(null);
			handleException(Lres.get().getString("errorDisconnecting"), ex);
			throw new DeviceException(Lres.get().getString("errorDisconnecting") + ": " + ex.getMessage(),
					ex);
		}
	}

	/**
	 * Returns an empty list when the service is disabled, cannot connect, cannot read its settings
	 * or fails to enumerate classes. Each failure is reported through handleException instead of
	 * thrown.
	 */
	public List<DeviceAssetDefinition> readAssets() {
		if (!isEnabled()) {
			return Collections.emptyList();
		}

		String baseErrorMessage = Lres.get().getString("unableToReadAssets");

		try {
			ensureConnection();
		} catch (DisconnectionException ex) {
			handleException(MessageFormat.format(baseErrorMessage,
					Lres.get().getString("errorEstablishingConnection")), ex);
			return Collections.emptyList();
		}

		boolean useTreeAssetView;
		try {
			// An assetView setting of 1 selects the class hierarchy tree. Any other value, such as
			// 0, selects one flat asset per class.
			useTreeAssetView = getConnectionProperties().getInt("assetView") == 1;
		} catch (ContextException ex) {
			handleException(MessageFormat.format(baseErrorMessage,
					Lres.get().getString("errorExtractingConnectionParameters")), ex);
			return Collections.emptyList();
		}

		try {
			if (useTreeAssetView) {
				return buildTreeViewAssets();
			} else {
				return buildFlatViewAssets();
			}
		} catch (WmiException ex) {
			handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorBuildingAssets")),
					ex);
			return Collections.emptyList();
		}
	}

	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() {
		return readVariableDefinitionsWithHandlers(Collections.EMPTY_LIST);
	}

	/**
	 * Produces definitions in a fixed order: asset class variables, then WQL request variables,
	 * then the events variable. Only the status variable gets a synchronization handler; the
	 * others get null.
	 */
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(
			List<DeviceAssetDefinition> deviceAssetDefinitions) {
		if (!isEnabled()) {
			return Collections.emptyList();
		}

		Logger.getLogger("ag.device.wmi").debug(
				"" + "Reading variable definitions " + deviceAssetDefinitions + " from " + getAddress()
						+ " in context " + getDeviceContextAsString());

		List<VariableDefinitionWithSynchronizationHandler> variableDefinitionsWithHandlers = new LinkedList<VariableDefinitionWithSynchronizationHandler>();

		// Added before the connection attempt, so a non-alone service still publishes its status
		// variable when the host is unreachable.
		if (!isAlone()) {
			variableDefinitionsWithHandlers.add(new VariableDefinitionWithSynchronizationHandler(
					RESULT_VARIABLE_DEFINITION, createSynchronizationHandler()));
		}
		try {
			ensureConnection();
		} catch (DisconnectionException ex) {
			handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"),
					Lres.get().getString("errorEstablishingConnection")), ex);
			return variableDefinitionsWithHandlers;
		}

		List<VariableDefinition> variableDefinitions = new LinkedList<VariableDefinition>();
		// Only enabled assets are turned into variables; the list passed in by the no-argument
		// overload is empty, so that call yields no class variables.
		addAssetVariableDefinitionsForTo(deviceAssetDefinitions, variableDefinitions);
		addWqlRequestVariableDefinitionsTo(variableDefinitions);
		addWqlEventRequestVariableDefinitionTo(variableDefinitions);

		for (VariableDefinition each : variableDefinitions) {
			variableDefinitionsWithHandlers
					.add(new VariableDefinitionWithSynchronizationHandler(each, null));
		}

		return variableDefinitionsWithHandlers;
	}

	/**
	 * Returns an empty list when the service is disabled or cannot connect. Otherwise functions
	 * come only from enabled leaf assets beneath the accepted groups.
	 */
	public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> groups) {
		if (!isEnabled()) {
			return Collections.emptyList();
		}

		Logger.getLogger("ag.device.wmi").debug(
				"" + "Reading functon definitions for " + groups + " from " + getAddress() + " in context "
						+ getDeviceContextAsString());

		try {
			ensureConnection();
		} catch (DisconnectionException ex) {
			handleException(MessageFormat.format(Lres.get().getString("unableToReadFunctionDefinitions"),
					Lres.get().getString("errorEstablishingConnection")), ex);
			return Collections.emptyList();
		}

		List<FunctionDefinition> definitions = new LinkedList<FunctionDefinition>();

		for (DeviceAssetDefinition eachGroup : groups) {
			// A service that is not alone only takes the asset group whose id equals its own name.
			// For example, with name wmi1 the groups wmi1 and wmi2 yield functions only from wmi1.
			if (isAlone() || eachGroup.getId().equals(getName())) {
				createAndAddFunctionDefinitions(definitions, eachGroup);
			}
		}

		return definitions;
	}

	/**
	 * Dispatches on the variable: status, events, WQL requests or WMI classes. Any other group, or
	 * a null group, yields null. Connection failures and query errors are reported and rethrown as
	 * DeviceException.
	 */
	public DataTable readVariableValue(VariableDefinition aVariableDefinition, boolean fallback)
			throws DeviceException {
		if (!isEnabled()) {
			return null;
		}

		String name = aVariableDefinition.getName();

		Logger.getLogger("ag.device.wmi").debug(
				"" + "Reading variable value " + name + " from " + getAddress() + " in context "
						+ getDeviceContextAsString());

		// The status value comes from local state, so it is answered before the connection check
		// and still works while disconnected.
		if (name.equals(getResultVariableName())) {
			return getResultValue();
		}

		try {
			ensureConnection();
		} catch (DisconnectionException ex) {
			String message = Lres.get().getString("unableToReadValuesDisconnected");

			handleException(message, ex);
			throw new DeviceException(message + ": " + ex.getMessage(), ex);
		}

		if (name.equals(EVENTS_VARIABLE_DEFINITION.getName())) {
			try {
				return readPollingResults();
			} catch (WmiException ex) {
				String message = Lres.get().getString("unableToReceiveWmiEvents");

				handleException(message, ex);
				throw new DeviceException(message + ": " + ex.getMessage(), ex);
			}
		}

		// Request and class variables are told apart by group only. A stored WQL request named
		// like a WMI class still runs as a request.
		String group = aVariableDefinition.getGroup();
		if (group == null) {
			return null;
		}

		// The request record is looked up by variable name at read time, so editing a request's
		// query takes effect on the next read without rebuilding definitions.
		if (group.equals(GROUP_REQUESTS)) {
			DataRecord requestRecord = findRequestRecord(name);
			if (requestRecord == null) {
				String message = MessageFormat.format(
						Lres.get().getString("unableToFindWqlRequest"), name);

				handleException(message);

				throw new DeviceException(message);
			}

			try {
				return executeWql(requestRecord);
			} catch (Exception ex) {
				String message = MessageFormat.format(Lres.get().getString("unableToExecuteRequest"),
						name);

				handleException(message, ex);
				throw new DeviceException(message + ": " + ex.getMessage(), ex);
			}
		} else if (group.equals(GROUP_CLASSES)) {
			try {
				return fetchClassInstanceVariableValue(aVariableDefinition);
			} catch (WmiException ex) {
				String message = MessageFormat.format(Lres.get().getString("unableToFetchInstance"), name);

				handleException(message, ex);

				// Requires disconnect when underlying IOException is thrown

				if (ex.getCause() != null) {
					if (ex.getCause().getCause() != null) {
						if (ex.getCause().getCause() instanceof java.io.IOException) {
							try {
								disconnect();
							} catch (DeviceException e) {
								// Empty
							}
						}
					}
				}

				throw new DeviceException(message + ": " + ex.getMessage(), ex);
			}
		}

		return null;
	}

	/**
	 * Only variables in GROUP_CLASSES are written; any other variable, or a disabled service,
	 * returns false without writing. Changes are computed as a diff between the old and new tables
	 * and applied through the proxy.
	 */
	public boolean writeVariableValue(VariableDefinition aVariableDefinition, DataTable newDataTable,
			DataTable oldDataTable) throws DeviceException {
		if (!isEnabled()) {
			return false;
		}

		if ((aVariableDefinition.getGroup() != null)
				&& aVariableDefinition.getGroup().equals(GROUP_CLASSES)) {
			try {
				ensureConnection();
			} catch (DisconnectionException ex) {
				String message = MessageFormat.format(Lres.get().getString("unableToWriteVariableValue"),
						aVariableDefinition.getDescription() + " (" + aVariableDefinition.getName() + ")",
						Lres.get().getString("errorEstablishingConnection"));

				handleException(message, ex);
				throw new DeviceException(message + ": " + ex.getMessage(), ex);
			}

			// Without a previous value, the current instances are read from the host to serve as
			// the baseline for the diff.
			if (oldDataTable == null) {
				oldDataTable = readVariableValue(aVariableDefinition, true);
			}

			// The change finder is an instance field shared across writes, so it is reset before
			// each diff to avoid leftover changes from an earlier call.
			changeFinder.resetChanges();
			ChangeSet changes = changeFinder.findChangesFromTo(oldDataTable, newDataTable);

			try {
				// Any exception while applying, not only WmiException, is reported and rethrown as
				// DeviceException.
				changes.apply(getWmiProxy());
			} catch (Exception ex) {
				String message = MessageFormat.format(Lres.get().getString("unableToWriteVariableValue"),
						aVariableDefinition.getDescription() + " (" + aVariableDefinition.getName() + ")",
						Lres.get().getString("errorApplyingChanges"));

				handleException(message, ex);
				throw new DeviceException(message + ": " + ex.getMessage(), ex);
			}

			return true;
		}

		return false;
	}

	/**
	 * Accepts only function groups that begin with remote|WMI|. A null group returns false.
	 */
	public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition) {
		return aFunctionDefinition.getGroup() != null && aFunctionDefinition.getGroup()
				.startsWith("remote|" + WMI_FUNCTION_PREFIX + "|");
	}

	/**
	 * Resolves the WMI class from the function group and the target object from the path
	 * parameter, copies the other parameters into the method's input object, runs the method and
	 * converts its output to a table. Each failing step reports a specific reason and throws
	 * DeviceException.
	 */
	public DataTable executeFunction(FunctionDefinition aFunctionDefinition,
			DataTable parametersDataTable) throws DeviceException {
		String methodName = aFunctionDefinition.getName();

		DataRecord parametersRecord = parametersDataTable.rec();

		String path = parametersRecord.getString(FIELD_PATH);
		// Example: the group remote|WMI|Win32_Service becomes WMI|Win32_Service here and
		// Win32_Service after the next step when not alone. replace removes every occurrence, not
		// only a leading one.
		String className = aFunctionDefinition.getGroup()
				.replace("remote|", "");

		if (!isAlone) {
			className = className.replace(WMI_FUNCTION_PREFIX + "|", "");
		}

		String baseMessage = Lres.get().getString("unableToExecuteMethod");

		try {
			ensureConnection();
		} catch (DisconnectionException ex) {
			String message = MessageFormat.format(baseMessage, methodName, className,
					Lres.get().getString("errorEstablishingConnection"));

			handleException(message, ex);
			throw new DeviceException(message + ": " + ex.getMessage(), ex);
		}

		SWbemObject wmiClass;
		try {
			wmiClass = getWmiProxy().requestClass(className);
		} catch (WmiException ex) {
			String message = MessageFormat.format(baseMessage, methodName, className,
					Lres.get().getString("classNotFound"));

			handleException(message, ex);
			throw new DeviceException(message + ": " + ex.getMessage(), ex);
		}

		SWbemMethod method;
		try {
			method = wmiClass.getMethod(methodName);
		} catch (WmiException ex) {
			String message = MessageFormat.format(baseMessage, methodName, className,
					Lres.get().getString("methodNotFound"));

			handleException(message, ex);
			throw new DeviceException(message + ": " + ex.getMessage(), ex);
		}

		WmiObject inParameters;
		try {
			inParameters = method.getInParameters();
		} catch (WmiException ex) {
			String message = MessageFormat.format(baseMessage, methodName, className,
					Lres.get().getString("inputParametersProblem"));

			handleException(message, ex);
			throw new DeviceException(message + ": " + ex.getMessage(), ex);
		}

		// Every parameter field except path is copied by name into the input object. A field the
		// method does not accept is only logged, so the method still runs without it.
		for (FieldFormat each : parametersRecord.getFormat()) {
			String fieldName = each.getName();
			if (fieldName.equals(FIELD_PATH)) {
				continue;
			}

			try {
				inParameters.getSWbemProperty(fieldName).setValue(
						new WmiVariant(JIVariant.makeVariant(parametersRecord.getValue(fieldName))));
			} catch (WmiException ex) {
				Logger.getLogger("ag.device.wmi").warn(
						"" + "Error while handling input parameter " + fieldName
								+ " preparing to execute " + methodName + " in class " + className,
						ex);
			}
		}

		WmiObject outParameters;
		try {
			outParameters = method.getOutParameters();
		} catch (WmiException ex) {
			String message = MessageFormat.format(baseMessage, methodName, className,
					Lres.get().getString("outputParametersProblem"));

			handleException(message, ex);
			throw new DeviceException(message + ": " + ex.getMessage(), ex);
		}

		WmiObject result;
		try {
			// The path chooses which instance the method runs on; the input and output objects
			// come from the class's method definition.
			result = getWmiProxy().executeMethod(path, methodName, inParameters, outParameters);
		} catch (WmiException ex) {
			String message = MessageFormat.format(baseMessage, methodName, className,
					Lres.get().getString("executionError"));

			handleException(message, ex);
			throw new DeviceException(message + ": " + ex.getMessage(), ex);
		}

		try {
			// A null result from the proxy is passed back as null rather than as an empty table.
			return result == null ? null : result.asDataTable(getWmiProxy());
		} catch (WmiException ex) {
			String message = MessageFormat.format(baseMessage, methodName, className,
					Lres.get().getString("resultHandlingError"));

			handleException(message, ex);
			throw new DeviceException(message + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Event query edits rebuild the pollers. Edits to the service settings variable drop the
	 * connection so the next operation reconnects with the new settings. The base class is
	 * notified last in both cases.
	 */
	@Override
	public void accessSettingUpdated(String nameString) {
		if (nameString.equals(V_EVENT_QUERIES)) {
			try {
				updatePollers();
			} catch (Exception ex) {
				handleException(Lres.get().getString("unableToUpdateEvents"), ex);
			}
		}

		if (nameString.equals(getServiceVariableName())) {

			// Changed connection settings invalidate the current connection

			try {
				disconnect();
			} catch (DeviceException ex) {
				Logger.getLogger("ag.device.wmi")
						.warn("" + "Exception while handling changes of " + nameString, ex);
			}
		}

		super.accessSettingUpdated(nameString);
	}

	/**
	 * Reports a connection only when a proxy exists and that proxy says it is connected.
	 */
	@Override
	public boolean hasConnection() {
		if (wmiProxy != null && wmiProxy.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the current event queries and hands them with the proxy and evaluator to the poller
	 * manager. It is called after a successful connect and whenever the event queries change.
	 */
	private void updatePollers()
			throws ContextException, SyntaxErrorException, EvaluationException, WmiException {
		DataTable queries = getDeviceContext().getVariable(V_EVENT_QUERIES,
				getDeviceContext().getContextManager().getCallerController());

		pollersManager.update(queries, getWmiProxy(), queryTextEvaluator);
	}

	/**
	 * Must be given a non-null proxy, since connect is called on it right after it is stored.
	 */
	public void setAndConnectProxy(WmiProxy aWmiProxy) throws WmiException {
		setWmiProxy(aWmiProxy);
		getWmiProxy().connect();
	}

	/**
	 * Uses the first record of the service settings variable; connect and readAssets read their
	 * options from it.
	 */
	private DataRecord getConnectionProperties() throws ContextException {
		return getDeviceContext()
				.getVariable(getServiceVariableName(),
						getDeviceContext().getContextManager().getCallerController())
				.rec();
	}

	public void setWmiProxy(WmiProxy aWmiProxy) {
		this.wmiProxy = aWmiProxy;
	}

	public WmiProxy getWmiProxy() {
		return wmiProxy;
	}

	public String getEnabledFieldName() {
		return "enabled";
	}

	/**
	 * Assumes the service definition is a WmiServiceDefinition; any other definition type fails
	 * with a ClassCastException.
	 */
	public String getServiceVariableName() {
		return ((WmiServiceDefinition) definition).getSettingsVariableName();
	}

	/**
	 * Walks the asset tree depth first. A disabled asset skips its whole subtree, because the
	 * continue runs before the recursive call. Only childless assets become class variables.
	 */
	private void addAssetVariableDefinitionsForTo(
			List<DeviceAssetDefinition> deviceAssetDefinitions,
			List<VariableDefinition> variableDefinitions) {
		for (DeviceAssetDefinition eachAsset : deviceAssetDefinitions) {

			if (!eachAsset.isEnabled()) {
				continue;
			}

			// Leaf assets map to one WMI class each. A class whose definition cannot be built is
			// logged and skipped, so one bad class does not stop the others.
			if (eachAsset.getChildren().isEmpty()) {
				Logger.getLogger("ag.device.wmi")
						.debug("" + "Creating variable definitions for " + eachAsset.getId() + " in "
								+ getDeviceContextAsString());

				String className = eachAsset.getId();

				try {
					VariableDefinition vd = createVariableDefinitionForClass(className);
					if (vd == null) {
						continue;
					}

					variableDefinitions.add(vd);
				} catch (WmiException ex) {
					Logger.getLogger("ag.device.wmi").warn(
							"" + "Unable to create variable definition for class " + className + " in "
									+ getDeviceContextAsString());

					/* Requires disconnect when underlying IOException is thrown */

					if (ex.getCause() != null) {
						if (ex.getCause().getCause() != null) {
							if (ex.getCause().getCause() instanceof java.io.IOException) {
								try {
									disconnect();
								} catch (DeviceException e) {
									// Empty
								}
							}
						}
					}
				}
			}

			// Recursion also runs for leaves, but their child list is empty, so it returns at
			// once.
			addAssetVariableDefinitionsForTo(eachAsset.getChildren(), variableDefinitions);
		}
	}

	/**
	 * Returns null when no proxy is set or the proxy returns no class.
	 */
	private SWbemObject fetchWmiClass(String className) throws WmiException {
		if (getWmiProxy() == null) {
			Logger.getLogger("ag.device.wmi")
					.warn("WMI proxy is null while fetching WMI class " + className);
			return null;
		}

		SWbemObject wmiClass = getWmiProxy().requestClass(className);
		if (wmiClass == null) {
			return null;
		}

		return wmiClass;
	}

	/**
	 * A missing class gives a null class object, which makes buildTableFormat throw WmiException
	 * instead of returning a definition.
	 */
	public VariableDefinition createVariableDefinitionForClass(String classNameString)
			throws WmiException {
		return createVariableDefinitionFor(fetchWmiClass(classNameString), classNameString);
	}

	private Collection<FunctionDefinition> createFunctionDefinitionsForClass(String classNameString)
			throws WmiException {
		return createFunctionDefinitionsFor(fetchWmiClass(classNameString), classNameString);
	}

	/**
	 * Class variables are readable and writable, named and described by the class name and placed
	 * in GROUP_CLASSES. Their format has the path key column first.
	 */
	private VariableDefinition createVariableDefinitionFor(WmiObject classObject, String className)
			throws WmiException {
		String name = className;
		String description = className;

		boolean canRead = true;
		boolean canWrite = true;

		TableFormat format = buildTableFormat(classObject, true);

		return new VariableDefinition(name, format, canRead, canWrite, description, GROUP_CLASSES);
	}

	/**
	 * Throws for a null object. The path column is added for class variables, and left out for WQL
	 * results whose columns come from the query.
	 */
	private TableFormat buildTableFormat(WmiObject aWmiObject, boolean addPathField)
			throws WmiException {
		if (aWmiObject == null) {
			throw new WmiException("Unable to build table format for null WMI object");
		}

		TableFormat format = aWmiObject.buildTableFormat(getWmiProxy());
		if (addPathField) {
			addPathFieldTo(format);
		}

		return format;
	}

	/**
	 * If the requests table cannot be read, no request variables are added and the rest of the
	 * definitions still go through.
	 */
	private void addWqlRequestVariableDefinitionsTo(List<VariableDefinition> variableDefinitions) {
		DataTable requestTable = null;

		try {
			requestTable = getRequestsTable(V_QUERIES);
		} catch (ContextException ex) {
			Logger.getLogger("ag.device.wmi")
					.warn("Unable to get queries value while building variable definitons");
			return;
		}

		for (DataRecord eachRequestRecord : requestTable) {
			String requestName = eachRequestRecord.getString(VF_QUERIES_NAME);
			String requestDescription = eachRequestRecord.getString(VF_QUERIES_DESCRIPTION);
			// Each request becomes a read-only variable with no format. The table format is only
			// known when the query runs and is taken from its first result.
			variableDefinitions.add(new VariableDefinition(requestName, null, true, false,
					requestDescription, GROUP_REQUESTS));
		}
	}

	private void addWqlEventRequestVariableDefinitionTo(List<VariableDefinition> variableDefinitions) {
		variableDefinitions.add(EVENTS_VARIABLE_DEFINITION);
	}

	/**
	 * Polls every event poller once. Each returned event is fired into the event context under its
	 * request name, and one summary row per request is built. Example: 3 events for request
	 * diskAlerts give 3 fired events and one row naming diskAlerts with a count of 3.
	 */
	protected DataTable readPollingResults() throws WmiException {
		Map<String, List<WmiEvent>> pollResults = pollersManager.poll(getWmiProxy());

		DataTable resultsTable = new DataTable(EVENTS_VARIABLE_FORMAT);

		for (Map.Entry<String, List<WmiEvent>> eachResult : pollResults.entrySet()) {
			for (WmiEvent eachEvent : eachResult.getValue()) {
				eachEvent.fireIn(getWmiEventContext(), eachResult.getKey());
			}

			resultsTable.addRecord(eachResult.getKey(), MessageFormat
					.format(Lres.get().getString("eventsPollingResult"), eachResult.getValue().size()));
		}

		return resultsTable;
	}

	public void setPollersManager(WmiEventPollerManager aPollersManager) {
		this.pollersManager = aPollersManager;
	}

	public void setEventContext(Context aContext) {
		this.wmiEventContext = aContext;
	}

	public Context getWmiEventContext() {
		return wmiEventContext;
	}

	public void setQueryTextEvaluator(Evaluator anEvaluator) {
		this.queryTextEvaluator = anEvaluator;
	}

	public Evaluator getQueryTextEvaluator() {
		return queryTextEvaluator;
	}

	/**
	 * Lists every class returned by the meta_class query as a top-level asset. An object whose
	 * class name cannot be read is logged and left out.
	 */
	private List<DeviceAssetDefinition> buildFlatViewAssets() throws WmiException {
		List<DeviceAssetDefinition> assets = new LinkedList<DeviceAssetDefinition>();

		List<SWbemObject> swbemObjects = getWmiProxy().executeQuery("SELECT * FROM meta_class");

		for (WmiObject swbemObject : swbemObjects) {
			try {
				String className = swbemObject.getClassName();
				assets.add(createAssetDefinitionForClassNamed(className));
			} catch (WmiException ex) {
				Logger.getLogger("ag.device.wmi").warn(
						"" + "Unable to get class name for object " + swbemObject.getPathStringSafely(), ex);
			}
		}

		return assets;
	}

	/**
	 * Starts the hierarchy from the root classes; unlike the flat view, any WmiException while
	 * descending aborts the whole build.
	 */
	private List<DeviceAssetDefinition> buildTreeViewAssets() throws WmiException {
		List<SWbemObject> swbemObjects = getWmiProxy().requestRootClasses();

		List<DeviceAssetDefinition> assets = new LinkedList<DeviceAssetDefinition>();
		buildAssets(swbemObjects, assets);

		return assets;
	}

	/**
	 * Recursively asks the host for subclasses of each class, so the number of requests grows with
	 * the size of the class tree.
	 */
	private void buildAssets(List<SWbemObject> swbemObjects,
			List<DeviceAssetDefinition> deviceAssetsDefinitions) throws WmiException {
		for (WmiObject swbemObject : swbemObjects) {
			String className = swbemObject.getClassName();
			DeviceAssetDefinition asset = createAssetDefinitionForClassNamed(className);
			deviceAssetsDefinitions.add(asset);

			List<SWbemObject> subclasses = getWmiProxy().requestSubclassesOf(className);

			if (subclasses.isEmpty()) {
				continue;
			}

			// A class with subclasses gets a childless asset of the same name as its first child,
			// ahead of the subclass assets. Because only leaves become variables and functions,
			// this entry stands for the class itself.
			asset.getChildren().add(createAssetDefinitionForClassNamed(className));
			buildAssets(subclasses, asset.getChildren());
		}
	}

	/**
	 * Id and description are both the class name. The asset starts enabled only for names in
	 * ENABLED_BY_DEFAULT_ASSETS.
	 */
	private DeviceAssetDefinition createAssetDefinitionForClassNamed(String className) {
		DeviceAssetDefinition asset = new DeviceAssetDefinition(className, className);
		asset.setEnabled(isClassEnabledByDefault(className));

		return asset;
	}

	private boolean isClassEnabledByDefault(String classNameString) {
		return ENABLED_BY_DEFAULT_ASSETS.contains(classNameString);
	}

	/**
	 * The variable name is the WMI class name. A class the host no longer has yields null.
	 * Otherwise every instance is added as one row in the variable's own format.
	 */
	public DataTable fetchClassInstanceVariableValue(VariableDefinition aVariableDefinition)
			throws WmiException {
		String className = aVariableDefinition.getName();

		if (getWmiProxy().requestClassOrNull(className) == null) {
			return null;
		}

		List<SWbemObject> instances = getWmiProxy().requestAllInstancesOf(className);
		DataTable table = new DataTable(aVariableDefinition.getFormat());

		for (WmiObject eachInstance : instances) {
			eachInstance.addTo(table);
		}

		// Marks the table unresizable because rows mirror live instances and are not added or
		// removed through the table.
		makeUnresizable(table);

		return table;
	}

	/**
	 * Changes a clone of the format, so the format shared with the variable definition stays
	 * resizable.
	 */
	private void makeUnresizable(DataTable table) {
		TableFormat format = table.getFormat().clone();
		format.setUnresizable(true);
		table.setFormat(format);
	}

	/**
	 * Returns the first request whose name matches, or null when none matches or the requests
	 * table cannot be read. Duplicate names resolve to the earliest record.
	 */
	private DataRecord findRequestRecord(String queryNameString) {
		DataTable eventQueriesTable = null;
		try {
			eventQueriesTable = getRequestsTable(V_QUERIES);
		} catch (ContextException ex) {
			Logger.getLogger("ag.device.wmi").warn("Unable to get requests table ",
					ex);
			return null;
		}

		for (DataRecord eachRecord : eventQueriesTable) {
			if (queryNameString.equals(eachRecord.getString(VF_QUERIES_NAME))) {
				return eachRecord;
			}
		}

		return null;
	}

	public DataTable getRequestsTable(String variableNameString) throws ContextException {
		return getDeviceContext().getVariable(variableNameString,
				getDeviceContext().getContextManager().getCallerController());
	}

	/**
	 * The table format is built from the first returned object, so every row must share that
	 * object's structure, and the query must return at least one object.
	 */
	protected DataTable executeWql(DataRecord requestDataRecord)
			throws SyntaxErrorException, EvaluationException, WmiException {
		String request = extractRequestFrom(requestDataRecord);
		List<SWbemObject> objects = getWmiProxy().executeQuery(request);

		DataTable table = new DataTable(buildTableFormat(objects.get(0), false));

		for (WmiObject eachInstance : objects) {
			eachInstance.addTo(table);
		}

		makeUnresizable(table);

		return table;
	}

	/**
	 * When the expressions flag is false, the stored text is sent unchanged. Otherwise it is
	 * evaluated as an expression and the resulting string is sent, so it can embed values from the
	 * device context.
	 */
	protected String extractRequestFrom(DataRecord requestDataRecord)
			throws SyntaxErrorException, EvaluationException {
		String query = requestDataRecord.getString(VF_QUERIES_QUERY);

		if (!requestDataRecord.getBoolean(VF_QUERIES_EXPRESSIONS)) {
			return query;
		}

		return getQueryTextEvaluator().evaluateToString(new Expression(query));
	}

	/**
	 * Visits the asset tree depth first, skipping disabled assets with their subtrees. Only
	 * childless assets produce functions, one set per class.
	 */
	public void createAndAddFunctionDefinitions(List<FunctionDefinition> definitions,
			DeviceAssetDefinition aDeviceAssetDefinition) {
		if (!aDeviceAssetDefinition.isEnabled()) {
			return;
		}

		if (aDeviceAssetDefinition.getChildren().isEmpty()) {
			createAndAddFunctionDefinitions(aDeviceAssetDefinition.getId(), definitions);
			return;
		}

		for (DeviceAssetDefinition eachSubgroup : aDeviceAssetDefinition.getChildren()) {
			createAndAddFunctionDefinitions(definitions, eachSubgroup);
		}
	}

	/**
	 * Failures are logged and leave the list unchanged, so one class that cannot be inspected does
	 * not block the others.
	 */
	public void createAndAddFunctionDefinitions(String className,
			List<FunctionDefinition> definitions) {
		Logger.getLogger("ag.device.wmi").debug(
				"" + "Creating function definitions for " + className + " in " + getDeviceContextAsString());

		try {
			Collection<FunctionDefinition> fds = createFunctionDefinitionsForClass(className);

			if (fds == null) {
				return;
			}

			definitions.addAll(fds);
		} catch (WmiException ex) {
			Logger.getLogger("ag.device.wmi").warn(
					"" + "Exception while creating function definitions for class " + className + " in "
							+ getDeviceContextAsString(),
					ex);
		}
	}

	/**
	 * Builds one function per method of the class, placing it in remote|className when alone or
	 * remote|WMI|className otherwise. A method that fails is logged and skipped.
	 */
	private Collection<FunctionDefinition> createFunctionDefinitionsFor(SWbemObject wmiClass,
			String className) throws WmiException {
		List<FunctionDefinition> definitions = new LinkedList<FunctionDefinition>();

		List<SWbemMethod> methods = getMethodsOrNull(wmiClass);
		if (methods == null) {
			return null;
		}

		for (SWbemMethod eachMethod : methods) {
			try {
				// Instances are requested again for each method, so the choice of target paths
				// reflects the host at that moment.
				List<SWbemObject> instances = getWmiProxy().requestAllInstancesOf(className);
				Map<String, String> objectPathSelectionValues = buildObjectPathSelectionValues(instances);

				String group = isAlone() ? ContextUtils.createGroup("remote",
						className)
						: ContextUtils.createGroup("remote", WMI_FUNCTION_PREFIX,
								className);
				definitions.add(eachMethod.buildFunctionDefinition(objectPathSelectionValues,
						getWmiProxy(), group));
			} catch (Exception ex) {
				Logger.getLogger("ag.device.wmi").warn(
						"" + "Error while building function definitions for method " + eachMethod.getNameSafely()
								+ " of " + className + " class in " + getDeviceContextAsString(),
						ex);
			}
		}

		return definitions;
	}

	/**
	 * Maps each instance id to itself; these entries become the selectable values for a function's
	 * path parameter. An instance whose id cannot be read is left out, and a repeated id keeps one
	 * entry.
	 */
	private Map<String, String> buildObjectPathSelectionValues(List<SWbemObject> instances) {
		Map<String, String> objectPathSelectionValues = new HashMap<String, String>();

		for (SWbemObject each : instances) {
			try {
				String id = each.getId();
				objectPathSelectionValues.put(id, id);
			} catch (WmiException ex) {
				// Instances without an id are skipped
			}
		}

		return objectPathSelectionValues;
	}

	/**
	 * Returns the class's methods as a list.
	 */
	public List<SWbemMethod> getMethodsOrNull(SWbemObject anSWbemObject) throws WmiException {
		return anSWbemObject.getMethods().asList();
	}

	public void setChangeFinder(ChangeFinder aChangeFinder) {
		this.changeFinder = aChangeFinder;
	}

	public ChangeFinder getChangeFinder() {
		return changeFinder;
	}

	/**
	 * Does nothing without a device context. Otherwise creates the query evaluator on the
	 * context's manager and caller, and registers the queries and event queries variables and the
	 * WMI event definition on the context.
	 */
	public void setupDeviceContext() {
		if (getDeviceContext() == null) {
			return;
		}

		setQueryTextEvaluator(new Evaluator(getDeviceContext().getContextManager(),
				getDeviceContext().getCallerController()));

		getDeviceContext().addVariableDefinition(createQueriesVariableDefinition());
		getDeviceContext().addVariableDefinition(createEventQueriesVariableDefinition());
		getDeviceContext().addEventDefinition(WmiEvent.DEFINITION);
	}

	/**
	 * One-record status table: successful mirrors isOnline. The error field is filled only when an
	 * outage reason exists; otherwise it is left unset.
	 */
	private DataTable getResultValue() {
		DataRecord res = new DataRecord(VFT_RESULT);
		res.addBoolean(isOnline());
		String currentOutageReason = getOutageReason();
		if (currentOutageReason != null) {
			res.addString(currentOutageReason);
		}
		return res.wrap();
	}

	@Override
	protected DataTable getResultDataTable() {
		return getResultValue();
	}

	@Override
	protected Logger getLog() {
		return Logger.getLogger("ag.device.wmi");
	}

	/**
	 * Runs the base reporting, then disconnects when the exception's cause is a JIException whose
	 * own cause is an IOException. Errors from that disconnect are ignored.
	 */
	@Override
	protected void handleException(String message, Exception ex) {
		super.handleException(message, ex);

		final Throwable cause = ex.getCause();

		/* Requires disconnect when underlying IOException is thrown */

		if (cause != null && cause instanceof JIException) {
			final Throwable realCause = cause.getCause();

			if (realCause != null && realCause instanceof IOException) {
				try {
					disconnect();
				} catch (DeviceException e) {
					// Empty
				}
			}
		}
	}

	/**
	 * Replaces the factory used by later connect calls, for example to build proxies in a
	 * different way; the current proxy is left in place.
	 */
	public void setProxyFactory(WmiProxyFactory aWmiProxyFactory) {
		this.proxyFactory = aWmiProxyFactory;
	}
}
