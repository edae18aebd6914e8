/*
 * Shared fixture that gives each test a ServiceStatus wired to a jMock mock of ServiceOutage.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.device.DeviceContext;

import org.jmock.integration.junit4.JUnit4Mockery;
import org.jmock.lib.legacy.ClassImposteriser;

public class ServiceStatusTestCase
{
    protected JUnit4Mockery mockery = new JUnit4Mockery() {
		{
			// ServiceOutage is a class, not an interface, so the class imposteriser is needed to
			// mock it.
			setImposteriser(ClassImposteriser.INSTANCE);
		}
	};
    ServiceOutage service = mockery.mock(ServiceOutage.class, "service");
	protected ServiceStatus status;

	public ServiceStatusTestCase() {
		DeviceContext deviceContext = mockery.mock(DeviceContext.class, "aDeviceContext");
		// The status gets the mock outage directly, so its own service field stays null.
		status = new ServiceStatus(service);
	}
}
