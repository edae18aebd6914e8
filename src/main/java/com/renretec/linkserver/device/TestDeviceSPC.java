/*
 * Checks that per-channel statistics of a virtual device survive re-creating the device. setUp
 * builds and connects the device, configures a "sine" channel with minutely statistics, feeds it
 * sixty samples and stops it. Each test therefore starts from a stopped device that holds an hour
 * of minutely data. The test writes the statistics through the device's setter and records the
 * minutely table. It then removes the device, creates one with the same name, and compares the new
 * table with the recorded one.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.linkserver.statistics.BaseTestStats;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.statistics.StatsRate;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import junit.framework.JUnit4TestAdapter;

import org.apache.commons.lang.time.DateUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(value = BlockJUnit4ClassRunner.class)
public class TestDeviceSPC extends DriverTestCase {
    /**
     * Every device this class creates gets this name, which lets the re-created device in the test
     * stand in the removed one's place.
     */
    private static final String DEVICE_NAME = "test";
    private static final String SINE = "sine";
    private static final String VALUE = "value";
    private DefaultDeviceContext device;

    public TestDeviceSPC() {
        super();
        // Loads the virtual device plugin so that createDevice can build a driver for its id.
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.device.virtual");
    }

    @BeforeClass
    public static void beforeClass() {
        BaseTestStats.beforeClass();
    }

    @AfterClass
    public static void afterClass() throws IOException {
        try {
            BaseTestStats.afterClass();
        } catch (Exception ex) {
            // Cleanup errors are only logged, so a failing statistics teardown does not fail the
            // class.
            Log.TEST.warn(ex.getMessage(), ex);
        }
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();

        createContextManager();

        device = createDevice("com.renretec.linkserver.plugin.device.virtual");

        try {
            startSync(true);
        } catch (Exception ex) {
            fail("Can't connect: " + ex.toString());
        }

        device.start();
        // Waits, with a 2000 limit, for the device to sync before its statistics are configured.
        ServerTestCase.waitForSync(device, 2000);

        enableLastHourStats();

        // Runs after enableLastHourStats, so the sine channel is already configured when the
        // samples arrive.
        collectStatistics();

        device.stop();
    }

    @Test(expected = Test.None.class)
    public void deviceLoadsStatisticsOnCreation() throws InterruptedException, AggreGateException {
        // Writes the current statistics back through the contextStatistics setter; the re-created
        // device is expected to load what is stored here.
        device.executeDefaultSetter("contextStatistics",
                getCallerController(), device.getContextStatistics().toDataTable());
        final DataTable minutelyStatistics =
                device.getContextStatistics().getStatisticsChannel(SINE).getRawStats(StatsRate.MINUTELY);
        // Sixty samples one minute apart should give more than one minutely record, which makes
        // the later comparison meaningful.
        MatcherAssert.assertThat("No statistics collected", minutelyStatistics.getRecordCount(), Matchers.greaterThan(1));

        device.stop();
        // Removing the device by name frees DEVICE_NAME, so the next createDevice can add a
        // context with that name under the root.
        getContextManager().getRoot().removeChild(device.getName());
        device = createDevice("com.renretec.linkserver.plugin.device.virtual");
        device.start();
        // A fresh device can only report a table equal to the captured one if it loaded the stored
        // statistics.
        MatcherAssert.assertThat("Statistics was not loaded",
                device.getContextStatistics().getStatisticsChannel(SINE).getRawStats(StatsRate.MINUTELY),
                Matchers.equalTo(minutelyStatistics));
        device.stop();
    }

    @Override
    @SuppressWarnings({"unchecked"})
    protected DefaultDeviceContext createDevice(String id) throws AggreGateException {
        DeviceDriver driver = (DeviceDriver) getPluginDirector().createNewPlugin(id);
        context = new DefaultDeviceContext(driver, null, DEVICE_NAME);
        getContextManager().getRoot().addChild(context);

        return context;
    }

    private void collectStatistics() throws ContextException {
        Date date = new Date();

        // Sample i is stamped i minutes after the start time, so i = 0..59 covers one hour; for
        // example, i = 30 is start plus 30 minutes. Each sample reads the current sine value.
        for (int i = 0; i < 60; i++) {
            device.getContextStatistics().update(SINE, device.getVariable(SINE, getCallerController()),
                    getCallerController(), DateUtils.addMinutes(date, i));
        }
    }

    private void enableLastHourStats() throws ContextException {
        ChannelProperties props = new ChannelProperties();
        // One day in milliseconds, 86,400,000, is the minutely retention, which is ample for the
        // hour of samples.
        props.setMinutelyStats(TimeUnit.DAYS.toMillis(1));
        props.setStorage(ChannelProperties.MAPPED_STORAGE);
        props.setExpression(new Expression(new Reference(null, Reference.ET_VARIABLE, VALUE)).getText());

        final DataTable dtProperties = new SimpleDataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
        // One row for the sine channel: the channel name twice, a true flag and the properties
        // table, in the column order of the channel properties format.
        dtProperties.addRecord(new Object[] { SINE, SINE, true, props.toDataTable() });
        device.setVariable("statisticsProperties", getCallerController(), dtProperties);
    }

    public static junit.framework.Test suite() {
        return new JUnit4TestAdapter(TestDeviceSPC.class);
    }
}
