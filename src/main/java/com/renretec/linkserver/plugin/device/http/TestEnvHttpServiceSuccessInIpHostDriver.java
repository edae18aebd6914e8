/*
 * Runs the inherited success tests with the settings held in httpSettings and the definition flag
 * set to false, under the standard JUnit 4 runner. The setUp override only delegates to the
 * inherited one.
 */
package com.renretec.linkserver.plugin.device.http;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * HTTP test environment settings for IpHost driver.
 */
@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvHttpServiceSuccessInIpHostDriver extends HttpServiceSuccessTestCase {
	
	static final String SETTINGS_VARIABLE_NAME_IN_IP_HOST = "httpSettings";
	
	public TestEnvHttpServiceSuccessInIpHostDriver() throws Exception {
	}
	
	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
	}
	
	@Override
	public HttpServiceDefinition createServiceDefinition() {
		return new HttpServiceDefinition(SETTINGS_VARIABLE_NAME_IN_IP_HOST, false);
	}
	
}
