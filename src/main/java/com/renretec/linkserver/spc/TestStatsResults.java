/*
 * Checks the aggregated results table that Statistics builds from one-minute samples. It covers
 * per-period average, maximum, minimum and total values, null fields where a period has no data,
 * and the table's string form. setUp replaces the base configuration with one that enables all
 * four aggregates and the minutely, hourly and daily archives. addMinuteSamples feeds values
 * cycling from 0 to 59, one per minute, from a timestamp kept in a field, and recForPeriod picks
 * rows by period time unit.
 */
package com.renretec.linkserver.spc;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

public class TestStatsResults extends BaseTestStats {

    /**
     * Time of the next sample; it advances one minute per sample.
     */
    private Date lastSampleDate = SOME_MINUTE_IN_FUTURE;

    @Override
    public void setUp() {
        super.setUp();
        prop = new StatisticsChannelProperties();
        prop.setAverage(true);
        prop.setMaximum(true);
        prop.setMinimum(true);
        prop.setTotal(true);
        // Retention in milliseconds: minutely for one hour, hourly for one day, daily for 30 days.
        prop.setMinutelyStats(3600000L);
        prop.setHourlyStats(86400000L);
        prop.setDailyStats(2592000000L);
        prop.setStorage(StatisticsChannelProperties.MAPPED_STORAGE);

        // Rebuilt here so the new properties take effect, replacing the instance set up by the
        // base class.
        stats = new Statistics("some.context.variable.id", prop);
        stats.setSyncPeriod(1000L * 60); // one minute
    }

    @Test
    public void lastMinute() {
        // Feeds the values 0 and 1; the minute average must read 1, the value of the latest
        // sample.
        addMinuteSamples(2);
        DataTable dtStats = stats.getAggregatedStats(Arrays.asList("key"));
        DataRecord rec = recForPeriod(dtStats, StatsRate.MINUTELY);
        assertThat(rec.getFloat("average").doubleValue(), is(1d));
    }

    @Test
    public void disabledMinutelyStats() {
        prop.setMinutelyStats(null);
        stats.applyProperties(prop);

        // 24 * 60 = 1440 samples make one full day of minutes.
        addMinuteSamples(24 * 60);
        DataTable dtStats = stats.getAggregatedStats(Arrays.asList("key"));

        // 1. No hourly results without minutely stats
        DataRecord rec = recForPeriod(dtStats, StatsRate.HOURLY);
        assertThat(rec.getFloat("average"), is(nullValue()));
        assertThat(rec.getFloat("total"), is(nullValue()));

        // 2. 1440 samples give one day of data
        rec = recForPeriod(dtStats, StatsRate.DAILY);
        // 29.5 is the mean of 0..59, and that cycle repeats 24 times over the day.
        assertThat(rec.getFloat("average"), is(29.5f));
        assertThat(rec.getFloat("total").doubleValue(), is(146556000d));
    }

    @Test
    public void namingExpressionWithNoRecords() {
        prop.setAverage(true);
        prop.setMaximum(false);
        prop.setMinimum(false);
        prop.setTotal(false);
        stats.applyProperties(prop);

        // With no records, each enabled aggregate shows the "none" string after its label, and
        // only average is enabled here.
        String toString = Lsres.get().getString("spcAverage") + ": " + Cres.get().getString("none");

        DataTable dtStats = stats.getAggregatedStats();
        // there is no records, return expression with 'none' instead of aggregated values
        assertThat(dtStats.toString(), equalTo(toString));
    }

    @Test
    public void namingExpressionWithOneRecordAtLeast() {
        // The 62nd sample is 61 % 60 = 1, and all four aggregates read 1.0, joined by "; ".
        addMinuteSamples(62);

        String toString =
            Lsres.get().getString("spcAverage") + ": 1.0; " +
            Lsres.get().getString("spcMaximum") + ": 1.0; " +
            Lsres.get().getString("spcMinimum") + ": 1.0; " +
            Lsres.get().getString("spcTotal") + ": 1.0";

        DataTable dtStats = stats.getAggregatedStats();
        assertThat(dtStats.toString(), equalTo(toString));
    }

    private void addMinuteSamples(int samplesCount) {
        Map<String, Number> samples = new HashMap<String, Number>();
        for (int i = 0; i < samplesCount; i++) {
            samples.put("key", i % 60);
            stats.update(samples, lastSampleDate);
            lastSampleDate = DateUtils.addMinutes(lastSampleDate, 1);
        }
    }

    /**
     * Selects the row whose "period" equals the rate's time unit.
     */
    private DataRecord recForPeriod(DataTable dtStats, StatsRate rate) {
        return dtStats.select("period", rate.getTimeUnit());
    }

}
