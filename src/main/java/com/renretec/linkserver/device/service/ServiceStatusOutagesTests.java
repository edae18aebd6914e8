/*
 * Checks through jMock that ServiceStatus drives its mocked ServiceOutage: an error report must
 * start the outage with the same reason.
 */
package com.renretec.linkserver.device.service;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Tests for events and calls of {@see ServiceOutage} related methods on
 * {@see ServiceStatus} calls.
 */
@RunWith(JMock.class)
public class ServiceStatusOutagesTests extends ServiceStatusTestCase
{
	@Test
	public void testStartsOutageOnError()
	{
		final String reason = "Any Reason";
		mockery.checking(new Expectations()
		{
			{
				oneOf(service).start("Any Reason");
			}
		});
		status.reportError(reason);
	}

	@Test
	public void testFinishesOutageOnSuccessfulSynchronization()
	{
		// startOperation sets the pending error flag to false, so finishSynchronization copies
		// false and must call stop once.
		status.startOperation("Successful operation");
		mockery.checking(new Expectations()
		{
			{
				oneOf(service).stop();
			}
		});
		status.finishSynchronization();
	}
}
