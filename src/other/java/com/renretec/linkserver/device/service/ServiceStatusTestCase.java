/*
 * Shared fixture for the status tests, where each test instance gets a fresh mockery, a mocked
 * service and a status object built on that service.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.device.DeviceContext;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JUnit4Mockery;

public class ServiceStatusTestCase {

	protected JUnit4Mockery mockery = new JUnit4Mockery();

	Service service = mockery.mock(Service.class, "service");
	protected NewServiceStatus status;

	public ServiceStatusTestCase() {
		final DeviceContext deviceContext = mockery.mock(DeviceContext.class, "aDeviceContext");

		// The service may return its name and a mocked device context any number of times, so
		// subclasses add only the expectations they test.
		mockery.checking(new Expectations() {{
			allowing(service).getName(); will(returnValue("a service"));
			allowing(service).getDeviceContext(); will(returnValue(deviceContext));
		}});

		status = new NewServiceStatus(service);
	}
}
