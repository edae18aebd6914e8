/*
 * Checks how a Statistics instance reacts when its ChannelProperties change after it was built:
 * turning rate archives on and off, changing several rates at once, changing the sync period on a
 * database that already holds data, and changing the data source type. Each test sets up the
 * shared prop inherited from the base test and constructs Statistics from it. Some tests then feed
 * in samples. Each test then passes an edited copy to applyProperties and checks the archive index
 * map, the raw record counts or the round-robin database definition. The data is always written
 * before the change, so every check covers modifying stats that already hold data.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.context.ContextException;

import java.io.IOException;

import org.junit.Test;
import org.rrd4j.DsType;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

public class TestStatsModifying extends BaseTestStats {

    @Test
    public void turnOnPeriod() throws ContextException {
        // A null hourly setting leaves HOURLY with an empty archive index list, as the first
        // assertion expects, while DAILY gets indexes.
        prop.setHourlyStats(null);
        prop.setDailyStats(2592000000L);

        Statistics stats = new Statistics("some.context.variable.id", prop);
        fillStatsTenDaysBy(12, stats);
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.HOURLY).size(), is(0));
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.DAILY).size(), is(not(0)));

        // The copy is rebuilt from prop's data record, so editing it leaves prop unchanged and
        // only applyProperties carries the difference into stats.
        ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
        cloneProp.setHourlyStats(86400000L);
        stats.applyProperties(cloneProp);
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.HOURLY).size(), is(not(0)));
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.DAILY).size(), is(not(0)));
    }

    @Test
    public void turnOffPeriod() throws ContextException {
        prop.setHourlyStats(86400000L);
        prop.setDailyStats(2592000000L);

        Statistics stats = new Statistics("some.context.variable.id", prop);
        // A single sample is written first, so HOURLY is non-empty before it is switched off.
        stats.update(1, SOME_MINUTE_IN_FUTURE);
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.HOURLY).size(), is(not(0)));

        ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
        cloneProp.setHourlyStats(null);
        stats.applyProperties(cloneProp);
        // Another update after the switch-off; the hourly raw stats must then report zero records.
        stats.update(2, NEXT_MINUTE_IN_FUTURE);
        assertThat(stats.getRawStats(StatsRate.HOURLY).getRecordCount(), is(0));
    }

    @Test
    public void complexModifications() throws ContextException {
        prop.setMinutelyStats(3600000L);
        prop.setHourlyStats(null);
        prop.setDailyStats(2592000000L);
        prop.setWeeklyStats(31536000000L);
        Statistics stats = new Statistics("some.context.variable.id", prop);
        // The sync period is set before filling, so all ten days of samples are written under it.
        stats.setSyncPeriod(3600000L);
        fillStatsTenDaysBy(10, stats);
        assertThat(stats.getRawStats(StatsRate.MINUTELY).getRecordCount(), is(60));
        assertThat(stats.getRawStats(StatsRate.HOURLY).getRecordCount(), is(0));
        assertThat(stats.getRawStats(StatsRate.DAILY).getRecordCount(), is(greaterThan(8)));
        assertThat(stats.getRawStats(StatsRate.WEEKLY).getRecordCount(), is(greaterThan(0)));

        ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
        // All four rates change in one call: minutely off, hourly on, daily kept and weekly given
        // a new setting.
        cloneProp.setMinutelyStats(null);
        cloneProp.setHourlyStats(86400000L);
        cloneProp.setDailyStats(2592000000L);
        cloneProp.setWeeklyStats(63072000000L);
        stats.applyProperties(cloneProp);
        // No update follows the change, so the newly enabled hourly archive is still empty, while
        // daily and weekly keep their earlier records.
        assertThat(stats.getRawStats(StatsRate.MINUTELY).getRecordCount(), is(0));
        assertThat(stats.getRawStats(StatsRate.HOURLY).getRecordCount(), is(0));
        assertThat(stats.getRawStats(StatsRate.DAILY).getRecordCount(), is(greaterThan(8)));
        assertThat(stats.getRawStats(StatsRate.WEEKLY).getRecordCount(), is(greaterThan(0)));
    }

    @Test
    public void changeSyncPeriodOnNonEmptyDb() throws IOException {
        prop.setHourlyStats(86400000L);
        Statistics stats = new Statistics("some.context.variable.id", prop);
        // A sample is stored before the sync period changes, which is the non-empty case this test
        // covers.
        stats.update(12);
        long syncPeriod = 3600000L;
        stats.setSyncPeriod(syncPeriod);
        // The heartbeat is expected to be twice the sync period in seconds, e.g. 3600000 / 1000 *
        // 2 = 7200.
        assertThat(stats.db.getDatasource(0).getHeartbeat(), is(syncPeriod / 1000 * 2));
    }

    @Test
    public void changeStatsType() throws ContextException, IOException {
        prop.setHourlyStats(null);
        prop.setDailyStats(2592000000L);

        Statistics stats = new Statistics("some.context.variable.id", prop);
        fillStatsTenDaysBy(12, stats);
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.HOURLY).size(), is(0));
        assertThat(stats.ratesToArchiveIndexes.get(StatsRate.DAILY).size(), is(not(0)));

        ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
        // The type change and the hourly enablement arrive in the same applyProperties call, and
        // the first data source definition must then report COUNTER.
        cloneProp.setType(DsType.COUNTER.toString());
        cloneProp.setHourlyStats(86400000L);
        stats.applyProperties(cloneProp);
        assertThat(stats.db.getRrdDef().getDsDefs()[0].getDsType(), is(DsType.COUNTER));
    }
}
