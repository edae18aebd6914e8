/*
 * Tests how Statistics folds per-minute samples into minutely, hourly, daily and monthly
 * aggregates. Each test feeds a run of one-minute samples through addMinuteSamples, with values
 * cycling from 0 to 59. It then reads one field from the aggregated row for a period via
 * aggregatedStatsFor. The running timestamp lives in an instance field, so feeding samples twice
 * in one test continues the timeline instead of reusing dates.
 */
package com.renretec.linkserver.spc;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

public class TestStatsAggregation extends BaseTestStats {

    /**
     * Time of the next sample; each sample advances it by one minute.
     */
    private Date lastSampleDate = SOME_MINUTE_IN_FUTURE;

    @Test
    public void lastMinuteAverage() {
        // The last of 71 samples has i = 70, so its value is 70 % 60 = 10, which the minute
        // average must equal.
        addMinuteSamples(71);
        Float average = aggregatedStatsFor(StatsRate.MINUTELY, "average");
        assertThat(average, is(10F));
    }

    @Test
    public void lastHourAverageByMinutes() {
        // 90 samples give one full 0..59 cycle plus half of another, and the expected 29.5 is (0 +
        // 59) / 2, the mean of one full cycle.
        addMinuteSamples(90);
        Float average = aggregatedStatsFor(StatsRate.HOURLY, "average");
        assertThat(average, is(29.5F));
    }

    @Test
    public void lastDayAverageByHours() {
        // 90 minutes fall far short of a day, so no daily average exists yet.
        addMinuteSamples(90);
        Float average = aggregatedStatsFor(StatsRate.DAILY, "average");
        assertThat(average, is(nullValue()));
    }

    @Test
    public void notEnoughHourData() {
        // 53 minutes do not fill an hour, so the hourly row has no average.
        addMinuteSamples(53);
        Float average = aggregatedStatsFor(StatsRate.HOURLY, "average");
        assertThat(average, is(nullValue()));
    }

    @Test
    public void lastMonthAverageByDays() {
        // weekly archive is disabled for this check
        prop.setWeeklyStats(null);
        stats.applyProperties(prop);

        // Feeds a month's worth of minutes less 1440, which is one day short of the full month.
        addMinuteSamples((int) (StatsRate.MONTHLY.getDurationInSeconds() / 60) - 1440);
        Float average = aggregatedStatsFor(StatsRate.MONTHLY, "average");

        // approximate comparison, a little accuracy loss is acceptable
        assertThat(average.doubleValue(), is(closeTo(29.49, 0.01)));
    }

    private Float aggregatedStatsFor(StatsRate rate, String field) {
        // Picks the row whose period equals the rate's time unit and reads the named float, which
        // is null when that period has no value.
        return stats.getAggregatedStats().select("period", rate.getTimeUnit()).getFloat(field);
    }

    private void addMinuteSamples(int samplesCount) {
        Map<String, Number> samples = new HashMap<>();
        for (int i = 0; i < samplesCount; i++) {
            samples.put("key", i % 60);
            stats.update(samples, lastSampleDate);
            lastSampleDate = DateUtils.addMinutes(lastSampleDate, 1);
        }
    }

}
