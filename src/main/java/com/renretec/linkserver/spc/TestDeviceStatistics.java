/*
 * Tests how ContextStatistics manages per-variable statistics channels. Each test starts from a
 * fresh instance that setUp configures with one channel, built by singleChannelProp, and tearDown
 * destroys. The tests check that reapplying a properties table adds, renames, changes or drops
 * channels, that duplicate rows fail validation, and that toDataTable output rebuilds a usable
 * channel. They also feed one-minute samples through addMinuteSamples to check that destroy and
 * moveTo delete or rename the channel's storage file without losing data. The static hooks
 * delegate to BaseTestStats for setup and cleanup shared with the other statistics tests.
 */
package com.renretec.linkserver.spc;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.Test.None;

public class TestDeviceStatistics 
{

	private static final String VARIABLE = "variable";
	private static final String FIELD = "field";
	private static final String NAME = "name";
	/**
	 * Expression string that references the column named "field", which is the single integer
	 * column of every sample table these tests build.
	 */
	public static final String FIELD_EXPRESSION = new Expression(new Reference(FIELD)).toString();
	private ContextStatistics devStats;
	private static final String STATS_ID = "device.statistics";
	/**
	 * Timeline cursor for addMinuteSamples: each call continues one minute after the previous
	 * sample rather than restarting. JUnit creates a new instance per test, so it resets to the
	 * base date for each test.
	 */
	private Date lastSampleDate = BaseTestStats.SOME_MINUTE_IN_FUTURE; 
	

	@BeforeClass 
	public static void beforeClass()
	{
		BaseTestStats.beforeClass();
	}
	
	@AfterClass
	public static void afterClass() throws IOException
	{		
		BaseTestStats.afterClass();
	}
	
	@Before
	public void setUp() throws ContextException
	{
		// The instance starts with an empty table, and the channel is added through
		// setStatisticsProperties, the same path the tests use to add, change and remove channels.
		devStats = new ContextStatistics(STATS_ID, new DataTable());
		DataTable statisticsProperties = singleChannelProp();
		devStats.setStatisticsProperties(statisticsProperties);
	}	
	
	@After
	public void tearDown() 
	{
		// Releases the channel storage after each test; the destroying test shows this also
		// deletes the stats file.
		devStats.destroy();
	}
	

	@Test 
	public void addStatisticsChannel() throws ContextException
	{
		devStats.setStatisticsProperties(singleChannelProp());
		// rec() reads the first result row, which holds the one configured channel's variable and
		// name.
		DataRecord rec = devStats.rawResults().rec();
		assertThat(rec.getString("variable"), equalTo(VARIABLE));
		assertThat(rec.getString("name"), equalTo(NAME));
		
	}
	
	@Test 
	public void addStatisticsChannelProperties() throws ContextException
	{
		devStats.setStatisticsProperties(singleChannelProp());
		Statistics channelStatistics = getStatistics();
		assertThat(channelStatistics.getProperties().getExpression(), equalTo(FIELD_EXPRESSION));
	}
	
	@Test
	public void addThenRemoveStatisticsChannel() throws ContextException
	{
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		// Removing the only row and reapplying the table must drop the channel, leaving zero
		// result rows.
		statProperties.removeRecord(0);
		devStats.setStatisticsProperties(statProperties);
		assertThat(devStats.rawResults().getRecordCount(), equalTo(0));
	}
	
	@Test
	public void addThenChangeStatisticsChannel() throws ContextException
	{
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		StatisticsChannelProperties modifiedProperties = new StatisticsChannelProperties();
		// Replaces only the parameters column with default properties; name and variable stay the
		// same, so the channel is updated in place and the row count stays at 1.
		statProperties.rec().setValue("parameters", modifiedProperties.toDataTable());
		devStats.setStatisticsProperties(statProperties);
		assertThat(devStats.rawResults().getRecordCount(), equalTo(1));
	}
	
