/*
 * Checks that Statistics state survives conversion to DataTable form and back. Properties are
 * taken from the "properties" table of stats.toDataTable() and rebuilt. The map from rate to
 * archive index goes through StatisticsHelper in both directions. Whole Statistics objects are
 * rebuilt from their own record and compared: with stored values, with no values, and with long
 * record keys.
 */
package com.renretec.linkserver.spc;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.rrd4j.ConsolFun;

public class TestStatsConverting extends BaseTestStats {

    @Test
    public void convertingProperties() {
        StatisticsChannelProperties expected = stats.getProperties();

        // set float values to test conversion
        expected.setMinValue(0.1f);
        expected.setMinValue(10f);

        // Takes the first record of the whole-stats table, then its nested "properties" table, and
        // rebuilds properties from that table's record for an equals comparison.
        DataTable dtProps = stats.toDataTable().rec().getDataTable("properties");
        StatisticsChannelProperties actual = new StatisticsChannelProperties(dtProps.rec());
        assertThat(expected, equalTo(actual));
    }

    @Test
    public void convertingPeriodIndexesMap() {
        // One YEARLY entry that maps AVERAGE to archive index 0 and MAX to index 1.
        Map<StatsRate, Map<ConsolFun, Integer>> map = new HashMap<StatsRate, Map<ConsolFun, Integer>>();
        HashMap<ConsolFun, Integer> consolFunIntegerHashMap = new HashMap<ConsolFun, Integer>();
        consolFunIntegerHashMap.put(ConsolFun.AVERAGE, 0);
        consolFunIntegerHashMap.put(ConsolFun.MAX, 1);

        map.put(StatsRate.YEARLY, consolFunIntegerHashMap);

        DataTable table = StatisticsHelper.rateIndexesToDataTable(map);

        // Each consolidation function name selects its own row through the "consolFunToIndex"
        // field, and that row's string form lists the rate, the function and the index.
        assertThat(
                table.select("consolFunToIndex", ConsolFun.AVERAGE.name()).toString(),
                is(
                        "statsRate=YEARLY, consolFun=AVERAGE, index=0"
                )
        );
        assertThat(
                table.select("consolFunToIndex", ConsolFun.MAX.name()).toString(),
                is(
                        "statsRate=YEARLY, consolFun=MAX, index=1"
                )
        );

        // Converting back must give the same inner map for YEARLY.
        HashMap<StatsRate, Map<ConsolFun, Integer>> restoredPeriodIndexes = StatisticsHelper.dataTableToRateIndexes(table);
        assertThat(
                restoredPeriodIndexes.get(StatsRate.YEARLY),
                equalTo(map.get(StatsRate.YEARLY))
        );
    }

    @Test
    public void restoringStatsWithValues() {
        stats.setSyncPeriod(1000 * 60); // one minute
        TestStatistics.fillStatsTenDaysBy(12, stats);
        // Captured before serialization, so the restored copy is compared against the state as it
        // was before the round trip.
        DataTable hourStatistics = stats.getRawStats(StatsRate.HOURLY);

        Statistics restored = new Statistics(stats.toDataTable().rec());
        // Both the archive index map and the hourly raw table must come back equal.
        assertThat(restored.ratesToArchiveIndexes, equalTo(stats.ratesToArchiveIndexes));
        assertThat(restored.getRawStats(StatsRate.HOURLY), equalTo(hourStatistics));
    }

    @Test
    public void restoringStatsWithNoValues() {
        // Closed with nothing stored; the test passes as long as the restored copy accepts an
        // update without throwing.
        stats.close();

        Statistics restored = new Statistics(stats.toDataTable().rec());
        restored.update(2, SOME_MINUTE_IN_FUTURE);
    }

    @Test
    public void restoringWithLongRecordKeys() {
        // This key has 46 characters, past the 20 that the test name refers to, while the other
        // key has 18.
        String moreThan20CharsString = "some key that is longer that twenty characters";
        prop.setMinutelyStats(1000L * 60 * 60); // one hour
        stats.applyProperties(prop);

        Map<String, Number> samples = new HashMap<String, Number>();
        samples.put("less than 20 chars", 1);
        samples.put(moreThan20CharsString, 1);
        // Two samples one minute apart, each carrying both keys.
        stats.update(samples, SOME_MINUTE_IN_FUTURE);
        stats.update(samples, NEXT_MINUTE_IN_FUTURE);

        DataTable dtStats = stats.getRawStats(StatsRate.MINUTELY);
        assertThat(dtStats.select("key", moreThan20CharsString), is(notNullValue()));

        // Replaces stats with a copy rebuilt from its serialized record; the long key must still
        // be selectable there.
        stats = new Statistics(stats.toDataTable().rec());
        dtStats = stats.getRawStats(StatsRate.MINUTELY);
        assertThat(dtStats.select("key", moreThan20CharsString), is(notNullValue()));
    }
}
