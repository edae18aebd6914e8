/*
 * Checks hourly statistics for a channel of COUNTER type, first under steady input and then across
 * a 48-hour break in updates. Each test raises the shared counter by 300 every ten minutes of
 * sample time, using generateSamples and direct update calls. Both state fields advance together
 * on every call. The test then reads hourly raw stats and asserts per-row values.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.statistics.BaseTestStats;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.Statistics;
import com.renretec.linkserver.statistics.StatsRate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.rrd4j.DsType;

/*
    - Далее, выполняем update в течение нескольких дней
    - проверяем, что никакого гэпа при офлайне нет
*/

public class LongHeartbeatTests extends BaseTestStats {
  /**
   * This is the sample-time cursor, moved ten minutes after each update. JUnit builds a new
   * instance per test method, so each test starts again here.
   */
  private Date lastSampleDate = BaseTestStats.SOME_MINUTE_IN_FUTURE;
  /**
   * This is the running counter value fed to update. Because the source type is COUNTER, the
   * stored quantity is its rate of increase.
   */
  private int counter = 0;

  @Override
  public void setUp ()
  {
    super.setUp();

    this.prop = new ChannelProperties();

    prop.setType(DsType.COUNTER.toString());

    prop.setAverage(true);
    prop.setMaximum(true);
    prop.setMinimum(true);
    prop.setTotal(true);

    // These periods are in milliseconds: 3600000 is one hour, 31708800000 is 367 days and
    // 2592000000 is 30 days.
    prop.setMinutelyStats(3600000L);
    prop.setHourlyStats(31708800000L);
    prop.setDailyStats(2592000000L);

    prop.setStorage(ChannelProperties.MAPPED_STORAGE);

    this.stats = new Statistics("some.context.variable.id", prop);
    // The period of 7776000000 ms is 90 days, which is well above the 48-hour gap used in
    // testOfflineForFewDays.
    stats.setSyncPeriod(7776000000L);
  }

  @Test
  public void testOk() {

    // Three samples come first, then four more updates follow with the same 300 step and 10-minute
    // spacing.
    generateSamples(3, 300);

    counter += 300;
    stats.update(counter, lastSampleDate);
    lastSampleDate = DateUtils.addMinutes(lastSampleDate, 10);

    counter += 300;
    stats.update(counter, lastSampleDate);
    lastSampleDate = DateUtils.addMinutes(lastSampleDate, 10);

    counter += 300;
    stats.update(counter, lastSampleDate);
    lastSampleDate = DateUtils.addMinutes(lastSampleDate, 10);

    counter += 300;
    stats.update(counter, lastSampleDate);

    DataTable dtStats = stats.getRawStats(StatsRate.HOURLY);

    for (DataRecord rec : dtStats) {
      Log.STATISTICS.error("" + rec.getDate("startDate") + " - " + rec.getDate("endDate") + " : " + rec.getFloat("total").doubleValue());
    }

    for (DataRecord rec : dtStats) {
      // Adding 300 every 600 seconds gives a rate of 300 / 600 = 0.5 per second.
      MatcherAssert.assertThat(rec.getFloat("average").doubleValue(), Matchers.is(0.5));
      MatcherAssert.assertThat(rec.getFloat("total").doubleValue(), Matchers.is(30.0));
    }
  }

  @Test
  public void testOfflineForFewDays () {

    generateSamples(15, 300);

    counter += 300;
    stats.update(counter, lastSampleDate);
    lastSampleDate = DateUtils.addMinutes(lastSampleDate, 10);

    counter += 300;
    stats.update(counter, lastSampleDate);
    lastSampleDate = DateUtils.addMinutes(lastSampleDate, 10);

    counter += 300;
    stats.update(counter, (lastSampleDate));
    lastSampleDate = DateUtils.addMinutes(lastSampleDate, 10);

    counter += 300;
    stats.update(counter, lastSampleDate);

    DataTable dtStats = stats.getRawStats(StatsRate.HOURLY);

    for (DataRecord rec : dtStats) {
      Log.STATISTICS
              .error("" + rec.getDate("startDate") + " - " + rec.getDate("endDate") + " : " + " (AVG) " + rec.getFloat("average").doubleValue() + " ~ (TTL) " + rec.getFloat("total").doubleValue());
    }

    for (DataRecord rec : dtStats) {
      MatcherAssert.assertThat("Incorrect stats for " + rec.getDate("startDate") + " - " + rec.getDate("endDate"),
              rec.getFloat("total").doubleValue(), Matchers.is(30.0));
    }

    Log.STATISTICS.error("\n\n Here comes the gap...\n");

    // The 48 hours come to 172800 seconds. Adding half of that, 86400, keeps the rate at 0.5 per
    // second across the gap, so hourly rows spanning the gap should also total 30.
    final int gapSeconds = 48 * 60 * 60;
    lastSampleDate = DateUtils.addSeconds(lastSampleDate, gapSeconds);
    counter += gapSeconds / 2;
    stats.update(counter, lastSampleDate);

    dtStats = stats.getRawStats(StatsRate.HOURLY);

    for (DataRecord rec : dtStats) {
      Log.STATISTICS
              .error("" + rec.getDate("startDate") + " - " + rec.getDate("endDate") + " : " + " (AVG) " + rec.getFloat("average").doubleValue() + " ~ (TTL) " + rec.getFloat("total").doubleValue());
    }

    for (DataRecord rec : dtStats) {
      MatcherAssert.assertThat("Incorrect stats for (" + rec.getId() + ") " + rec.getDate("startDate") + " - " + rec.getDate("endDate"),
              rec.getFloat("total").doubleValue(), Matchers.is(30.0));
    }
  }

  /**
   * Each iteration adds step to counter and sends it under the single key "key" with the current
   * date. It then moves the date forward ten minutes.
   */
  protected void generateSamples(int samplesCount, int step) {
    Map<String, Number> samples = new HashMap<String, Number>();
    for (int i = 0; i < samplesCount; i++) {
      counter = counter + step;
      samples.put("key", counter);
      stats.update(samples, lastSampleDate);
      lastSampleDate = DateUtils.addMinutes(lastSampleDate, 10);
    }
  }

  /**
   * This returns the record whose "period" column equals the rate's time unit.
   */
  private DataRecord recForPeriod(DataTable dtStats, StatsRate rate)
  {
    return dtStats.select("period", rate.getTimeUnit());
  }

}
