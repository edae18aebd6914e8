/*
 * Tests which finer rate findBaseRate picks as the source for a coarser rate, using the stats and
 * prop inherited from BaseTestStats. Defaults give no base for MINUTELY, MINUTELY for HOURLY,
 * HOURLY for DAILY and WEEKLY for MONTHLY; other tests shorten retentions so a finer rate must be
 * used.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.context.ContextException;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.rrd4j.ConsolFun;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

public class TestFindBaseRate extends BaseTestStats {

	@Before
	@Override
	public void setUp() {
		super.setUp();
		// One sample stored before each test, so the stats store holds data when findBaseRate is
		// called.
		stats.update(0, SOME_MINUTE_IN_FUTURE);
	}

	@Test
	public void baseForMinuteIsNull() throws IOException {
		StatsRate rate = StatsRate.MINUTELY;
		assertThat(findBaseRate(rate), is(nullValue()));
	}

	@Test
	public void baseFourHourIsMinutes() throws IOException {
		assertThat(findBaseRate(StatsRate.HOURLY), is(StatsRate.MINUTELY));
	}

	@Test
	public void baseForDayIsHours() throws IOException {
		assertThat(findBaseRate(StatsRate.DAILY), is(StatsRate.HOURLY));
	}

	@Test
	public void baseForDayCanBeMinutes() throws IOException, ContextException {
		// Minutes are kept for a day (86400000 ms) but hours for only 23 hours (82800000 ms), so
		// DAILY must fall back to MINUTELY.
		prop.setMinutelyStats(86400000L);
		prop.setHourlyStats(82800000L);
		stats.applyProperties(prop);
		assertThat(findBaseRate(StatsRate.DAILY), is(StatsRate.MINUTELY));
	}

	@Test
	public void baseForMonthCanBeWeeksOrDaysOrHours() throws IOException, ContextException {
		assertThat(findBaseRate(StatsRate.MONTHLY), is(StatsRate.WEEKLY));
		long monthInMillis = StatsRate.MONTHLY.getDurationInSeconds() * 1000L;
		// Days are kept for a month but weeks for a week less, so MONTHLY uses DAILY. The next
		// block does the same with hours and days and expects HOURLY.
		prop.setDailyStats(monthInMillis);
		prop.setWeeklyStats(monthInMillis - 604800000L);
		stats.applyProperties(prop);
		assertThat(findBaseRate(StatsRate.MONTHLY), is(StatsRate.DAILY));
		prop.setHourlyStats(monthInMillis);
		prop.setDailyStats(monthInMillis - 86400000L);
		prop.setWeeklyStats(monthInMillis - 604800000L);
		stats.applyProperties(prop);
		assertThat(findBaseRate(StatsRate.MONTHLY), is(StatsRate.HOURLY));
	}

	private StatsRate findBaseRate(StatsRate rate) throws IOException {
		// The rate's own duration, in seconds, is the span that the base rate must cover.
		return stats.findBaseRate(rate, ConsolFun.AVERAGE, rate.getDurationInSeconds());
	}

}
