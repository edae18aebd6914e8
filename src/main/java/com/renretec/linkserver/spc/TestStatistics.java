/*
 * Tests Statistics against the shared stats and prop fixtures from BaseTestStats. It checks how
 * retention properties become RRD archive definitions, the size and step of raw tables per rate,
 * and multi-key samples with the changed flag that update returns. It also covers counter
 * wraparound, reading last consolidated values, and reopening or creating databases without
 * errors. Samples are written with explicit timestamps offset from SOME_MINUTE_IN_FUTURE so each
 * rate's time slots are predictable.
 */
package com.renretec.linkserver.spc;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;
import org.junit.Test.None;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Util;

public class TestStatistics extends BaseTestStats
{

	@Test 
	public void convertingProperties() throws ContextException
	{
		long hourInMs = 1 * 60 * 60 * 1000;
		// One hour of minutely data becomes the last ArcDef with one step per row and 60 rows, one
		// row per minute.
		prop.setMinutelyStats(hourInMs);
		RrdDef rrdDef = stats.createRrdDefWithArchives(prop, 123412341234L);
		ArcDef arcDefForMinutelyStats = rrdDef.getArcDefs()[rrdDef.getArcDefs().length - 1];
		assertThat(arcDefForMinutelyStats.getSteps(), is(1));
		assertThat(arcDefForMinutelyStats.getRows(), is(60));
	}
	
	@Test 
	public void minutely()
	{
		fillStatsTenDaysBy(12, stats);
		DataTable hour = stats.getRawStats(StatsRate.MINUTELY);
		// Row count equals minutely retention in ms divided by 60,000 ms per row.
		assertThat(hour.getRecordCount(), equalTo((int)(prop.getMinutelyStats() / (60*1000))));
		long t1 = Util.getTimestamp(hour.getRecord(0).getDate("endDate"));
		long t2 = Util.getTimestamp(hour.getRecord(1).getDate("endDate"));
		// Consecutive rows must be exactly 60 seconds apart.
		long stepInSeconds = t2 - t1;
		assertThat(stepInSeconds, equalTo(60L));
	}

	@Test 
	public void hourly()
	{
		fillStatsTenDaysBy(12, stats);
		DataTable day = stats.getRawStats(StatsRate.HOURLY);
		// Row count equals hourly retention divided by 3,600,000 ms per row.
		assertThat(day.getRecordCount(), equalTo((int)(prop.getHourlyStats() / (60*60*1000))));
	}

	@Test 
	public void completeStats()
	{
		fillStatsTenDaysBy(12, stats);
		DataTable complete = stats.getRawStats();
		FieldFormat ff = StatisticsChannelProperties.FORMAT.getField(StatsRate.MINUTELY.getField());
		// The first row of the combined table is labelled with the description of the MINUTELY
		// field in the properties format.
		assertThat(complete.getRecord(0).getString("period"), equalTo(ff.getDescription()));
	}

	@Test 
	public void heartbeatFix()
	{
		// With a one-hour sync period the hourly table must still hold 24 rows.
		stats.setSyncPeriod(1 * 60 * 60 * 1000);
		fillStatsTenDaysBy(10, stats);
		DataTable day = stats.getRawStats(StatsRate.HOURLY);
		assertThat(day.getRecordCount(), equalTo(24));
	}
	
	@Test 
	public void multiRecordUpdate()
	{
		Map<String, Number> values = new HashMap<String, Number>();
		values.put("key1", 10);
		values.put("2", 20);
		values.put("key3", 30);
		stats.update(values, SOME_MINUTE_IN_FUTURE);
		// A second update one minute later gives the first time slot for the keyed values to be
		// consolidated into.
		stats.update(values, NEXT_MINUTE_IN_FUTURE);
		assertThat(stats.sampleIsMultiRecord(), is(true));
		assertThat(stats.getRawStats("key3", StatsRate.HOURLY), is(notNullValue()));
	}
	
	@Test(expected = None.class) 
	public void noArchivesDefined() throws Exception {
		StatisticsChannelProperties prop = new StatisticsChannelProperties();
		Statistics stats = new Statistics("some.context.variable.id", prop);
		stats.update(10);		
	}
	
	@Test(expected = None.class) 
	public void updateLoadedStatistics() throws ContextException
	{
		stats.update(3846);
		stats = new Statistics(stats.getId(), stats.getProperties());
		stats.update(3846);
	}
	
