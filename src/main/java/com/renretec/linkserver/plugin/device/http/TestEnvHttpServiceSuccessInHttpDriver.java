/*
 * Runs every inherited success test with the service settings held in connectionProperties and the
 * definition flag set to true.
 */
package com.renretec.linkserver.plugin.device.http;

/**
 * HTTP test environment settings for standalone HTTP driver.
 */
public class TestEnvHttpServiceSuccessInHttpDriver extends HttpServiceSuccessTestCase {
	
	static final String SETTINGS_VARIABLE_NAME_IN_HTTP = "connectionProperties";
	
	public TestEnvHttpServiceSuccessInHttpDriver() throws Exception {
	}
	
	@Override
	public HttpServiceDefinition createServiceDefinition() {
		return new HttpServiceDefinition(SETTINGS_VARIABLE_NAME_IN_HTTP, true);
	}
	
}
