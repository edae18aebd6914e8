/*
 * Runs the inherited failure tests with a definition whose settings variable is httpSettings and
 * whose constructor flag is false, matching the IpHost success variant.
 */
package com.renretec.linkserver.plugin.device.http;

/**
 * HTTP test environment settings for IpHost driver.
 */
public class TestEnvHttpServiceInIpHostDriverFailure extends HttpServiceFailureTestCase {
	
	static final String SETTINGS_VARIABLE_NAME_IN_IP_HOST = "httpSettings";
	
	public TestEnvHttpServiceInIpHostDriverFailure() throws Exception {
	}
	
	@Override
	protected HttpServiceDefinition createServiceDefinition() {
		return new HttpServiceDefinition(SETTINGS_VARIABLE_NAME_IN_IP_HOST, false);
	}
	
}
