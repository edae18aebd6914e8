/*
 * Tests for Statistics, a round-robin store built on RRD4J: most tests feed samples through
 * update, either single numbers or key-to-number maps with timestamps, then read them back through
 * getRawStats, getLastValue or sampleIsMultiRecord and check record counts, step sizes, keys and
 * consolidated values. The tests share the stats and prop fields inherited from BaseTestStats.
 * Several change prop and call applyProperties before updating, so the archive layout matches the
 * case being checked.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Util;

public class TestStatistics extends BaseTestStats {
    @Test
    public void convertingProperties() throws ContextException {
        // One hour in milliseconds: 60 * 1000 * 60 = 3,600,000.
        long hourInMs = 60 * 1000 * 60;
        prop.setMinutelyStats(hourInMs);
        RrdDef rrdDef = stats.createRrdDefWithArchives(prop, 123412341234L);
        // The test takes the last archive definition as the minutely one and expects one step per
        // row and 60 rows, that is one hour at one-minute resolution (3,600,000 / 60,000 = 60).
        ArcDef arcDefForMinutelyStats = rrdDef.getArcDefs()[rrdDef.getArcDefs().length - 1];
        MatcherAssert
                .assertThat(arcDefForMinutelyStats.getSteps(), Matchers.is(1));
        MatcherAssert
                .assertThat(arcDefForMinutelyStats.getRows(), Matchers.is(60));
    }

    @Test
    public void minutely() {
        fillStatsTenDaysBy(12, stats);
        DataTable hour = stats.getRawStats(StatsRate.MINUTELY);
        // The expected row count is the configured minutely span divided by one minute in ms; for
        // a span of 3,600,000 that is 60 rows.
        MatcherAssert.assertThat(hour.getRecordCount(), Matchers.equalTo((int) (prop
                .getMinutelyStats() / 60000L)));
        // Util.getTimestamp turns a Date into RRD4J seconds, so the gap between two adjacent rows
        // is the archive step, expected to be 60 s.
        long t1 = Util.getTimestamp(hour.getRecord(0).getDate("endDate"));
        long t2 = Util.getTimestamp(hour.getRecord(1).getDate("endDate"));
        long stepInSeconds = t2 - t1;
        MatcherAssert.assertThat(stepInSeconds, Matchers.equalTo(60L));

    }

    @Test
    public void hourly() {
        fillStatsTenDaysBy(12, stats);
        DataTable day = stats.getRawStats(StatsRate.HOURLY);
        // The expected hourly row count is the hourly span divided by 3,600,000 ms per hour.
        MatcherAssert.assertThat(day.getRecordCount(), Matchers.equalTo((int) (prop.getHourlyStats() / 3600000L)));
    }

    @Test
    public void completeStats() {
        fillStatsTenDaysBy(12, stats);
        DataTable complete = stats.getRawStats();
        // The first record of the combined table must be the minutely period, labelled with the
        // description of the MINUTELY field in ChannelProperties.FORMAT.
        FieldFormat ff = ChannelProperties.FORMAT.getField(StatsRate.MINUTELY.getField());
        MatcherAssert.assertThat(complete.getRecord(0).getString("period"), Matchers
                .equalTo(ff.getDescription()));
    }

    @Test
    public void heartbeatFix() {
        // With a one-hour sync period and the fill argument 10 instead of 12, the hourly table
        // must still show a full day of 24 rows.
        stats.setSyncPeriod(3600000L);

        fillStatsTenDaysBy(10, stats);
        DataTable day = stats.getRawStats(StatsRate.HOURLY);

        MatcherAssert.assertThat(day.getRecordCount(), Matchers.equalTo(24));
    }

    @Test
    public void multiRecordUpdate() {
        Map<String, Number> values = new HashMap<String, Number>();
        values.put("key1", 10);
        values.put("2", 20);
        values.put("key3", 30);

        // Two updates one minute apart with three keys; after them the store must report
        // multi-record samples and have a series for key3.
        stats.update(values, SOME_MINUTE_IN_FUTURE);
        stats.update(values, NEXT_MINUTE_IN_FUTURE);
        MatcherAssert.assertThat(stats.sampleIsMultiRecord(), Matchers.is(true));

        MatcherAssert.assertThat(stats.getRawStats("key3", StatsRate.HOURLY), Matchers.is(Matchers.notNullValue()));
    }

    @Test
    public void multiRecordWithLongKeyUpdate() throws ContextException {
        Map<String, Number> values = new HashMap<String, Number>();
        // This key is longer than an RRD4J data source name may be, yet it must come back
        // unchanged in the key column.
        String longKey = "Some long key that does not fits RRD4J dataset name length";
        values.put(longKey, 10);
        values.put("otherKeyForMultipleRecord", 20);

        stats.update(values, SOME_MINUTE_IN_FUTURE);
        stats.update(values, NEXT_MINUTE_IN_FUTURE);
        // The properties are copied through a DataRecord, the minutely span is set to two hours
        // and they are reapplied, so the long-key lookup is checked after a property change.
        ChannelProperties properties = new ChannelProperties(stats.getProperties().toDataRecord());
        properties.setMinutelyStats(7200000L);
        stats.applyProperties(properties);

        DataTable rawStats = stats.getRawStats(longKey, StatsRate.MINUTELY);

        // The key column must hold the full original key, not a shortened data source name.
        String actualKey = rawStats.rec().getString("key");

        MatcherAssert.assertThat(actualKey, Matchers.is(Matchers.equalTo(longKey)));
    }

    /**
     * Test.None as the expected exception means the test passes only if nothing is thrown.
     */
    @Test(expected = Test.None.class)
    public void noArchivesDefined() throws Exception {
        ChannelProperties prop = new ChannelProperties();

        Statistics stats = new Statistics("some.context.variable.id", prop);

        stats.update(10);
    }

    @Test(expected = Test.None.class)
    public void updateLoadedStatistics() throws ContextException {
        stats.update(3846);

        // A second Statistics built from the same id and properties must accept another update
        // after the first one has written.
        stats = new Statistics(stats.getId(), stats.getProperties());
        stats.update(3846);
    }

    @Test
    public void newSampleKeysOnUpdate() {
        HashMap<String, Number> samples = new HashMap<String, Number>();
        samples.put("1", 1);

        // The returned flag is true when the update changed the store; the first key yields one
        // minutely record.
        boolean dbChanged = this.stats.update(samples, SOME_MINUTE_IN_FUTURE);

        MatcherAssert.assertThat(dbChanged, Matchers.is(true));
        MatcherAssert.assertThat(this.stats.getRawStats(StatsRate.MINUTELY).getRecordCount(), Matchers.is(1));

        samples.put("1", 11);
        samples.put("2", 22);
        dbChanged = this.stats.update(samples, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 1));

        MatcherAssert.assertThat(dbChanged, Matchers.is(true));
        // Adding key "2" is reported as a change, and the minutely table then shows 3 records.
        MatcherAssert.assertThat(this.stats.getRawStats(StatsRate.MINUTELY).getRecordCount(), Matchers.is(3));

        // The same keys again, one minute later, are reported as no change.
        dbChanged = this.stats.update(samples, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 2));
        MatcherAssert.assertThat(dbChanged, Matchers.is(false));


        // A new key longer than twenty characters is reported as a change.
        samples.put("some key that is more than twenty characters length", 22);
        dbChanged = this.stats.update(samples, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 3));
        MatcherAssert.assertThat(dbChanged, Matchers.is(true));

        // Dropping a known key from the sample map is reported as no change.
        samples.remove("1");
        dbChanged = this.stats.update(samples, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 4));
        MatcherAssert.assertThat(dbChanged, Matchers.is(false));
    }

    @Test
    public void counterOverflow() throws ContextException {
        prop.setType(DsType.COUNTER.toString());
        this.stats.applyProperties(prop);

        // 4,000,000,000 fits an unsigned 32-bit counter (max 4,294,967,295) but not a signed int.
        Long maxInt = 4000000000L;
        // The counter grows by 1,000,000,000 each minute; the last update wraps, and 5,000,000,000
        // − 2^32 = 705,032,704, so a COUNTER source that handles the wrap sees the same increment
        // every minute.
        this.stats.update(0L, SOME_MINUTE_IN_FUTURE);
        this.stats.update(1000000000L, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 1));
        this.stats.update(2000000000L, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 2));
        this.stats.update(3000000000L, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 3));
        this.stats.update(maxInt, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 4));
        // 5000000000 wrapped around a 32-bit counter
        this.stats.update(705032704L, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 5));

        DataTable rawStats = this.stats.getRawStats(StatsRate.MINUTELY);
        Double average = rawStats.rec().getDouble("average");

        // Every row's average must equal the first row's, which shows the wrap produced no spike.
        for (DataRecord recRawStat : rawStats) {
            MatcherAssert.assertThat("Counter increments are not equal", recRawStat.getDouble("average"), Matchers.is(average));
        }
    }

    @Test
    public void lastValueIsNanOnEmptyDb() {
        // With no updates, getLastValue returns NaN rather than throwing.
        MatcherAssert.assertThat(this.stats.getLastValue("key", StatsRate.MINUTELY, ConsolFun.MIN), Matchers.is(Double.NaN));
    }

    @Test
    public void lastValueForOneMinute() {
        // Seven samples 10 s apart cover one minute; the asserted MIN of the last minutely row is
        // 4.5.
        this.stats.update(1, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 0));
        this.stats.update(2, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 10));
        this.stats.update(3, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 20));
        this.stats.update(4, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 30));
        this.stats.update(5, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 40));
        this.stats.update(6, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 50));
        this.stats.update(7, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 60));
        MatcherAssert.assertThat(this.stats.getLastValue("key", StatsRate.MINUTELY, ConsolFun.MIN), Matchers.is(4.5));
    }

    @Test
    public void lastValueForOneHour() {
        // Sixty samples one minute apart with values 1..60, so the last minutely row holds 60 and
        // the last hourly row spans them: MIN 1, MAX 60, AVERAGE above 29.
        for (int i = 1; i <= 60; i++) {
            this.stats.update(i, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, i));
        }
        MatcherAssert.assertThat(this.stats.getLastValue("key", StatsRate.MINUTELY, ConsolFun.MIN), Matchers.is(60.0));
        MatcherAssert.assertThat(this.stats.getLastValue("key", StatsRate.HOURLY, ConsolFun.MIN), Matchers.is(1.0));
        MatcherAssert.assertThat(this.stats.getLastValue("key", StatsRate.HOURLY, ConsolFun.MAX), Matchers.is(60.0));
        MatcherAssert.assertThat(this.stats.getLastValue("key", StatsRate.HOURLY, ConsolFun.AVERAGE), Matchers.is(Matchers.greaterThan(29.0)));

        // One more minute moves the minutely value to 61, while the last hourly MAX is expected to
        // stay 60.
        this.stats.update(61, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 61));
        MatcherAssert.assertThat(this.stats.getLastValue("key", StatsRate.MINUTELY, ConsolFun.MIN), Matchers.is(61.0));
        MatcherAssert.assertThat("Last hour value is changed", this.stats.getLastValue("key", StatsRate.HOURLY, ConsolFun.MAX), Matchers.is(60.0));
    }

    @Test
    public void stubForExperiments() {
        Date date = SOME_MINUTE_IN_FUTURE;
        // With an offset of 0 years end equals the start date, so the loop adds no samples; a
        // larger offset fills the store with one sample per minute.
        Date end = DateUtils.addYears(SOME_MINUTE_IN_FUTURE, 0);
        int i = 0;
        while (date.before(end)) {
            date = DateUtils.addMinutes(date, 1);
            this.stats.update(i++, date);
        }
        DataTable rawStats = stats.getRawStats();
        MatcherAssert.assertThat(rawStats, Matchers.is(Matchers.notNullValue()));
    }
}
