/*
 * JUnit tests for several AttendanceEventHelper routines: day cutting, minute counting, word
 * stripping, clearing of unfinished-day records and date range preparation. Further tests cover
 * AttendanceEventGenerator.parseTime and ShiftContext.checkDay, which must reject an inverted
 * range or one that overlaps a stored shift exception. Each test builds its input from the current
 * time, so results are checked by field or by difference rather than by fixed dates.
 */
package com.renretec.linkserver.plugin.context.attendance.test;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEventHelper;
import com.renretec.linkserver.plugin.context.attendance.ShiftContext;
import com.renretec.linkserver.plugin.context.attendance.ShiftException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class TestAttendanceHelper {

	@SuppressWarnings("deprecation")
	@Test
	public void testCutDay() {
		Calendar cal = new GregorianCalendar();
		// cutDay must leave the calendar at midnight of the given date, with hour, minute, second
		// and millisecond all zero.
		AttendanceEventHelper.cutDay(new Date(), cal);
		Assert.assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
		Assert.assertEquals(0, cal.get(Calendar.MINUTE));
		Assert.assertEquals(0, cal.get(Calendar.SECOND));
		Assert.assertEquals(0, cal.get(Calendar.MILLISECOND));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void testTimeInMinutes() {
		Calendar cal = new GregorianCalendar();

		// next code will initialize cal with current day and time
		cal.setTime(new Date());

		cal.set(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 13);
		// 1 hour and 13 minutes gives 1*60+13 = 73 minutes; the date part does not count.
		int time = AttendanceEventHelper.getDateTimeInMinutes(cal);
		Assert.assertEquals(73, time);
	}

	@Test
	public void testStripWord() {
		String string = "word, this, string, word, contains, word, four, words";
		String result = AttendanceEventHelper.stripWord(string, "word");
		// Each "word" is removed together with the ", " that follows it. The one inside "words" is
		// removed too, leaving "s".
		Assert.assertEquals("this, string, contains, four, s", result);
	}

	@Test
	public void testChangeRecordAsDayIsNotFinished() {

		List<String> fieldsToBecomeNull = new ArrayList<String>();
		fieldsToBecomeNull.add("outTime");
		fieldsToBecomeNull.add("workTime");
		fieldsToBecomeNull.add("lunchOut");
		fieldsToBecomeNull.add("lunchIn");
		fieldsToBecomeNull.add("lunchTime");
		fieldsToBecomeNull.add("inOutDiff");
		fieldsToBecomeNull.add("breakTime");
		fieldsToBecomeNull.add("totalOT");
		fieldsToBecomeNull.add("scheduledVsActual");

		DataRecord record = new DataRecord(AttendanceEventHelper.FOFT_ATTENDANCE_DATA);
		// Every field gets a non-null default first, so any null afterwards can only come from
		// changeRecordAsDayIsNotFinished.
		setAllFieldsnotNull(record);

		AttendanceEventHelper.changeRecordAsDayIsNotFinished(record);
		// Only fields present in the format are checked; listed names that the format lacks are
		// ignored.
		for (FieldFormat ff : record.getFormat()) {
			if (fieldsToBecomeNull.contains(ff.getName()))
				Assert.assertNull(record.getValue(ff.getName()));
		}

		record = new DataRecord(AttendanceEventHelper.FOFT_DAILY_ACTIVITY_DATA);
		setAllFieldsnotNull(record);
		AttendanceEventHelper.changeRecordAsDayIsNotFinished(record);
		// Daily activity records also get the not-finished note in their comments field.
		Assert.assertTrue(record.getString("comments").contains(AttendanceEventHelper.DAY_NOT_FINISHED_COMMENT));
		for (FieldFormat ff : record.getFormat()) {
			if (fieldsToBecomeNull.contains(ff.getName()))
				Assert.assertNull(record.getValue(ff.getName()));
		}
	}

	private void setAllFieldsnotNull(DataRecord record) {
		for (FieldFormat ff : record.getFormat()) {
			record.setValue(ff.getName(), ff.getNotNullDefault());
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void testPrepareDates() {
		Date startDate = new Date();
		Date endDate = new Date(startDate.getTime() + 86400000L);
		AttendanceEventHelper.prepareDates(startDate, endDate);
		long diff = endDate.getTime() - startDate.getTime();
		// The dates are changed in place. For a one-day span, the expected 172,799,999 ms equals
		// 2*86,400,000 - 1: the start is cut to the start of its day and the end is pushed to the
		// last millisecond of its day.
		Assert.assertEquals(172799999, diff);
	}

	@SuppressWarnings("deprecation")
	@Test(expected = IllegalArgumentException.class)
	public void testPrepareDatesException() {
		Date startDate = new Date();
		Date endDate = new Date(startDate.getTime() - 86400000L);
		// An end date one day before the start must be rejected.
		AttendanceEventHelper.prepareDates(startDate, endDate);
	}

	@SuppressWarnings("deprecation")
	@Test(expected = IllegalArgumentException.class)
	public void testPrepareDatesNull() {
		AttendanceEventHelper.prepareDates(null, null);
	}

	@Test
	public void testTimeParsing() {
		Calendar commonCalendar = new GregorianCalendar();
		long time = AttendanceEventGenerator.parseTime(commonCalendar, "9:1:35:193");
		commonCalendar.setTimeInMillis(time);
		Assert.assertEquals(9, commonCalendar.get(Calendar.HOUR_OF_DAY));
		Assert.assertEquals(1, commonCalendar.get(Calendar.MINUTE));
		Assert.assertEquals(35, commonCalendar.get(Calendar.SECOND));
		Assert.assertEquals(193, commonCalendar.get(Calendar.MILLISECOND));
	}

	@SuppressWarnings("deprecation")
	@Test(expected = ContextException.class)
	public void testChekDayThrowsExceptionWhenStartDateGreater() throws ContextException {

		int recordCounter = 3;
		Set<ShiftException> exceptions = new HashSet<ShiftException>();
		Date startDate = new Date();
		Date endDate = new Date(startDate.getTime() - 86400000L);
		// checkDay must throw when the record's start date lies after its end date.
		ShiftContext.checkDay(recordCounter, startDate, endDate, exceptions);
	}

	@SuppressWarnings("deprecation")
	@Test(expected = ContextException.class)
	public void testChekDayThrowsExceptionWhenExceptionsInerscts() throws ContextException {

		int recordCounter = 3;
		Set<ShiftException> exceptions = new HashSet<ShiftException>();
		Date endDate = new Date();
		Date startDate = new Date(endDate.getTime() - 86400000L);
		exceptions.add(new ShiftException(startDate, endDate));
		// The new range equals an existing exception's range, so it counts as overlapping.
		ShiftContext.checkDay(recordCounter, startDate, endDate, exceptions);
	}

	@Test(expected = ContextException.class)
	public void testChekDayWithoutEndDateFindsTakenDay() throws ContextException {
		Set<ShiftException> exceptions = new HashSet<ShiftException>();
		Date day = new Date();
		exceptions.add(new ShiftException(new Date(day.getTime()), new Date(day.getTime())));
		// A record without an end date covers its start day, which the exception above holds.
		ShiftContext.checkDay(2, day, null, exceptions);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void testChekDaySuccess() throws ContextException {

		int recordCounter = 3;
		Set<ShiftException> exceptions = new HashSet<ShiftException>();
		Date endDate = new Date();
		Date startDate = new Date(endDate.getTime() - 86400000L);
		// Both exceptions end before startDate (seven and two days back, against one day back), so
		// the range is free and no exception is thrown.
		exceptions.add(new ShiftException(new Date(endDate.getTime() - 9 * 86400000L), new Date(endDate.getTime() - 7 * 86400000L)));
		exceptions.add(new ShiftException(new Date(endDate.getTime() - 3 * 86400000L), new Date(endDate.getTime() - 2 * 86400000L)));

		ShiftContext.checkDay(recordCounter, startDate, endDate, exceptions);
	}


}
