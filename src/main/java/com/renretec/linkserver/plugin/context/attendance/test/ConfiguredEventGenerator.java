/*
 * Holds the day, device and shift entry for a run of generated test events, and turns a card ID,
 * time and type into pseudo attendance events. The common calendar is shared: each time string
 * sets its time of day and keeps its date.
 */
package com.renretec.linkserver.plugin.context.attendance.test;

import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEventHelper;
import com.renretec.linkserver.plugin.context.attendance.DayShiftEntry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ConfiguredEventGenerator {

	private String device;
	private DayShiftEntry shiftEntry;
	private Calendar commonCalendar = new GregorianCalendar();

	public ConfiguredEventGenerator() {
		commonCalendar.setTime(new Date());
	}

	public ConfiguredEventGenerator(int year, int month, int day) {
		// The month is zero-based as in Calendar.set. Milliseconds keep the value they had at
		// construction.
		commonCalendar.set(year, month, day, 0, 0, 0);
	}
	
	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public DayShiftEntry getShiftEntry() {
		return shiftEntry;
	}

	public void setShiftEntry(DayShiftEntry shiftEntry) {
		this.shiftEntry = shiftEntry;
	}

	public Calendar getCommonCalendar() {
		return commonCalendar;
	}

	public void setCommonCalendar(Calendar commonCalendar) {
		this.commonCalendar = commonCalendar;
	}

	public Event generateEvent(String cardId, String time, String eventType) {
		Date date = new Date();
		// parseTime changes commonCalendar itself, so later callers see the last time that was
		// set.
		date.setTime(AttendanceEventGenerator.parseTime(commonCalendar, time));
		return generateEvent(cardId, date, eventType);
	}

	public Event generateEvent(String cardId, Date time, String eventType) {
		return AttendanceEventHelper.generatePseudoEvent(time, eventType, cardId, getDevice());
	}
}
