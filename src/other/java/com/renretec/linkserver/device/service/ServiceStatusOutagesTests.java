/*
 * Checks that the status object drives outages on its service. An error reported during a
 * synchronization must start exactly one outage with the same reason. Finishing a clean
 * synchronization must finish exactly one outage.
 */
package com.renretec.linkserver.device.service;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(value = JMock.class)
public class ServiceStatusOutagesTests extends ServiceStatusTestCase {

	@Test
	public void testStartsOutageOnError() {
		status.startSynchronization();

		final String reason = "Any Reason";
		mockery.checking(new Expectations() {{
			oneOf(service).startOutage(reason);
		}});

		status.reportError(reason);
	}

	@Test
	public void testFinishesOutageOnSuccessfuleSynchronization() {
		status.startSynchronization();

		mockery.checking(new Expectations() {{
			oneOf(service).finishOutage();
		}});
		status.finishSynchronization();;
	}

}
