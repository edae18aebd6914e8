/*
 * Checks that billing statistics collected for virtual devices match the per-device licensing
 * counters. Each test creates a virtual device and reads a licensing unit value from the registry
 * of the device's driver. It then runs a BillingStatistics instance built from the server's
 * security director and compares that instance's minute or hour values, keyed by the virtual
 * driver id and unit name. In the tests shown, minute values for call counts track the increase
 * since the last minute calculation. Hour values sum those call counts but average the variable
 * count over the minute samples.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.security.BillingStatistics;
import com.renretec.linkserver.security.LicensedContextStatisticsRegistry;
import com.renretec.linkserver.security.SecurityDirector;

import org.hamcrest.Matchers;
import org.junit.Assert;

/**
 * This class tests calculation of statistics used for billing.
 */

public class TestBillingStatistics extends BaseLicensingTest
{
	protected SecurityDirector securityDirector;

	@Override
	public void setUp() throws Exception
	{
		super.setUp();
		// Casts the plugin director to ServerPluginDirector, so this setup only works when the
		// context manager uses that director.
		securityDirector = ((ServerPluginDirector) getContextManager().getPluginDirector()).getSecurityDirector();
	}

	/**
	 * Getting minute values for variable count for one device
	 */
	public void testVariableCountForOneDevice() throws Exception
	{
		BillingStatistics stat = new BillingStatistics(securityDirector);

		DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");

		// Expected variable count is the number of the device's remote variable definitions
		int expectedVariableCount = virtualDeviceContext.getVariableDefinitions(getCallerController(), "remote")
				.size();
		int currentVariableCount = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver())
				.getLicensingUnitValue(virtualDeviceContext.getPath(), "variable");
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expectedVariableCount)));

		// The minute value has to be calculated before getMinuteValues is read.
		stat.calculateEveryMinuteValues();
		Float currentStatVariableCount = stat.getMinuteValues().getVal("com.renretec.linkserver.plugin.device.virtual",
				"variable");
		Assert.assertThat(currentStatVariableCount, Matchers.is(Matchers.equalTo(new Float(expectedVariableCount))));
	}

	/**
	 * Getting minute values for event count for one device
	 */
	public void testEventCountForOneDevice() throws Exception
	{
		BillingStatistics stat = new BillingStatistics(securityDirector);
		DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
		// The registry comes from the device's driver and is looked up by the device path.
		LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());

		int expectedEventCount = 10;

		for (int i = 0; i < expectedEventCount; i++)
		{
			// Each fireEvent adds one to the device's events_per_day counter, so ten calls give
			// 10.
			virtualDeviceContext.fireEvent("event1");
		}

		int currentEventCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "events_per_day");
		Assert.assertThat(currentEventCount, Matchers.is(Matchers.equalTo(expectedEventCount)));

		stat.calculateEveryMinuteValues();
		Float currentStatEventCount = stat.getMinuteValues().getVal("com.renretec.linkserver.plugin.device.virtual",
				"events_per_day");
		Assert.assertThat(currentStatEventCount, Matchers.is(Matchers.equalTo(new Float(expectedEventCount))));
	}

	/**
	 * Getting minute values for function call count for one device
	 */
	public void testFunctionCallCountForOneDevice() throws Exception
	{
		BillingStatistics stat = new BillingStatistics(securityDirector);
		DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
		LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());

		int expectedFunctionCallCount = 10;

		for (int i = 0; i < expectedFunctionCallCount; i++)
		{
			virtualDeviceContext.callFunction("generateEvent", getCallerController());
		}

		int currentFunctionCallCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "function_calls_per_day");
		Assert.assertThat(currentFunctionCallCount, Matchers.is(Matchers.equalTo(expectedFunctionCallCount)));

		stat.calculateEveryMinuteValues();
		// The minute statistic read here is events_per_day; the hourly test below also expects one
		// event for each generateEvent call.
		Float currentStatFunctionCallCount = stat.getMinuteValues().getVal("com.renretec.linkserver.plugin.device.virtual",
				"events_per_day");
		Assert.assertThat(currentStatFunctionCallCount, Matchers.is(Matchers.equalTo(new Float(expectedFunctionCallCount))));
	}

	/**
	 * Getting hourly values for function call count, variable count and event count for a virtual
	 * device.
	 */
	public void testHourValuesForOneDevice() throws Exception
	{
		BillingStatistics stat = new BillingStatistics(securityDirector);
		DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
		LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());

		// Executing function repeatedly; each call also produces an event
		final int REPEATS_COUNT = 10;
		final int expectedFunctionCallCount = 2;
		// j counts from 1 so that expectedFunctionCallCount * j gives the running per-day total,
		// for example 6 after the third round.
		for (int j = 1; j < REPEATS_COUNT + 1; j++)
		{
			for (int i = 0; i < expectedFunctionCallCount; i++)
			{
				virtualDeviceContext.callFunction("generateEvent", getCallerController());
			}
			int currentFunctionCallCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "function_calls_per_day");

			// The registry counter keeps growing over the day, reaching 2, 4, 6 and so on.
			Assert.assertThat(currentFunctionCallCount, Matchers.is(Matchers.equalTo(expectedFunctionCallCount * j)));

			stat.calculateEveryMinuteValues();
			// Prints the minute table to standard error on each round for diagnosis; the
			// assertions do not depend on it.
			System.err.print("Every minute billing statistics:\n" + stat.getMinuteValues().toString());

			Float currentStatFunctionCallCount = stat.getMinuteValues().getVal("com.renretec.linkserver.plugin.device.virtual",
					"function_calls_per_day");
			// The minute statistic stays at 2 in every round while the registry total grows, so it
			// records only the increase since the previous minute calculation.
			Assert.assertThat(currentStatFunctionCallCount, Matchers.is(Matchers.equalTo(new Float(expectedFunctionCallCount))));
		}

		int currentFunctionCallCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "function_calls_per_day");
		Assert.assertThat(currentFunctionCallCount, Matchers.is(Matchers.equalTo(REPEATS_COUNT * expectedFunctionCallCount)));

		// Hour values are built from the ten minute samples taken in the loop.
		stat.calculateEveryHourValues();
		System.err.print("Every hour billing statistics:\n" + stat.getHourValues().toString());
		// Checking hourly stat values
		Float currentStatFunctionCallCount = stat.getHourValues().getVal("com.renretec.linkserver.plugin.device.virtual",
				"function_calls_per_day");
		// The hourly call count is the sum of the ten minute samples: 10 rounds of 2 calls give
		// 20.
		Assert.assertThat(currentStatFunctionCallCount, Matchers.is(Matchers.equalTo(new Float(REPEATS_COUNT * expectedFunctionCallCount))));

		Float currentStatFiredEventsCount = stat.getHourValues().getVal("com.renretec.linkserver.plugin.device.virtual",
				"events_per_day");
		Assert.assertThat(currentStatFiredEventsCount, Matchers.is(Matchers.equalTo(new Float(REPEATS_COUNT * expectedFunctionCallCount))));

		int expectedVariableCount = virtualDeviceContext.getVariableDefinitions(getCallerController(), "remote")
				.size();
		Float currentStatVariableCount = stat.getHourValues().getVal("com.renretec.linkserver.plugin.device.virtual", "variable");
		// The variable count does not change between samples, so the hourly value equals one
		// sample.
		Assert.assertThat(currentStatVariableCount, Matchers.is(Matchers.equalTo(new Float(expectedVariableCount))));
	}

	/**
	 * Calculation of average hourly variable count over two minute samples (with two devices).
	 */
	public void testHourVariableCountForTwoDevices() throws Exception
	{
		BillingStatistics stat = new BillingStatistics(securityDirector);
		DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");

		int expectedVariableCount = virtualDeviceContext.getVariableDefinitions(getCallerController(), "remote")
				.size();
		int currentVariableCount = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver())
				.getLicensingUnitValue(virtualDeviceContext.getPath(), "variable");
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expectedVariableCount)));

		// The first minute sample covers only device1's variables.
		stat.calculateEveryMinuteValues();

		// Creating new virtual device
		DeviceContext virtualDevice2Context = createAndWaitVirtualDevice("device2", "Virtual Device 2");

		int expectedVariableCount2 = virtualDevice2Context.getVariableDefinitions(getCallerController(), "remote")
				.size();
		int currentVariableCount2 = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDevice2Context.getDriver())
				.getLicensingUnitValue(virtualDevice2Context.getPath(), "variable");
		Assert.assertThat(currentVariableCount2, Matchers.is(Matchers.equalTo(expectedVariableCount2)));

		// The second minute sample covers device1 and device2 together.
		stat.calculateEveryMinuteValues();
		stat.calculateEveryHourValues();

		Float currentStatVariableCount = stat.getHourValues().getVal("com.renretec.linkserver.plugin.device.virtual",
				"variable");

		// The hour value is the mean of the two minute samples; with 10 variables per device that
		// is (10 + 20) / 2 = 15. The cast to float happens before the division, so an odd sum such
		// as 9 gives 4.5 and is not truncated.
		Float expectedStatVariableCount = (float) (expectedVariableCount + expectedVariableCount + expectedVariableCount2) / 2;
		Assert.assertThat(currentStatVariableCount, Matchers.is(Matchers.equalTo(expectedStatVariableCount)));
	}
}
