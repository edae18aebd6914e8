/*
 * Tests that Statistics converts to and from DataTable form: properties written by toDataTable
 * read back equal, the map from rate and consolidation function to archive index survives
 * StatisticsHelper's round trip, and a Statistics rebuilt from toDataTable().rec() keeps its
 * archive indexes, its hourly rows and its long record keys, and accepts an update after the
 * source was closed.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.HashMap;
import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.rrd4j.ConsolFun;

public class TestStatsConverting extends BaseTestStats {
    @Test
    public void convertingProperties() throws ContextException {
        // Copies the current properties and sets minValue twice, so the later value 10.0 is the
        // one applied and compared.
        ChannelProperties expected = new ChannelProperties(stats.getProperties().toDataRecord());
        expected.setMinValue(0.1);
        expected.setMinValue(10.0);
        stats.applyProperties(expected);
        
        // The properties sub-table of the serialized record must rebuild ChannelProperties equal
        // to those applied.
        DataTable dtProps = stats.toDataTable().rec().getDataTable("properties");
        ChannelProperties actual = new ChannelProperties(dtProps.rec());

        MatcherAssert.assertThat(expected, Matchers.equalTo(actual));
    }

    @Test
    public void convertingPeriodIndexesMap() {
        Map<StatsRate, Map<ConsolFun, Integer>> map = new HashMap<StatsRate, Map<ConsolFun, Integer>>();
        HashMap<ConsolFun, Integer> consolFunIntegerHashMap = new HashMap<ConsolFun, Integer>();
        consolFunIntegerHashMap.put(ConsolFun.AVERAGE, 0);
        consolFunIntegerHashMap.put(ConsolFun.MAX, 1);
        map.put(StatsRate.YEARLY, consolFunIntegerHashMap);

        // Each rate and function pair becomes one row printed as statsRate, consolFun and index,
        // and dataTableToRateIndexes must rebuild the same inner map.
        DataTable table = StatisticsHelper.rateIndexesToDataTable(map);
        MatcherAssert.assertThat(table.select("consolFunToIndex", ConsolFun.AVERAGE.name()).toString(), Matchers.is("statsRate=YEARLY, consolFun=AVERAGE, index=0"));
        MatcherAssert.assertThat(table.select("consolFunToIndex", ConsolFun.MAX.name()).toString(), Matchers.is("statsRate=YEARLY, consolFun=MAX, index=1"));

        HashMap<StatsRate, Map<ConsolFun, Integer>> restoredPeriodIndexes = StatisticsHelper.dataTableToRateIndexes(table);
        MatcherAssert.assertThat(restoredPeriodIndexes.get(StatsRate.YEARLY), Matchers.equalTo(map.get(StatsRate.YEARLY)));
    }

    @Test
    public void restoringStatsWithValues() {
        // A one-minute sync period is set before filling, and the hourly table is kept to compare
        // with the restored copy.
        stats.setSyncPeriod(60000L);

        TestStatistics.fillStatsTenDaysBy(12, stats);
        DataTable hourStatistics = stats.getRawStats(StatsRate.HOURLY);

        // The copy is rebuilt from the record toDataTable produces; its archive index map and
        // hourly rows must match the source.
        Statistics restored = new Statistics("some.context.variable.id", stats.toDataTable().rec());
        
        MatcherAssert.assertThat(restored.ratesToArchiveIndexes, Matchers.equalTo(stats.ratesToArchiveIndexes));
        MatcherAssert.assertThat(restored.getRawStats(StatsRate.HOURLY), Matchers.equalTo(hourStatistics));
    }

    @Test(expected = Test.None.class)
    public void restoringStatsWithNoValues() {
        // The source is closed first; a copy restored from its serialized record must still accept
        // an update without throwing.
        stats.close();
        Statistics restored = new Statistics("some.context.variable.id", stats.toDataTable().rec());
        restored.update(2, SOME_MINUTE_IN_FUTURE);
    }
    
    @Test
    public void restoringWithLongRecordKeys() throws ContextException {
        String moreThan20CharsString = "some key that is longer that twenty characters";
       
        // The minutely span is set to one hour before two updates with a short and a long key.
        prop.setMinutelyStats(3600000L);
        stats.applyProperties(prop);
        
        Map<String, Number> samples = new HashMap<String, Number>();
        samples.put("less than 20 chars", 1);
        samples.put("some key that is longer that twenty characters", 1);
        stats.update(samples, SOME_MINUTE_IN_FUTURE);
        stats.update(samples, NEXT_MINUTE_IN_FUTURE);
        
        DataTable dtStats = stats.getRawStats(StatsRate.MINUTELY);
        MatcherAssert.assertThat(dtStats.select("key", moreThan20CharsString), Matchers.is(Matchers.notNullValue()));
        
        // After rebuilding from toDataTable, the long key must still be found by its full text in
        // the minutely table.
        stats = new Statistics("some.context.variable.id", stats.toDataTable().rec());
        dtStats = stats.getRawStats(StatsRate.MINUTELY);
        MatcherAssert.assertThat(dtStats.select("key", moreThan20CharsString), Matchers.is(Matchers.notNullValue()));
    }
}
