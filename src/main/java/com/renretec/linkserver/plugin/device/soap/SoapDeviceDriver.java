/*
 * Exposes a SOAP web service as a device. It builds one connection-properties table format: the
 * WSDL URL, the invocation timeout and the CXF flag, followed by the fields that
 * SoapOperationUrlParameters appends. readAssets, readFunctionDefinitions and operation calls each
 * build a fresh SoapServiceBuilder from the current connection properties, then pass it to a
 * reader or look up a service and operation. The connection properties object is created in the
 * constructor, and setupDeviceContext later points it at the context it receives. The factories
 * can be swapped through setters, which lets tests inject mocks.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class SoapDeviceDriver extends AbstractDeviceDriver {

	public static final String DEVICE_TYPE = "soap";

	public static final String PLUGIN_ID = "com.renretec.linkserver.plugin.device.soap";

	public static final String DESCRIPTION = Lres.get().getString("soap");

	// ====================== Connection properties ====================

	public static final String V_CONNECTION_PROPERTIES = "connectionProperties";

	public static final String VF_CONNECTION_PROPERTIES_WSDL_URL = "wsdlUrl";
	public static final String VF_CONNECTION_PROPERTIES_USE_CXF = "useCXF";
	public static final String VF_CONNECTION_PROPERTIES_INVOCATION_TIMEOUT = "invocationTimeout";

	/**
	 * Value written after A= in FF_INVOCATION_TIMEOUT's format string: 15000.
	 */
	public static final Long DEFAULT_INVOCATION_TIMEOUT = 15000l;
	public static final boolean DEFAULT_USE_CXF = false;

	/**
	 * Format strings follow the pattern <name><type><D=description>, and S marks this as a string
	 * field.
	 */
	public static final FieldFormat FF_WSDL_URL = FieldFormat.create("<"+VF_CONNECTION_PROPERTIES_WSDL_URL+"><S><D=" + Lres.get().getString("wsdlUrl") + ">");

	/**
	 * L is a long field edited with the "period" editor, and A= carries
	 * DEFAULT_INVOCATION_TIMEOUT.
	 */
	protected static final FieldFormat FF_INVOCATION_TIMEOUT = FieldFormat.create(
			"<" + VF_CONNECTION_PROPERTIES_INVOCATION_TIMEOUT + ">" +
					"<L><D=" + Lres.get().getString("invocationTimeout") + ">" +
					"<A=" + DEFAULT_INVOCATION_TIMEOUT + ">").setEditor("period");

	protected static final FieldFormat FF_USE_CXF = FieldFormat.create(
			"<" + VF_CONNECTION_PROPERTIES_USE_CXF + ">" +
					"<B><D=" + Lres.get().getString("useCXF") + ">" +
					"<A=" + DEFAULT_USE_CXF + ">");

	/**
	 * The (1, 1) bounds make this a single-record table, and the double-brace initializer adds the
	 * three fields in this order.
	 */
	public static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1) {{
		addField(FF_WSDL_URL);
		addField(FF_INVOCATION_TIMEOUT);
		addField(FF_USE_CXF);
	}};

	static {
		// Static initializers run in text order, so this block appends the URL-parameter fields
		// after the three fields added above.
		SoapOperationUrlParameters.addFieldsTo(VFT_CONNECTION_PROPERTIES);
	}

	// ====================== Soap invocation result ====================

	public static final String V_RESULT = "soap";

	public static final String VF_RESULT_SUCCESSFUL = "successful";
	public static final String VF_RESULT_ERROR = "error";

	public static TableFormat VFT_RESULT = new TableFormat(1, 1);

	static {
		VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
		VFT_RESULT.addField("<" + VF_RESULT_ERROR + "><S><F=M><D=" + Cres.get().getString("error") + ">");

		// Name shown for a result record: if successful is null it shows the "unknown" text, if
		// true the "ok" text, and if false the error field's text.
		VFT_RESULT.setNamingExpression(new Expression("{" + VF_RESULT_SUCCESSFUL + "} ==null ? '" + Cres.get().getString("unknown") + "' : " + "{" + VF_RESULT_SUCCESSFUL + "} ? '" + Cres.get().getString("ok") + "' : {" + VF_RESULT_ERROR + "}"));
	}

	/**
	 * Readable but not writable; it is the only variable readVariableDefinitions reports.
	 */
	public static final VariableDefinition RESULT_VARIABLE_DEFINITION = new VariableDefinition(V_RESULT, VFT_RESULT, true, false, Lres.get().getString("soapResult"), "remote");

	private SoapDriverConnectionProperties connectionProperties;

	private AssetReaderFactory assetReaderFactory;

	private FunctionDefinitionReaderFactory functionDefinitionReaderFactory;

	private ServiceBuilderFactory serviceBuilderFactory;

	/**
	 * The properties object is created with whatever getDeviceContext() returns before
	 * setupDeviceContext has run, and it is rebound there.
	 */
	public SoapDeviceDriver() {
		super(Lres.get().getString("soap"), Lres.get().getString("soapFull"), VFT_CONNECTION_PROPERTIES);

		setAssetReaderFactory(new AssetReaderFactory());
		setFunctionDefinitionReaderFactory(new FunctionDefinitionReaderFactory());
		setServiceBuilderFactory(new ServiceBuilderFactory());
		setConnectionProperties(new RealSoapDriverConnectionProperties(getDeviceContext()));
	}

	/**
	 * super must run first so that getDeviceContext() returns the new context. The default
	 * synchronization period is 10 * 60 * 1000 = 600000, which is ten minutes if the unit is
	 * milliseconds.
	 */
	public void setupDeviceContext(DeviceContext aDeviceContext) throws ContextException {
		super.setupDeviceContext(aDeviceContext);

		connectionProperties.setDeviceContext(aDeviceContext);

		getDeviceContext().addVariableDefinition(createConnectionPropertiesVariableDefinition());

		getDeviceContext().setDefaultSynchronizationPeriod(10 * 60 * 1000);

		getDeviceContext().setDeviceType(DEVICE_TYPE);
	}

	/**
	 * Readable and writable, but only manager permissions may write it.
	 */
	public VariableDefinition createConnectionPropertiesVariableDefinition() {
		VariableDefinition variableDefinition =
				new VariableDefinition(
						V_CONNECTION_PROPERTIES,
						getConnectionPropertiesFormat(),
						true, true,
						Cres.get().getString("connectionProperties"), "access");

		variableDefinition.setIconId("var_connection");
		variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

		return variableDefinition;
	}

	/**
	 * Marks the device connected without contacting the service, so WSDL problems surface later
	 * when a builder is created.
	 */
	public void connect() throws DeviceException {
		super.connect();

		setConnected(true);
	}

	public boolean isConnected() {
		return super.isConnected();
	}

	public boolean isUsesAssets() {
		return true;
	}

	/**
	 * Creates a new service builder on every call and returns the reader's list as is.
	 */
	public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException {
		SoapServiceBuilder builder = createBuilderSafely();

		SoapAssetReader assetReader = getAssetReaderFactory().instantiate(builder);

		List<DeviceAssetDefinition> assets = assetReader.readAssets();
		SoapLog.CURRENT.debug("Assets: " + assets);
		return assets;
	}

	/**
	 * The raw-call definition always comes first, so an empty asset list still yields one
	 * definition. A single builder is shared by every group's reader.
	 */
	public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException {
		SoapLog.SYNC.debug("Reading function definitions of " + assets);

		List<FunctionDefinition> definitions = new LinkedList<FunctionDefinition>();

		definitions.add(SoapRawRequest.createFunctionDefinition());

		SoapServiceBuilder serviceBuilder = createBuilderSafely();

		for(DeviceAssetDefinition eachGroup : assets) {
			FunctionDefinitionsReader fdReader = getFunctionDefinitionReaderFactory().instantiate(eachGroup, serviceBuilder);
			definitions.addAll(fdReader.readFunctionDefinitions());
		}

		SoapLog.SYNC.debug("Function definitions are " + definitions);

		return definitions;
	}

	/**
	 * The function name "soapRawCall" selects a raw request to the WSDL URL, and any other name
	 * invokes a service operation. Every exception, including a malformed URL or a
	 * DeviceException, is logged and wrapped in a new DeviceException.
	 */
	public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws ContextException, DeviceException, DisconnectionException {
		SoapLog.SYNC.debug("Calling  " + aFunctionDefinition.getName() + "(" + aFunctionDefinition.getGroup() + ")" + " with " + parametersDataTable);

		try {
			String methodName = aFunctionDefinition.getName();

			if(methodName.equals("soapRawCall")) {
				return new SoapRawRequest(parametersDataTable, new URL(getWsdlUrl())).send();
			}
			else {
				return invokeOperation(aFunctionDefinition, parametersDataTable);
			}
		} catch(Exception ex) {
			SoapLog.GENERIC.error(ex, ex);
			throw new DeviceException(ex);
		}
	}

	/**
	 * Ignores the assets and returns a one-element list containing only the result variable.
	 */
	public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> deviceAssetDefinitions) throws ContextException, DeviceException, DisconnectionException {
		List<VariableDefinition> variableDefinitions = new LinkedList<VariableDefinition>() {{
			add(RESULT_VARIABLE_DEFINITION);
		}};
		return variableDefinitions;
	}

	/**
	 * Only the result variable has a value here; any other name yields null.
	 */
	public DataTable readVariableValue(VariableDefinition aVariableDefinition) throws DeviceException, DisconnectionException {
		String name = aVariableDefinition.getName();

		if(name.equals(V_RESULT)) {
			return getResultValue();
		}
		else {
			return null;
		}
	}

	SoapDriverConnectionProperties getConnectionProperties() {
		return connectionProperties;
	}

	/**
	 * The service is found by a name extracted from the function's group, and the operation by the
	 * function's name.
	 */
	private DataTable invokeOperation(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException, Exception {
		SoapServiceBuilder serviceBuilder = createBuilderSafely();

		SoapService service = serviceBuilder.getService(AxisSoapOperation.extractServiceNameFromGroup(aFunctionDefinition.getGroup()));

		SoapOperation function = service.getOperation(aFunctionDefinition.getName());

		return function.invoke(parametersDataTable);
	}

	private DataTable getResultValue() {
		// addBoolean fills the first field, successful, with true and leaves error unset, so the
		// record is always named with the "ok" text.
		DataRecord res = new DataRecord(VFT_RESULT);
		res.addBoolean(true);
		return res.wrap();
	}

	protected void handleException(String message, Exception ex) {
		SoapLog.GENERIC.debug(message, ex);
	}

	/**
	 * A ContextException is logged at debug level and rethrown as a DeviceException with the same
	 * message.
	 */
	protected String getWsdlUrl() throws DeviceException {
		try {
			return getConnectionProperties().getWsdlUrl();
		} catch(ContextException ex) {
			handleException(Lres.get().getString("errorExtractingConnectionParameters"), ex);
			throw new DeviceException(ex.getMessage(), ex);
		}
	}

	public void setConnectionProperties(SoapDriverConnectionProperties aSoapDriverConnectionProperties) {
		this.connectionProperties = aSoapDriverConnectionProperties;
	}

	public void setAssetReaderFactory(AssetReaderFactory anAssetReaderFactory) {
		this.assetReaderFactory = anAssetReaderFactory;
	}

	public AssetReaderFactory getAssetReaderFactory() {
		return assetReaderFactory;
	}

	public void setFunctionDefinitionReaderFactory(FunctionDefinitionReaderFactory aFunctionDefinitionReaderFactory) {
		this.functionDefinitionReaderFactory = aFunctionDefinitionReaderFactory;
	}

	FunctionDefinitionReaderFactory getFunctionDefinitionReaderFactory() {
		return functionDefinitionReaderFactory;
	}

	public void setServiceBuilderFactory(ServiceBuilderFactory aServiceBuilderFactory) {
		this.serviceBuilderFactory = aServiceBuilderFactory;
	}

	public ServiceBuilderFactory getServiceBuilderFactory() {
		return serviceBuilderFactory;
	}

	/**
	 * A WsdlProcessingError is first handled by the driver through handleIn, then rethrown as a
	 * DeviceException. Other exceptions pass through unchanged.
	 */
	private SoapServiceBuilder createBuilderSafely() throws DeviceException {
		try {
			return serviceBuilderFactory.instantiate(getConnectionProperties());
		} catch(WsdlProcessingError ex) {
			ex.handleIn(this);
			throw new DeviceException(ex.getMessage(), ex);
		}
	}
}
