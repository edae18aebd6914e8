/*
 * Checks the aggregated view returned by getAggregatedStats: each test feeds one-minute samples
 * for a single key with values cycling 0..59, then selects the row whose period is a rate's time
 * unit and reads its average. A rate whose span the samples do not yet cover is expected to give a
 * null average.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.context.ContextException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class TestStatsAggregation extends BaseTestStats {
    /**
     * Timestamp of the next sample; addMinuteSamples advances it, so repeated calls continue one
     * timeline.
     */
    private Date lastSampleDate = SOME_MINUTE_IN_FUTURE;

    @Test
    public void lastMinuteAverage() {
        // 71 samples end with the value 70 % 60 = 10, which is the expected last-minute average.
        addMinuteSamples(71);

        Double average = aggregatedStatsFor(StatsRate.MINUTELY, "average");
        MatcherAssert.assertThat(average, Matchers.is(10.0));
    }

    @Test
    public void lastHourAverageByMinutes() {
        // Over a full hour the values 0..59 average (0 + 59) / 2 = 29.5.
        addMinuteSamples(90);

        Double average = aggregatedStatsFor(StatsRate.HOURLY, "average");
        MatcherAssert.assertThat(average, Matchers.is(29.5));
    }

    @Test
    public void lastDayAverageByHours() {
        // 90 minutes do not cover a day, so the daily average is null.
        addMinuteSamples(90);

        Double average = aggregatedStatsFor(StatsRate.DAILY, "average");
        MatcherAssert.assertThat(average, Matchers.is(Matchers.nullValue()));
    }

    @Test
    public void notEnoughHourData() {
        // Five minutes do not fill an hour, so the hourly average is null.
        addMinuteSamples(5);

        Double average = aggregatedStatsFor(StatsRate.HOURLY, "average");
        MatcherAssert.assertThat(average, Matchers.is(Matchers.nullValue()));
    }

    @Test
    public void lastMonthAverageByDays() throws ContextException {
        // Weekly stats are switched off and reapplied before the month is filled.
        prop.setWeeklyStats(null);
        stats.applyProperties(this.prop);

        // One month in minutes less 1440 (one day); the 0..59 cycle averages close to 29.49 over
        // that span.
        addMinuteSamples((int) (StatsRate.MONTHLY.getDurationInSeconds() / 60) - 1440);

        Double average = aggregatedStatsFor(StatsRate.MONTHLY, "average");
        MatcherAssert.assertThat(average.doubleValue(), Matchers.is(Matchers.closeTo(29.49, 0.01)));
    }

    private Double aggregatedStatsFor(StatsRate rate, String field) {
        return this.stats.getAggregatedStats().select("period", rate.getTimeUnit()).getDouble(field);
    }

    private void addMinuteSamples(int samplesCount) {
        Map<String, Number> samples = new HashMap<String, Number>();

        for (int i = 0; i < samplesCount; i++) {
            samples.put("key", i % 60);
            stats.update(samples, lastSampleDate);
            lastSampleDate = DateUtils.addMinutes(lastSampleDate, 1);
        }
    }
}