	@Test(expected = ValidationException.class)
	public void twoSameStatisticsChannelsForSingleVariable() throws ContextException
	{
		DataTable statProperties = singleChannelProp();
		// The clone repeats both name and variable, and validate must reject the table with
		// ValidationException.
		statProperties.addRecord(statProperties.rec().clone());
		statProperties.validate();
	}
	
	@Test(expected = None.class)
	public void twoStatisticsChannelsForSingleVariable() throws ContextException
	{
		DataTable statProperties = singleChannelProp();
		DataRecord secondChannel = statProperties.rec().clone();
		// Only the name differs from the first row, which is enough for validate to accept two
		// channels on the same variable.
		secondChannel.setValue("name", "otherName");
		statProperties.addRecord(secondChannel);
		statProperties.validate();
	}
	
	@Test
	public void complexChangeStatisticsChannel() throws ContextException
	{
		// Rows are name, variable and parameters, in the column order of
		// VFT_CHANNEL_STATISTICS_PROPERTIES.
		DataTable statProperties = new DataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
		statProperties.addRecord(new Object[] {"name1", "variable1", new StatisticsChannelProperties().toDataTable()});
		statProperties.addRecord(new Object[] {"name2", "variable2", new StatisticsChannelProperties().toDataTable()});
		statProperties.addRecord(new Object[] {"name3", "variable3", new StatisticsChannelProperties().toDataTable()});
		devStats.setStatisticsProperties(statProperties);
		
		// Second table: variable1 is renamed to name1New, variable2 is unchanged, variable3 is
		// dropped and variable4 is new. The expected result is 3 rows looked up by variable.
		statProperties = new DataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
		statProperties.addRecord(new Object[] {"name1New", "variable1", new StatisticsChannelProperties().toDataTable()});
		statProperties.addRecord(new Object[] {"name2", "variable2", new StatisticsChannelProperties().toDataTable()});
		statProperties.addRecord(new Object[] {"name4", "variable4", new StatisticsChannelProperties().toDataTable()});
		devStats.setStatisticsProperties(statProperties);

		assertThat(devStats.rawResults().getRecordCount(), equalTo(3));
		assertThat(devStats.rawResults().select("variable", "variable1").getString("name"), equalTo("name1New"));
		assertThat(devStats.rawResults().select("variable", "variable2").getString("name"), equalTo("name2"));
		assertThat(devStats.rawResults().select("variable", "variable4").getString("name"), equalTo("name4"));
	}		
	
	@Test 
	public void toDataTable() throws ContextException
	{
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		// A one-row sample whose integer column matches FIELD_EXPRESSION, so the channel has data
		// to serialise.
		DataRecord value = new DataRecord(new TableFormat(1, 1, "<field><I>"), new Object[] {1});
		devStats.update(VARIABLE, value.wrap(), null, new Date());
		// Round trip: the serialised table rebuilds a new ContextStatistics under the same id,
		// which must still expose the channel by NAME.
		ContextStatistics actual = new ContextStatistics(STATS_ID, devStats.toDataTable());
		Statistics channelStatistics = actual.getChannelStatistics(NAME);
		assertThat(channelStatistics, is(notNullValue()));
	}
	
	@Test 
	public void noKeysMultiRecordUpdate() throws ContextException
	{
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		// Two records and no key column: this checks that a multi-record sample without keys can
		// be stored and serialised.
		DataTable dt = new DataTable(new TableFormat(0, 0, "<field><I>").resetAllowedRecords());
		dt.addRecord(new Object[] {1});
		dt.addRecord(new Object[] {2});
		devStats.update(VARIABLE, dt, null, new Date());
		ContextStatistics actual = new ContextStatistics(STATS_ID, devStats.toDataTable());
		Statistics channelStatistics = actual.getChannelStatistics(NAME);
		assertThat(channelStatistics, is(notNullValue()));
	}
	
