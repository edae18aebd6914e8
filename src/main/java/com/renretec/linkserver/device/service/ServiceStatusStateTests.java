/*
 * Checks the Boolean returned by ServiceStatus.asBoolean across sequences of startOperation,
 * reportError and finishSynchronization calls.
 */
package com.renretec.linkserver.device.service;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for returning functions of {@see ServiceStatus}.
 */
public class ServiceStatusStateTests extends ServiceStatusTestCase
{
	private static final String ERROR_REASON = "some reason";

	// Mockery will fail testing in case of calling
	// outage.start(String) with different args.
	public ServiceStatusStateTests()
	{
		super();
		// Allows start and stop on the mocked outage any number of times, so these tests only
		// check the returned status and not how often the outage was called.
		mockery.checking(new Expectations()
		{
			{
				allowing(service).start(ERROR_REASON);
				allowing(service).stop();
			}
		});
	}

	@Test
	public void testIsOnlineAfterSuccessfulSynchronization()
	{
		// startOperation sets the pending flag to false, finishSynchronization copies it, and
		// asBoolean negates it to true.
		status.startOperation("Operation");
		status.finishSynchronization();
		Assert.assertTrue(status.asBoolean());
	}

	@Test
	public void testIsOfflineAfterSynchronizationWithErrors()
	{
		// reportError sets the pending flag to true, so the committed status becomes false.
		status.startOperation("Unsuccessful operation");
		status.reportError(ERROR_REASON);
		status.finishSynchronization();
		Assert.assertFalse(status.asBoolean());
	}

	@Test
	public void testChangesToOnlineAfterSuccessfulSynchronization()
	{
		status.startOperation("Unsuccessful operation");
		status.reportError(ERROR_REASON);
		status.finishSynchronization();

		// The second successful synchronization overwrites the committed true error flag with
		// false.
		status.startOperation("Successful operation");
		status.finishSynchronization();
		Assert.assertTrue(status.asBoolean());
	}

	@Test
	public void testIsOnlineOnSynchronizationStart()
	{
		status.startOperation("Unsuccessful operation");
		status.reportError(ERROR_REASON);
		status.finishSynchronization();

		status.startOperation("Successful operation");
		Assert.assertEquals(true, status.asBoolean());
	}

	@Test
	public void testIsOfflineRightAfterError()
	{
		status.startOperation("Unsuccessful operation");
		status.reportError(ERROR_REASON);
		Assert.assertFalse(status.asBoolean());
	}
}
