/*
 * Checks how Statistics reacts when its properties change after creation through applyProperties.
 * Most tests build a Statistics from prop and fill it with fillStatsTenDaysBy. They then apply a
 * second properties object, rebuilt from prop's record, with periods switched on, off or resized,
 * or with another data source type. Results are read from ratesToArchiveIndexes, from getRawStats
 * record counts, or from the definition of the underlying db. One test instead changes the sync
 * period and reads the datasource heartbeat.
 */
package com.renretec.linkserver.spc;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import com.renretec.aggregate.common.context.ContextException;

import java.io.IOException;

import org.junit.Test;
import org.rrd4j.DsType;

public class TestStatsModifying extends BaseTestStats {

    @Test
    public void turnOnPeriod() throws ContextException {
        prop.setHourlyStats(null);
        // 2592000000 ms keeps 30 days of daily data while hourly stays off.
        prop.setDailyStats(2592000000L);

        Statistics stats = new Statistics("some.context.variable.id", prop);
        fillStatsTenDaysBy(12, stats);

        // A disabled period has no archive indexes, and an enabled one has at least one.
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.HOURLY).size(), is(0));
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.DAILY).size(), is(not(0)));

        // A separate properties object built from prop's record, so the change arrives as a new
        // configuration rather than an edit of prop.
        StatisticsChannelProperties cloneProp = new StatisticsChannelProperties(prop.toDataRecord());
        cloneProp.setHourlyStats(86400000L);

        stats.applyProperties(cloneProp);
        // Turning hourly on adds its archives while the daily ones remain.
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.HOURLY).size(), is(not(0)));
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.DAILY).size(), is(not(0)));
    }

    @Test
    public void turnOffPeriod() throws ContextException {
        prop.setHourlyStats(86400000L);
        prop.setDailyStats(2592000000L);

        Statistics stats = new Statistics("some.context.variable.id", prop);
        // One sample, so the hourly archive exists before it is removed.
        stats.update(1, SOME_MINUTE_IN_FUTURE);
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.HOURLY).size(), is(not(0)));

        StatisticsChannelProperties cloneProp = new StatisticsChannelProperties(prop.toDataRecord());
        cloneProp.setHourlyStats(null);

        stats.applyProperties(cloneProp);
        // A further update after the change, after which the hourly table must be empty.
        stats.update(2, NEXT_MINUTE_IN_FUTURE);
        assertThat(stats.getRawStats(StatsRate.HOURLY).getRecordCount(), is(0));
    }

    @Test
    public void complexModifications() throws ContextException {
        // Minutely is kept for one hour (3600000 ms), daily for 30 days and weekly for 365 days
        // (31536000000 ms), with hourly off.
        prop.setMinutelyStats(3600000L);
        prop.setHourlyStats(null);
        prop.setDailyStats(2592000000L);
        prop.setWeeklyStats(31536000000L);

        Statistics stats = new Statistics("some.context.variable.id", prop);
        stats.setSyncPeriod(3600000L); // one update per hour
        fillStatsTenDaysBy(10, stats);

        // One hour of minutely retention at one row per minute gives 60 rows.
        assertThat(stats.getRawStats(StatsRate.MINUTELY).getRecordCount(), is(60));
        assertThat(stats.getRawStats(StatsRate.HOURLY).getRecordCount(), is(0));
        assertThat(stats.getRawStats(StatsRate.DAILY).getRecordCount(), is(greaterThan(8)));
        assertThat(stats.getRawStats(StatsRate.WEEKLY).getRecordCount(), is(greaterThan(0)));

        StatisticsChannelProperties cloneProp = new StatisticsChannelProperties(prop.toDataRecord());
        // drop minutely
        cloneProp.setMinutelyStats(null);
        // add hourly for a day
        cloneProp.setHourlyStats(1000 * 60 * 60 * 24L);
        // keep daily for 30 days
        cloneProp.setDailyStats(1000 * 60 * 60 * 24 * 30L);
        // extend weekly to two years
        cloneProp.setWeeklyStats(1000L * 60 * 60 * 24 * 365 * 2);

        stats.applyProperties(cloneProp);
        // Dropped minutely data is gone, and the newly added hourly archive starts empty rather
        // than filled from existing data, while daily and weekly keep their rows.
        assertThat(stats.getRawStats(StatsRate.MINUTELY).getRecordCount(), is(0));
        assertThat(stats.getRawStats(StatsRate.HOURLY).getRecordCount(), is(0));
        assertThat(stats.getRawStats(StatsRate.DAILY).getRecordCount(), is(greaterThan(8)));
        assertThat(stats.getRawStats(StatsRate.WEEKLY).getRecordCount(), is(greaterThan(0)));
    }

    @Test
    public void changeSyncPeriodOnNonEmptyDb() throws IOException {
        prop.setHourlyStats(86400000L);
        Statistics stats = new Statistics("some.context.variable.id", prop);
        // Writes a sample first, so the sync period is changed on a database that already holds
        // data.
        stats.update(12);

        long syncPeriod = 3600000L;
        stats.setSyncPeriod(syncPeriod);
        // The sync period of 3600000 ms is 3600 s, and the expected heartbeat is twice that, 7200
        // s.
        assertThat(stats.db.getDatasource(0).getHeartbeat(), is(7200L));
    }

    @Test
    public void changeStatsType() throws ContextException, IOException {
        prop.setHourlyStats(null);
        prop.setDailyStats(2592000000L);

        Statistics stats = new Statistics("some.context.variable.id", prop);
        fillStatsTenDaysBy(12, stats);

        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.HOURLY).size(), is(0));
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.DAILY).size(), is(not(0)));

        StatisticsChannelProperties cloneProp = new StatisticsChannelProperties(prop.toDataRecord());
        // Switches the data source type to COUNTER while also enabling hourly; the first data
        // source definition must then carry the new type.
        cloneProp.setType(DsType.COUNTER.toString());
        cloneProp.setHourlyStats(86400000L);

        stats.applyProperties(cloneProp);
        assertThat(stats.db.getRrdDef().getDsDefs()[0].getDsType(), is(DsType.COUNTER));
    }
}