	@Test 
	public void nullKeyMultiRecordUpdate() throws ContextException
	{
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		DataTable dt = new DataTable(new TableFormat(0, 0, "<field><I><F=NK>").resetAllowedRecords());
		// First record holds a null in the field and the second holds 1, so the update must cope
		// with a null value among several records.
		dt.addRecord().addValue(null);
		dt.addRecord(new Object[] {1});
		devStats.update(VARIABLE, dt, null, new Date());
		ContextStatistics actual = new ContextStatistics(STATS_ID, devStats.toDataTable());
		Statistics channelStatistics = actual.getChannelStatistics(NAME);
		assertThat(channelStatistics, is(notNullValue()));
	}
	
	@Test 
	public void destroying() throws ContextException 
	{
		addOneHourSamples();
		// The file path comes from the channel's db, read after 60 samples so the file is present
		// before destroy.
		File file = new File(getStatistics().db.getPath());
		assertThat(file.exists(), is(true));
		// when
		devStats.destroy();
		// then		
		assertThat("Stats file was not deleted", file.exists(), is(false));
	}
	
	@Test 
	public void fileIsRenamedDuringMoving() throws ContextException 
	{
		addOneHourSamples();
		String filePath = getStatistics().dbPath();
		
		// For "device.statistics" this yields "device", so the new path is "device.newName".
		String contextPath = StringUtils.substringBeforeLast(STATS_ID, ".");
		String newContextPath = contextPath + "." + "newName";		
		devStats.moveTo(newContextPath);
		
		// Read again after the move, because moveTo changes where the channel stores its file.
		String newFilePath = getStatistics().dbPath();
		assertThat(newFilePath, containsString(newContextPath));
		assertThat("Stats file with old name must be deleted", 
				new File(filePath).exists(), equalTo(false)); 
		assertThat("Stats file with new name must be created", 
				new File(newFilePath).exists(), equalTo(true)); 
		
	  // A sample written after the move checks that the renamed storage still accepts updates.
	  addMinuteSamples(1);
	}
	
	@Test 
	public void statsIsNotLostAfterMoving() throws ContextException 
	{
		addOneHourSamples();
		String contextPath = StringUtils.substringBeforeLast(STATS_ID, ".");
		String newContextPath = contextPath + "." + "newName";		
		devStats.moveTo(newContextPath);
		// Three more samples after 60 already stored still give 60 minutely rows, because the
		// minutely retention of 3,600,000 ms holds one hour, which is 60 one-minute rows.
		addMinuteSamples(3);
		
		DataTable minutelyStats = getStatistics().getRawStats(StatsRate.MINUTELY);
		assertThat(minutelyStats.getRecordCount(), is (60));
	}

	private Statistics getStatistics()
	{
		return devStats.getChannelStatistics(NAME);
	}

	private void addOneHourSamples() throws ContextException
	{
		addMinuteSamples(60);
	}
	
	/**
	 * Each sample is the value 10 in a one-row table, stamped one minute after the previous one.
	 * lastSampleDate then advances, so repeated calls continue the timeline.
	 */
	private void addMinuteSamples(int samplesCount)
	{
		for (int i = 0; i < samplesCount; i++)
		{
			DataTable value = new DataRecord(new TableFormat(1, 1, "<field><I>"), new Object[] {10}).wrap();
			devStats.update(VARIABLE, value, null, lastSampleDate);
			lastSampleDate = DateUtils.addMinutes(lastSampleDate, 1);
		}
	}
	
	private DataTable singleChannelProp()
	{
		DataTable statProperties = new DataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
		StatisticsChannelProperties props = new StatisticsChannelProperties();
		// 3,600,000 ms keeps one hour of one-minute data, which the tests rely on to expect 60
		// minutely rows.
		props.setMinutelyStats(3600000L);
		props.setStorage(StatisticsChannelProperties.MAPPED_STORAGE);
		props.setExpression(FIELD_EXPRESSION);
		statProperties.addRecord(new Object[] {NAME, VARIABLE, props.toDataTable()});
		return statProperties;
	}

}
