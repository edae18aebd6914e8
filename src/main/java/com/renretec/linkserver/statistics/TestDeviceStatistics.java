/*
 * Tests ContextStatistics. Before each test, a fresh instance gets one channel named "name" on
 * variable "variable", which evaluates the "field" reference, keeps minutely stats for one hour
 * and uses mapped storage; after each test the instance is destroyed. Tests change the channel
 * table through setStatisticsProperties and check rawResults. They feed integer samples through
 * update, rebuild an instance from toDataTable, and check the channel's storage file across
 * destroy and moveTo. Sample dates come from lastSampleDate, which starts at
 * BaseTestStats.SOME_MINUTE_IN_FUTURE and moves forward one minute per sample. Class-wide setup
 * and cleanup are handed to BaseTestStats.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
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

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class TestDeviceStatistics {

	private static final String VARIABLE = "variable";
	private static final String FIELD = "field";
	private static final String NAME = "name";
	/**
	 * String form of an expression that references the "field" column, the only column in the
	 * "<field><I>" sample formats used below.
	 */
	public static final String FIELD_EXPRESSION = new Expression(new Reference(FIELD)).toString();
	private ContextStatistics devStats;
	private static final String STATS_ID = "device.statistics";
	/**
	 * An instance field, and JUnit builds a new test object per test, so each test starts counting
	 * again from the same future minute.
	 */
	private Date lastSampleDate = BaseTestStats.SOME_MINUTE_IN_FUTURE;

	@BeforeClass
	public static void beforeClass() {
		BaseTestStats.beforeClass();
	}

	@AfterClass
	public static void afterClass() throws IOException {
		BaseTestStats.afterClass();
	}

	@Before
	public void setUp() throws ContextException {
		// The instance starts from an empty table, and the channel is applied afterwards, so tests
		// that call setStatisticsProperties again re-apply an existing channel.
		devStats = new ContextStatistics(STATS_ID, new SimpleDataTable());
		DataTable statisticsProperties = singleChannelProp();
		devStats.setStatisticsProperties(statisticsProperties);
	}

	@After
	public void tearDown() {
		System.gc();
		// The destroying test expects this to delete the channel's storage file, so each test
		// removes the files it created.
		devStats.destroy();
	}

	@Test
	public void addStatisticsChannel() throws ContextException {
		// Applying the same one-channel table a second time must leave that channel's variable and
		// name in rawResults.
		devStats.setStatisticsProperties(singleChannelProp());
		DataRecord rec = devStats.rawResults().rec();
		assertThat(rec.getString(VARIABLE), equalTo(VARIABLE));
		assertThat(rec.getString(NAME), equalTo(NAME));
	}

	@Test
	public void addStatisticsChannelProperties() throws ContextException {
		devStats.setStatisticsProperties(singleChannelProp());
		Statistics channelStatistics = getStatistics();
		assertThat(channelStatistics.getProperties().getExpression(), equalTo(FIELD_EXPRESSION));
	}

	@Test
	public void addThenRemoveStatisticsChannel() throws ContextException {
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		// Removing the only record and applying the table again must drop the channel, leaving
		// zero rows.
		statProperties.removeRecord(0);
		devStats.setStatisticsProperties(statProperties);
		assertThat(devStats.rawResults().getRecordCount(), equalTo(0));
	}

	@Test
	public void addThenChangeStatisticsChannel() throws ContextException {
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		ChannelProperties modifiedProperties = new ChannelProperties();
		// Replacing the parameters with default ChannelProperties must update the channel in
		// place: the count stays at 1 rather than 2.
		statProperties.rec().setValue("parameters", modifiedProperties.toDataTable());
		devStats.setStatisticsProperties(statProperties);
		assertThat(devStats.rawResults().getRecordCount(), equalTo(1));
	}

	@Test(expected = ValidationException.class)
	public void twoSameStatisticsChannelsForSingleVariable() throws ContextException {
		DataTable statProperties = singleChannelProp();
		// An exact clone repeats both name and variable, and validate is expected to reject it.
		statProperties.addRecord(statProperties.rec().clone());
		statProperties.validate(null, null, null);
	}

	/**
	 * Test.None means the test passes only when no exception is thrown: one variable may feed two
	 * channels when their names differ.
	 */
	@Test(expected = Test.None.class)
	public void twoStatisticsChannelsForSingleVariable() throws ContextException {
		DataTable statProperties = singleChannelProp();
		DataRecord secondChannel = statProperties.rec().clone();
		secondChannel.setValue(NAME, "otherName");
		statProperties.addRecord(secondChannel);
		statProperties.validate(null, null, null);
	}

	@Test
	public void complexChangeStatisticsChannel() throws ContextException {
		// Each record is name, variable, a boolean flag and a parameters table, in that column
		// order.
		DataTable statProperties = new SimpleDataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
		statProperties.addRecord("name1", "variable1", true, new ChannelProperties().toDataTable());
		statProperties.addRecord("name2", "variable2", true, new ChannelProperties().toDataTable());
		statProperties.addRecord("name3", "variable3", true, new ChannelProperties().toDataTable());
		devStats.setStatisticsProperties(statProperties);

		// Second table: variable1's channel is renamed to name1New, name2 is kept, variable3 is
		// dropped and variable4 is added. The expected result is three rows, looked up by
		// variable, with the new names.
		statProperties = new SimpleDataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
		statProperties.addRecord("name1New", "variable1", true, new ChannelProperties().toDataTable());
		statProperties.addRecord("name2", "variable2", true, new ChannelProperties().toDataTable());
		statProperties.addRecord("name4", "variable4", true, new ChannelProperties().toDataTable());
		devStats.setStatisticsProperties(statProperties);

		assertThat(devStats.rawResults().getRecordCount(), equalTo(3));
		assertThat(devStats.rawResults().select(VARIABLE, "variable1").getString(NAME), equalTo("name1New"));
		assertThat(devStats.rawResults().select(VARIABLE, "variable2").getString(NAME), equalTo("name2"));
		assertThat(devStats.rawResults().select(VARIABLE, "variable4").getString(NAME), equalTo("name4"));
	}

	@Test
	public void toDataTable() throws ContextException {
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		// A one-row table whose integer field is 1, wrapped into a DataTable as the sample for the
		// channel's variable.
		DataRecord value = new DataRecord(new TableFormat(1, 1, "<field><I>"), 1);
		devStats.update(VARIABLE, value.wrap(), null, new Date());
		// A second instance is built from the first one's toDataTable output, so a non-null
		// channel shows that the channel survives that round trip.
		ContextStatistics actual = new ContextStatistics(STATS_ID, devStats.toDataTable());
		Statistics channelStatistics = actual.getStatisticsChannel(NAME);
		assertThat(channelStatistics, is(notNullValue()));
	}

	@Test
	public void noKeysMultiRecordUpdate() throws ContextException {
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		// Zero minimum records with resetAllowedRecords lets the table hold two rows, both sent in
		// one update.
		DataTable dt = new SimpleDataTable(new TableFormat(0, 0, "<field><I>").resetAllowedRecords());
		dt.addRecord(1);
		dt.addRecord(2);
		devStats.update(VARIABLE, dt, null, new Date());
		ContextStatistics actual = new ContextStatistics(STATS_ID, devStats.toDataTable());
		Statistics channelStatistics = actual.getStatisticsChannel(NAME);
		assertThat(channelStatistics, is(notNullValue()));
	}

	@Test
	public void nullKeyMultiRecordUpdate() throws ContextException {
		DataTable statProperties = singleChannelProp();
		devStats.setStatisticsProperties(statProperties);
		// Here the field carries the "NK" flag, and the first row holds a null value in it.
		DataTable dt = new SimpleDataTable(new TableFormat(0, 0, "<field><I><F=NK>").resetAllowedRecords());
		dt.addRecord().addValue(null);
		dt.addRecord(1);
		devStats.update(VARIABLE, dt, null, new Date());
		ContextStatistics actual = new ContextStatistics(STATS_ID, devStats.toDataTable());
		Statistics channelStatistics = actual.getStatisticsChannel(NAME);
		assertThat(channelStatistics, is(notNullValue()));
	}

	@Test
	public void dateExpression() throws ContextException {
		DataTable statProperties = singleChannelProp();
		DataRecord propertiesRec = statProperties.rec().getDataTable("parameters").rec();
		// The timestamp expression reads the table's own timestamp. Every update gets the same
		// dateToBeIgnored, yet 60 distinct minutely rows are expected, so the data timestamps must
		// be the ones used.
		propertiesRec.setValue("timestampExpression", "{#timestamp}");
		devStats.setStatisticsProperties(statProperties);
		TableFormat tableFormat = new TableFormat(1, 1, "<field><I>");
		Date dateToBeIgnored = new Date();
		// Sixty one-minute steps make one hour, the same as the 3600000 ms minutely retention set
		// in singleChannelProp.
		for (int i = 0; i < 60; i++) {//one hour
			DataTable value = new DataRecord(tableFormat, 10).wrap();
			value.setTimestamp(lastSampleDate);
			devStats.update(VARIABLE, value, null, dateToBeIgnored);
			lastSampleDate = DateUtils.addMinutes(lastSampleDate, 1);
		}
		Statistics statisticsChannel = devStats.getStatisticsChannel(NAME);
		assertThat(statisticsChannel.getRawStats(StatsRate.MINUTELY).getRecordCount(), is(60));
	}

	@Test
	public void destroying() throws ContextException {
		addOneHourSamples();
		// The file must exist after samples are stored and be gone after destroy.
		File file = new File(getStatistics().db.getPath());
		assertThat(file.exists(), is(true));
		devStats.destroy();
		assertThat("Stats file was not deleted", file.exists(), is(false));
	}

	@Test
	public void fileIsRenamedDuringMoving() throws ContextException {
		addOneHourSamples();
		String filePath = getStatistics().dbPath();
		// "device.statistics" yields "device", so the new context path is "device.newName", and
		// the new file path must contain it.
		String contextPath = StringUtils.substringBeforeLast(STATS_ID, ".");
		String newContextPath = contextPath + "." + "newName";
		devStats.moveTo(newContextPath);
		String newFilePath = getStatistics().dbPath();
		assertThat(newFilePath, containsString(newContextPath));
		assertThat("Stats file with old name must be deleted", new File(filePath).exists(), equalTo(false));
		assertThat("Stats file with new name must be created", new File(newFilePath).exists(), equalTo(true));
		// Storing one more sample after the move checks that updates still work against the
		// renamed file.
		addMinuteSamples(1);
	}

	@Test
	public void statsIsNotLostAfterMoving() throws ContextException {
		addOneHourSamples();
		String newContextPath = StringUtils.substringBeforeLast(STATS_ID, ".") + "." + "newName";
		devStats.moveTo(newContextPath);
		// 60 samples before the move plus 3 after still give 60 minutely rows, because retention
		// is one hour. If the history had been lost, only 3 rows would remain.
		addMinuteSamples(3);
		DataTable minutelyStats = getStatistics().getRawStats(StatsRate.MINUTELY);
		assertThat(minutelyStats.getRecordCount(), is(60));
	}

	@Test
	public void testAddStatisticsChannelIfAbsent() throws ContextException {
		ChannelProperties properties = new ChannelProperties();
		DataTable statProperties = new SimpleDataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
		statProperties.addRecord("name", "variable", false, properties.toDataTable());
		devStats.setStatisticsProperties(statProperties);

		// The first call names the existing channel and must return false; a new name on the same
		// variable must be added and return true.
		boolean result = devStats.addStatisticsChannelIfAbsent("name", "variable", properties, null);
		assertThat(result, is(false));

		result = devStats.addStatisticsChannelIfAbsent("name1", "variable", properties, null);
		assertThat(result, is(true));
	}

	private Statistics getStatistics() {
		return devStats.getStatisticsChannel(NAME);
	}

	private void addOneHourSamples() throws ContextException {
		addMinuteSamples(60);
	}

	/**
	 * Unlike dateExpression, the table carries no timestamp, and lastSampleDate is passed as the
	 * update date; each sample's value is 10.
	 */
	private void addMinuteSamples(int samplesCount) {
		TableFormat tableFormat = new TableFormat(1, 1, "<field><I>");
		for (int i = 0; i < samplesCount; i++) {
			DataTable value = new DataRecord(tableFormat, 10).wrap();
			devStats.update(VARIABLE, value, null, lastSampleDate);
			lastSampleDate = DateUtils.addMinutes(lastSampleDate, 1);
		}
	}


	private DataTable singleChannelProp() {
		DataTable statProperties = new SimpleDataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
		ChannelProperties props = new ChannelProperties();
		// 3600_000 ms keeps one hour of minutely stats.
		props.setMinutelyStats(3600_000L);
		props.setStorage(ChannelProperties.MAPPED_STORAGE);
		props.setExpression(FIELD_EXPRESSION);
		statProperties.addRecord(NAME, VARIABLE, true, props.toDataTable());
		return statProperties;
	}

}
