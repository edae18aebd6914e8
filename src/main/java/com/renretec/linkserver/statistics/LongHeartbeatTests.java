/*
 * Tests how Statistics builds hourly records for a COUNTER channel when samples arrive every ten
 * minutes, and whether a two-day silence is bridged. setUp enables average, minimum, maximum and
 * total, and sets a three-month sync period. Each test first calls generateSamples, then sends
 * more values through the single-value update overload, reads the hourly raw table and checks
 * every record. The counter and lastSampleDate fields are shared state that each update moves
 * forward, so the order of calls sets both the values and the timestamps.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.rrd4j.DsType;

public class LongHeartbeatTests extends BaseTestStats {

  /**
   * Timestamp for the next update; it starts at SOME_MINUTE_IN_FUTURE from the base class and
   * moves ten minutes forward after each sample.
   */
  private Date lastSampleDate = SOME_MINUTE_IN_FUTURE;
  /**
   * Running total fed to the COUNTER data source, which takes a per-second rate from the
   * difference between consecutive values.
   */
  private int counter = 0;


  @Override
  public void setUp() {
    super.setUp();

    prop = new ChannelProperties();
    prop.setType(DsType.COUNTER.toString());
    prop.setAverage(true);
    prop.setMaximum(true);
    prop.setMinimum(true);
    prop.setTotal(true);
    prop.setMinutelyStats(3600000L); // 1 hour
    // 31708800000 ms is 367 days of hourly records.
    prop.setHourlyStats(31708800000L);
    prop.setDailyStats(2592000000L); //30 days
    prop.setStorage(ChannelProperties.MAPPED_STORAGE);

    stats = new Statistics("some.context.variable.id", prop);
    stats.setSyncPeriod(7776000000L); // 3 month
  }

  @Test
  public void testOk() {
    // Each step adds 300 over 600 seconds, a rate of 0.5 per second, which is the average asserted
    // below.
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
      MatcherAssert.assertThat(Double.valueOf(rec.getFloat("average").doubleValue()), Matchers.is(0.5));
      MatcherAssert.assertThat(Double.valueOf(rec.getFloat("total").doubleValue()), Matchers.is(30d));
    }
  }

  @Test
  public void testOfflineForFewDays() {
    generateSamples(15, 300);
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
      Log.STATISTICS.error("" + rec.getDate("startDate") + " - " + rec.getDate("endDate") + " :  (AVG) " + rec.getFloat("average").doubleValue() + " ~ (TTL) " + rec.getFloat("total").doubleValue());
    }

    for (DataRecord rec : dtStats) {
      MatcherAssert.assertThat("Incorrect stats for " + rec.getDate("startDate") + " - " + rec.getDate("endDate"), Double.valueOf(rec.getFloat("total").doubleValue()), Matchers.is(30d));
    }

    Log.STATISTICS.error("\n\n Here comes the gap...\n");
    // 172800 seconds is two days with no samples.
    int gapSeconds = 172800;
    lastSampleDate = DateUtils.addSeconds(lastSampleDate, gapSeconds);
    // Adding half the gap keeps the rate at 0.5 per second across it, so the check below expects a
    // total of 30 for every hourly record, including those inside the gap.
    counter += gapSeconds / 2;
    stats.update(counter, lastSampleDate);

    dtStats = stats.getRawStats(StatsRate.HOURLY);

    for (DataRecord rec : dtStats) {
      Log.STATISTICS.error("" + rec.getDate("startDate") + " - " + rec.getDate("endDate") + " :  (AVG) " + rec.getFloat("average").doubleValue() + " ~ (TTL) " + rec.getFloat("total").doubleValue());
    }

    for (DataRecord rec : dtStats) {
      MatcherAssert.assertThat("Incorrect stats for (" + rec.getId() +") " + rec.getDate("startDate") + " - " + rec.getDate("endDate"), Double.valueOf(rec.getFloat("total").doubleValue()), Matchers.is(30d));
    }
  }

  /**
   * One map is reused under the key "key" and its value is overwritten each round. The counter
   * rises before each update and the date moves after it, so the manual updates that follow
   * continue the same 300-step, ten-minute series.
   */
  protected void generateSamples(int samplesCount, int step) {
    Map<String, Number> samples = new HashMap<>();

    for (int i = 0; i < samplesCount; i++) {
      counter += step;
      samples.put("key", counter);
      stats.update(samples, lastSampleDate);
      lastSampleDate = DateUtils.addMinutes(lastSampleDate, 10);
    }
  }

  /**
   * Returns the record whose "period" column equals the rate's time unit.
   */
  private DataRecord recForPeriod(DataTable dtStats, StatsRate rate) {
    return dtStats.select("period", rate.getTimeUnit());
  }
}
