/*
 * Checks how the status object's isOk flag moves through synchronization cycles. It is true after
 * a clean cycle and false as soon as an error is reported. It stays false after that cycle
 * finishes and is true again once a new synchronization starts.
 */
package com.renretec.linkserver.device.service;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;

public class ServiceStatusStateTests extends ServiceStatusTestCase {

	private static final String ERROR_REASON = "some reason";

	/**
	 * Outage calls are allowed any number of times, so these tests check only isOk and never fail
	 * on outage side effects.
	 */
	public ServiceStatusStateTests() {
		mockery.checking(new Expectations() {{
			allowing(service).startOutage(ERROR_REASON);
			allowing(service).finishOutage();
		}});
	}

	@Test
	public void testIsOnlineAfterSuccessfulSynchronization() {
		status.startSynchronization();
		status.finishSynchronization();
		Assert.assertTrue(status.isOk());
	}

	@Test
	public void testIsOfflineAfterSynchronizationWithErrors() {
		status.startSynchronization();
		status.reportError(ERROR_REASON);
		status.finishSynchronization();;
		Assert.assertFalse(status.isOk());
	}

	@Test
	public void testChangesToOnlineAfterSuccessfulSynchronization() {
		status.startSynchronization();
		status.reportError(ERROR_REASON);
		status.finishSynchronization();

		status.startSynchronization();
		status.finishSynchronization();
		Assert.assertTrue(status.isOk());
	}

	@Test
	public void testIsOnlineOnSynchronizationStart() {
		status.startSynchronization();
		status.reportError(ERROR_REASON);
		status.finishSynchronization();

		status.startSynchronization();
		Assert.assertTrue(status.isOk());
	}

	@Test
	public void testIsOfflineRightAfterError() {
		status.startSynchronization();
		status.reportError(ERROR_REASON);
		Assert.assertFalse(status.isOk());
	}

}
