/*
 * Builds test sequences of pseudo attendance events for one card and fires them on an attendance
 * context. A ConfiguredEventGenerator supplies the day, device and shift entry. The static helpers
 * fill a caller's list with either a fixed in/out day or events with random times and types.
 * parseTime sets a time of day on a calendar from an H:M:S:ms string.
 */
package com.renretec.linkserver.plugin.context.attendance.test;

import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.plugin.context.attendance.AttendanceContext;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEventHelper;
import com.renretec.linkserver.plugin.context.attendance.DayShiftEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class AttendanceEventGenerator {

	public static final String DEVICE_ID = "dc1";

	/**
	 * month reaches Calendar.set through the generator's constructor, so it is zero-based.
	 */
	public void oneDayRunner(AttendanceContext atCtx, String cardId, int year, int month, int day) {
		ConfiguredEventGenerator generator = new ConfiguredEventGenerator(year, month, day);
		generator.setDevice(DEVICE_ID);
		generator.setShiftEntry(createDefaultShiftEntry());

		generateOneDay(atCtx, cardId, generator);
	}

	public void generateOneDay(AttendanceContext atCtx, String cardId, ConfiguredEventGenerator generator) {

		List<Event> events = new LinkedList<Event>();
		generateNormalEventSequence(cardId, generator, events);

		for (Event ev : events) {
			// Events are fired in list order, which is chronological for the normal sequence.
			atCtx.fireEvent("attendance", ev.getData());
		}
	}

	/**
	 * Generates normal in/out sequence for one day, with a lunch break if the
	 * shift entry has lunch
	 */
	public static void generateNormalEventSequence(String cardId, ConfiguredEventGenerator generator, List<Event> events) {
		// Times are applied to the generator's day. Against the default entry built from hours 9
		// and 18, arrival is about ten minutes early and departure about twelve minutes late.
		events.add(generator.generateEvent(cardId, "08:49:53:124", "in"));

		if (generator.getShiftEntry().isHasLunch()) {
			events.add(generator.generateEvent(cardId, "12:49:53:124", "out"));
			events.add(generator.generateEvent(cardId, "13:49:53:124", "in"));
		}
		events.add(generator.generateEvent(cardId, "18:12:03:761", "out"));
	}

	public static void generateChaoticEventSequence(String cardId, ConfiguredEventGenerator generator, List<Event> events, int eventCount) {
		generateChaoticEventSequence(cardId, generator, events, eventCount, null, null);
	}

	public static void generateChaoticEventSequence(String cardId, ConfiguredEventGenerator generator, List<Event> events, int eventCount, Date from, Date to) {

		// generate events within one day or within the given range
		List<String> types = new ArrayList<String>(2);
		types.add("in");
		types.add("out");

		Calendar calendar = new GregorianCalendar();
		long dayLimit;
		if (from == null) {
			AttendanceEventHelper.cutDay(generator.getCommonCalendar().getTime(), calendar);
			// Without a range, events spread over the whole day from midnight: 24*60*60*1000 =
			// 86,400,000 ms. When from is given, to must be given too.
			dayLimit = 24 * 60 * 60 * 1000;
		} else {
			calendar.setTime(from);
			dayLimit = to.getTime() - from.getTime();
		}

		// save start time
		long startTime = calendar.getTimeInMillis();

		for (int i = 0; i < eventCount; i++) {

			// Rounding a random value in [0,1) gives 0 or 1, so in and out are picked with about
			// equal chance.
			String type = types.get((int) Math.round(Math.random()));
			// Offsets run from 0 to dayLimit inclusive, so an event may land exactly on the range
			// end.
			calendar.setTimeInMillis(startTime + Math.round(Math.random() * dayLimit));

			Event e = generator.generateEvent(cardId, calendar.getTime(), type);
			events.add(e);
		}
	}

	/**
	 * Expects four colon-separated numbers; for example, "9:1:35:193" sets 09:01:35.193. Fewer
	 * parts throw ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException. The
	 * passed calendar itself is changed, and its date is kept.
	 */
	public static long parseTime(Calendar calendar, String time) {
		String[] parts = time.split(":");
		calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(parts[0]));
		calendar.set(Calendar.MINUTE, Integer.valueOf(parts[1]));
		calendar.set(Calendar.SECOND, Integer.valueOf(parts[2]));
		calendar.set(Calendar.MILLISECOND, Integer.valueOf(parts[3]));
		return calendar.getTimeInMillis();
	}

	public static DayShiftEntry createDefaultShiftEntry() {
		DayShiftEntry entry = new DayShiftEntry();
		// Because the entry has lunch, generateNormalEventSequence adds the lunch out/in pair for
		// it.
		entry.setHasLunch(true);
		entry.setWorkBeginHour(AttendanceEventHelper.getShiftEntryHour(9, 0));
		entry.setLunchBeginHour(AttendanceEventHelper.getShiftEntryHour(13, 0));
		entry.setLunchFinishHour(AttendanceEventHelper.getShiftEntryHour(14, 0));
		entry.setWorkFinishHour(AttendanceEventHelper.getShiftEntryHour(18, 0));
		entry.setWorkDay(true);
		entry.setMaximumOT(30);

		return entry;
	}
}
