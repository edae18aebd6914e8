/*
 * Checks the aggregated output of Statistics for per-minute samples stored under the key "key":
 * the minutely average, the results when minutely stats are switched off, and the text that
 * DataTable.toString produces with and without records. setUp replaces the inherited prop and
 * stats with a channel that enables average, maximum, minimum and total, turns on the minutely,
 * hourly and daily archives, uses mapped storage and sets a 60000 sync period. The helpers write
 * samples one minute apart and move the shared lastSampleDate forward. Timestamps therefore keep
 * rising within a test, however many helper calls it makes.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Ignore;
import org.junit.Test;
import org.rrd4j.DsType;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

public class TestStatsResults extends BaseTestStats {

    /**
     * Timestamp for the next sample; each helper advances it by one minute after every update, so
     * no two updates in a test share a time.
     */
    private Date lastSampleDate = SOME_MINUTE_IN_FUTURE;

    @Override
    public void setUp() {
        // The base setup runs first, and its prop and stats are then overwritten by the ones built
        // below.
        super.setUp();

        prop = new ChannelProperties();
        prop.setAverage(true);
        prop.setMaximum(true);
        prop.setMinimum(true);
        prop.setTotal(true);

        prop.setMinutelyStats(3600000L);
        prop.setHourlyStats(86400000L);
        prop.setDailyStats(2592000000L);
        prop.setStorage(ChannelProperties.MAPPED_STORAGE);

        stats = new Statistics("some.context.variable.id", prop);
        stats.setSyncPeriod(60000L);
    }

    @Test
    public void lastMinute() {
        // Writes the values 0 and 1 at consecutive minutes before the minutely record is read.
        addMinuteSamples(2);
        DataTable dtStats = stats.getAggregatedStats(Collections.singletonList("key"));
        DataRecord rec = recForPeriod(dtStats, StatsRate.MINUTELY);
        assertThat(rec.getDouble("average"), is(1.0));
    }

    @Test
    public void disabledMinutelyStats() throws ContextException {
        // The same prop object is edited and applied again to the existing stats before any sample
        // is written.
        prop.setMinutelyStats(null);
        stats.applyProperties(prop);

        // 1440 samples cycle through 0..59, whose mean is 1770 / 60 = 29.5, the daily average
        // expected below as 59.0 / 2.0.
        addMinuteSamples(1440);
        DataTable dtStats = stats.getAggregatedStats(Collections.singletonList("key"));

        DataRecord rec = recForPeriod(dtStats, StatsRate.HOURLY);
        assertThat(rec.getDouble("average"), is(nullValue()));
        assertThat(rec.getDouble("total"), is(nullValue()));

        rec = recForPeriod(dtStats, StatsRate.DAILY);
        assertThat(rec.getDouble("average"), equalTo(59.0 / 2.0));
        assertThat(rec.getDouble("total"), is(greaterThan(1000.0)));
    }

    @Test
    public void namingExpressionWithNoRecords() throws ContextException {
        // Only the average is left on, so the expected text has a single label followed by the
        // "none" resource string.
        prop.setAverage(true);
        prop.setMaximum(false);
        prop.setMinimum(false);
        prop.setTotal(false);
        stats.applyProperties(prop);

        String toString = Lsres.get().getString("spcAverage") + ": " + Cres.get().getString("none");
        DataTable dtStats = stats.getAggregatedStats();
        assertThat(dtStats.toString(), equalTo(toString));
    }

    @Test
    public void namingExpressionWithOneRecordAtLeast() {
        // 62 samples wrap through i % 60, so the last two values are 0 and 1. All four aggregates
        // are expected to read 1.0, joined by "; " in the order average, maximum, minimum, total.
        addMinuteSamples(62);
        String toString = Lsres.get().getString("spcAverage") + ": " + 1.0 + "; " +
                Lsres.get().getString("spcMaximum") + ": " + 1.0 + "; " +
                Lsres.get().getString("spcMinimum") + ": " + 1.0 + "; " +
                Lsres.get().getString("spcTotal") + ": " + 1.0;
        DataTable dtStats = stats.getAggregatedStats();
        assertThat(dtStats.toString(), equalTo(toString));
    }

    /**
     * JUnit skips this test. It feeds a DERIVE channel, with a 60000 step and out-of-range code 1,
     * from value and timestamp pairs.
     */
    @Ignore("Playground")
    @Test
    public void test() throws ParseException {

        prop.setType(DsType.DERIVE.toString());
        prop.setOutOfRangeValuesHandling(1);
        prop.setXff(0.999f);
        prop.setStep(60*1000L);
        prop.setMinValue(0.0d);
        prop.setMaxValue(Double.POSITIVE_INFINITY);

        prop.setMinutelyStats(31536000000L);
        prop.setHourlyStats(31536000000L);
        stats = new Statistics("some.context.variable.id", prop);
        stats.setSyncPeriod(1200000L);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str =
                "4443048\t2013-11-27 10:03:39" + '\n' +
                        "4443640\t2013-11-27 10:13:39" + '\n' +
                        "4444232\t2013-11-27 10:23:39" + '\n' +
                        "4444824\t2013-11-27 10:33:39" + '\n' +
                        "4445417\t2013-11-27 10:43:39" + '\n' +
                        "4446009\t2013-11-27 10:53:40" + '\n' +
                        "4446601\t2013-11-27 11:03:40" + '\n' +
                        "4447193\t2013-11-27 11:13:40" + '\n' +
                        "4447627\t2013-11-27 11:21:00" + '\n' +
                        "4447785\t2013-11-27 11:23:40" + '\n' +
                        "4447627\t2013-11-27 11:26:35" + '\n' +
                        "4447785\t2013-11-27 11:26:55" + '\n' +
                        "4447785\t2013-11-27 11:33:40" + '\n' +
                        "4447785\t2013-11-27 11:43:40" + '\n' +
                        "4447785\t2013-11-27 11:53:40" + '\n' +
                        "4447785\t2013-11-27 12:03:40" + '\n' +
                        "4447785\t2013-11-27 12:13:40" + '\n' +
                        "4447785\t2013-11-27 12:23:40" + '\n' +
                        "4447785\t2013-11-27 12:33:40" + '\n' +
                        "4447785\t2013-11-27 12:43:40" + '\n' +
                        "4447785\t2013-11-27 12:53:40" + '\n';
        // Tab and newline both act as delimiters, so the tokens alternate value, timestamp, and
        // each loop pass takes two of them; an odd token count would end with a failing nextToken.
        StringTokenizer st = new StringTokenizer(str, "\n\t");
        while (st.hasMoreElements()) {
            stats.update(Integer.parseInt(st.nextToken()), format.parse(st.nextToken()));
        }
        stats.getRawStats("key", StatsRate.HOURLY);
    }

    /**
     * Writes one value under "key" at the current timestamp and then moves the timestamp on by a
     * minute.
     */
    private void addSample(int value) {
        Map<String, Number> samples = new HashMap<String, Number>();
        samples.put("key", value);
        stats.update(samples, lastSampleDate);
        lastSampleDate = DateUtils.addMinutes(lastSampleDate, 1);
    }

    private void addMinuteSamples(int samplesCount) {
        Map<String, Number> samples = new HashMap<String, Number>();
        for (int i = 0; i < samplesCount; i++) {
            // One map is reused and its single entry overwritten on each pass, with the value
            // wrapping through 0..59.
            samples.put("key", i % 60);
            stats.update(samples, lastSampleDate);
            lastSampleDate = DateUtils.addMinutes(lastSampleDate, 1);
        }
    }

    /**
     * Picks the row whose "period" column equals the rate's time unit.
     */
    private DataRecord recForPeriod(DataTable dtStats, StatsRate rate) {
        return dtStats.select("period", rate.getTimeUnit());
    }
}