	@Test 
	public void newSampleKeysOnUpdate() 
	{
		HashMap<String, Number> samples = new HashMap<String, Number>();
		samples.put("1", 1);
		// update returns true when the set of sample keys grows. A first key gives one minutely
		// row, and adding key "2" a minute later gives 3 rows.
		boolean dbChanged = stats.update(samples, SOME_MINUTE_IN_FUTURE);
		assertThat(dbChanged, is(true));
		assertThat(stats.getRawStats(StatsRate.MINUTELY).getRecordCount(), is(1));
		samples.put("1", 11);
		samples.put("2", 22);
		dbChanged = stats.update(samples, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 1));
		assertThat(dbChanged, is(true));
		assertThat(stats.getRawStats(StatsRate.MINUTELY).getRecordCount(), is(3));
		// Same keys again, so the result is false.
		dbChanged = stats.update(samples, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 2));
		assertThat(dbChanged, is(false));
		// A key longer than twenty characters still counts as new.
		samples.put("some key that is more than twenty characters length", 22);
		dbChanged = stats.update(samples, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 3));
		assertThat(dbChanged, is(true));
		samples.remove("1");
		// Removing a key does not count as a change, so the result is false.
		dbChanged = stats.update(samples, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 4));
		assertThat(dbChanged, is(false));		
	}
	
	@Test 
	public void counterOverflow()
	{
		prop.setType(DsType.COUNTER.toString());
		stats.applyProperties(prop);
		stats.update(0L, SOME_MINUTE_IN_FUTURE);
		// Each minute adds 1,000,000,000. 705032704 is 5,000,000,000 minus 2^32, so after a 32-bit
		// wrap the last step must yield the same average as the others.
		stats.update(1000000000L, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 1));
		stats.update(2000000000L, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 2));
		stats.update(3000000000L, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 3));
		stats.update(4000000000L, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 4));
		stats.update(705032704L, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 5));
		DataTable rawStats = stats.getRawStats(StatsRate.MINUTELY);
		Float average = rawStats.rec().getFloat("average");
		for (DataRecord recRawStat : rawStats)
		{
			assertThat("Counter increments are not equal", recRawStat.getFloat("average"), is(average)); 
		}
	}
	
	@Test 
	public void lastValueIsNanOnEmptyDb()
	{
		assertThat(stats.getLastValue("key", StatsRate.MINUTELY, ConsolFun.MIN), 
				is(Float.NaN));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void lastValueForOneMinute()
	{
		// The first update only sets the start. The six later samples each cover ten seconds, so
		// the minute averages (2+3+4+5+6+7)/6 = 4.5.
		stats.update(1, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 0));
		stats.update(2, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 10));
		stats.update(3, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 20));
		stats.update(4, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 30));
		stats.update(5, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 40));
		stats.update(6, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 50));
		stats.update(7, DateUtils.addSeconds(SOME_MINUTE_IN_FUTURE, 60));
		assertThat(stats.getLastValue("key", StatsRate.MINUTELY, ConsolFun.MIN), is(4.5F));
	}
	
	@Test
	public void lastValueForOneHour()
	{
		for (int i = 1; i <= 60; i++) 
		{
			// Values 1 to 60 one minute apart: the last minutely value is 60, and the hour's MIN,
			// MAX and AVERAGE come from those 60 samples.
			stats.update(i, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, i)); 
		}
		assertThat(stats.getLastValue("key", StatsRate.MINUTELY, ConsolFun.MIN), is(60F));
    
		assertThat(stats.getLastValue("key", StatsRate.HOURLY, ConsolFun.MIN), is(1F));
		assertThat(stats.getLastValue("key", StatsRate.HOURLY, ConsolFun.MAX), is(60F));
		assertThat(stats.getLastValue("key", StatsRate.HOURLY, ConsolFun.AVERAGE), is(greaterThan(29F)));

		// Minute 61 opens a new hour, so the minutely value becomes 61 while the last complete
		// hour keeps MAX 60.
		stats.update(61, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 61)); 
		assertThat(stats.getLastValue("key", StatsRate.MINUTELY, ConsolFun.MIN), is(61F));
    
		assertThat("Last hour value is changed", stats.getLastValue("key", StatsRate.HOURLY, ConsolFun.MAX), is(60F));
	}
	
	@Test	
	public void stubForExperiments() 
	{
		Date date = SOME_MINUTE_IN_FUTURE;
		// end is an offset in years from the start. With zero years it equals the start, so no
		// sample is written and only getRawStats on an empty database runs.
		Date end = DateUtils.addYears(SOME_MINUTE_IN_FUTURE, 0);
		int i = 0;
		while(date.before(end))
		{
			date = DateUtils.addMinutes(date, 1);
			stats.update(i++, date);
		}
		DataTable rawStats = stats.getRawStats();
		assertThat(rawStats, is(notNullValue()));
	}
		
}
