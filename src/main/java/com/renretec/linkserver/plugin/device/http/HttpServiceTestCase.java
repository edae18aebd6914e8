/*
 * Builds a separate device context for each HTTP service test and restores the service variable
 * after each test. The constructor configures log4j at WARN overall and DEBUG for the HTTP logger.
 * setUp creates a user context, a device context with the HTTP driver and a context manager rooted
 * at a new server context. It then creates the service from the subclass's definition, enables it
 * and forces plain http on port 80. The setting helpers all go through changeVariable, which
 * reads, modifies and writes back the first record of a named variable.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;

/**
 * Base class for HTTP driver tests.
 */
public abstract class HttpServiceTestCase extends ServerTestCase {
	
	protected DefaultDeviceContext deviceContext;
	protected DefaultContextManager contextManager;
	protected HttpService service;
	protected HttpServiceDefinition serviceDefinition;
	/**
	 * Snapshot of the service variable taken right after setupEnvironment, so tearDown resets the
	 * protocol, port and credentials that tests change.
	 */
	private DataTable originalServiceSettings;
	
	public HttpServiceTestCase() {
		super(SetupType.NORMAL);
		BasicConfigurator.configure();
		Logger rootLogger = Logger.getRootLogger();
		rootLogger.setLevel(Level.WARN);
		LogManager.getLogger("ag.device.http").setLevel(Level.DEBUG);
	}
	
	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
		setupEnvironment();
		originalServiceSettings = deviceContext.getVariable(service.getServiceVariableName(), contextManager.getCallerController());
	}
	
	@After
	public void tearDown() throws Exception {
		deviceContext.setVariable(service.getServiceVariableName(), contextManager.getCallerController(), originalServiceSettings);
	}
	
	protected void setupEnvironment() throws ContextException {
		// The anonymous override returns a new default User on every call.
		UserContext userContext = new UserContext("admin") {
			public User getUser() {
				return new User();
			}
		};
		deviceContext = new DefaultDeviceContext(new HttpDeviceDriver(), userContext, "deviceContext");
		BaseServerContext root = new BaseServerContext("");
		contextManager = new DefaultContextManager(root, true);
		// The device context must be set up with the context manager before the service is created
		// from it.
		deviceContext.setup(contextManager);
		serviceDefinition = createServiceDefinition();
		service = serviceDefinition.createService(deviceContext);
		enableService();
		changeVariable(service.getServiceVariableName(), "protocol", "http");
		setPort(80);
	}
	
	protected abstract HttpServiceDefinition createServiceDefinition();
	
	protected void enableService() throws ContextException {
		// The definition is added only if it is absent, so a driver that already declares the
		// settings variable does not get a duplicate.
		if (deviceContext.getVariableDefinition(serviceDefinition.getSettingsVariableName()) == null) {
			deviceContext.addVariableDefinition(serviceDefinition.createSettingsVariableDefinition());
		}
		DataTable serviceSettings = deviceContext.getVariable(serviceDefinition.getSettingsVariableName(), contextManager.getCallerController());
		serviceSettings.rec().setValue("enabled", true);
		deviceContext.setVariable(serviceDefinition.getSettingsVariableName(), contextManager.getCallerController(), serviceSettings);
	}
	
	protected void setAddress(String address) throws ContextException {
		// The address always goes into connectionProperties, whatever settings variable the
		// definition names.
		changeVariable("connectionProperties", "address", address);
	}
	
	protected void setPort(int port) throws ContextException {
		changeVariable(service.getServiceVariableName(), "port", port);
	}
	
	protected void setPath(String value) throws ContextException {
		// The path is stored as the 'url' field of the definition's settings variable.
		changeVariable(serviceDefinition.getSettingsVariableName(), "url", value);
	}
	
	/**
	 * Fetches the variable, sets the field on its first record and writes the whole table back;
	 * other records cannot be changed through this helper.
	 */
	protected void changeVariable(String variableName, String fieldName, Object value) throws ContextException {
		DataTable settings = deviceContext.getVariable(variableName, contextManager.getCallerController());
		settings.rec().setValue(fieldName, value);
		deviceContext.setVariable(variableName, contextManager.getCallerController(), settings);
	}
	
}
