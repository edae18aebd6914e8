/*
 * Checks that a device context's statistics survive recreation. After a virtual device
 * synchronizes, setUp enables minutely statistics for the sine channel and feeds it sixty samples.
 * The test stores them through the contextStatistics setter, builds a new context for the same
 * plugin and compares the loaded statistics. JUnit 4 runs the class, with BaseTestStats setup and
 * teardown once around all tests. setUp's order matters: create the device, start synchronization
 * and wait for it, set the statistics properties, then collect samples.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.spc.BaseTestStats;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.spc.StatisticsChannelProperties;
import com.renretec.linkserver.spc.StatsRate;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestDeviceSPC extends DriverTestCase
{

  private static final String SINE = "sine";
  private static final String VALUE = "value";

  private DefaultDeviceContext device;

  @BeforeClass
  public static void beforeClass()
  {
    BaseTestStats.beforeClass();
  }

  @AfterClass
  public static void afterClass() throws IOException
  {
    BaseTestStats.afterClass();
  }

  @Override
  @Before
  public void setUp() throws Exception
  {
    super.setUp();

    // setUpDriver also assigns the inherited context field and registers the device with the
    // context manager.
    device = setUpDriver("com.renretec.linkserver.plugin.device.virtual");

    try
    { // Start synchronization
      startSync(true);
    }
    catch (Exception ex)
    {
      // A failed connection fails the test at once instead of leaving the later sync wait to time
      // out.
      fail("Can't connect: " + ex.toString());
    }

    device.getSynchronizationManager().requestSynchronization(new SynchronizationParameters());
    TestDevice.waitForSync(device, 2);

    enableLastHourStats();

    collectStatistics();
  }

  @Test(expected = Test.None.class)
  public void deviceLoadsStatisticsOnCreation() throws DeviceException, ContextException, DisconnectionException, InterruptedException
  {
    // The current statistics pass through the contextStatistics default setter before recreation;
    // the equality check below depends on what that setter keeps.
    device.executeDefaultSetter("contextStatistics", getCaller(), device.getContextStatistics().toDataTable());
    DataTable hourlyStatistics = device.getContextStatistics().getChannelStatistics(SINE).getRawStats(StatsRate.MINUTELY);

    // greaterThan(1) needs at least two minutely records; collectStatistics supplies sixty samples
    // one minute apart.
    MatcherAssert.assertThat("No statistics collected", hourlyStatistics.getRecordCount(), Matchers.greaterThan(1));

    // Replaces device with a fresh context named "test" like the first, so its statistics can only
    // come from loading.
    device = setUpDriver("com.renretec.linkserver.plugin.device.virtual");
    MatcherAssert.assertThat("Statistics was not loaded", device.getContextStatistics().getChannelStatistics(SINE).getRawStats(StatsRate.MINUTELY), Matchers.equalTo(hourlyStatistics));
  }

  protected DefaultDeviceContext setUpDriver(String id)
  {
    DeviceDriver driver = (DeviceDriver) LinkServer.getPluginDirector().createNewPlugin(id);
    UserContext userContext;
    try
    {
      // The anonymous subclass returns a new User on each getUser call; if construction throws
      // ContextException, the device is built with a null user context.
      userContext = new UserContext("admin")
      {
        @Override
        public User getUser()
        {
          return new User();
        }
      };
    }
    catch (ContextException e)
    {
      userContext = null;
    }
    context = new DefaultDeviceContext(driver, userContext, "test");
    setUpContextManager(context);
    return context;
  }

  private void collectStatistics() throws ContextException
  {
    Date date = new Date();
    // Sixty samples are timestamped now plus 0 through 59 minutes. Each reads the current sine
    // value, so the timestamps are spread out but the readings are taken almost at once.
    for (int i = 0; i < 60; ++i)
    {
      device.getContextStatistics().update(SINE, device.getVariable(SINE, getCaller()), getCaller(), DateUtils.addMinutes(date, i));
    }
  }

  private void enableLastHourStats() throws ContextException
  {
    StatisticsChannelProperties props = new StatisticsChannelProperties();
    // Minutely statistics are kept for MILLIS_PER_DAY, 86,400,000 ms, which covers the hour of
    // samples fed in.
    props.setMinutelyStats(DateUtils.MILLIS_PER_DAY);
    props.setStorage(1);
    // The channel expression references the value field of the sampled table.
    props.setExpression(new Expression(new Reference(null, 1, VALUE)).getText());

    DataTable dtProperties = new DataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
    // One record for the sine channel, with the name in both leading fields and the properties
    // table last.
    dtProperties.addRecord(SINE, SINE, props.toDataTable());

    device.setVariable("statisticsProperties", getCaller(), dtProperties);
  }

}
