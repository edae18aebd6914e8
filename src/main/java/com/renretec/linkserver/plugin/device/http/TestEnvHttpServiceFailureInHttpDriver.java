/*
 * Runs the inherited failure tests with the settings in connectionProperties and the definition
 * flag set to true. It also requires that the service is left disconnected after
 * testConnectThenReadResult.
 */
package com.renretec.linkserver.plugin.device.http;

import org.junit.Test;

public class TestEnvHttpServiceFailureInHttpDriver extends HttpServiceFailureTestCase {
	
	static final String SETTINGS_VARIABLE_NAME_IN_HTTP = "connectionProperties";
	
	public TestEnvHttpServiceFailureInHttpDriver() throws Exception {
	}
	
	@Override
	public HttpServiceDefinition createServiceDefinition() {
		return new HttpServiceDefinition(SETTINGS_VARIABLE_NAME_IN_HTTP, true);
	}
	
	@Override
	@Test
	public void testConnectThenReadResult() throws Exception {
		super.testConnectThenReadResult();
		assertFalse("Service is connected", service.isConnected());
	}
}
