/*
 * Defines a shift whose schedule repeats weekly. Its schedule table has exactly seven rows, one
 * per day of the week, each tagged with a localized day name. The static blocks derive the week's
 * shift and schedule formats from the base ShiftContext formats. getScheduleVariableDefinition
 * seeds a default table with one row per day, and addDayEntry turns each row's day name back into
 * a Calendar day constant when the Shift is built.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeekShiftContext extends ShiftContext {
	private static final String TYPE_WEEK = "week";
	public static final String VF_SCHEDULE_DAY_OF_WEEK = "dayOfWeek";

	/**
	 * Maps localized day names to Calendar day constants. Insertion order makes iteration start at
	 * Monday, and that order fixes the row order of the default schedule.
	 */
	public static final Map<String, Integer> WEEK_DAYS_MAP = new LinkedHashMap<String, Integer>();

	private static final TableFormat VFT_WEEK_SHIFT = VFT_SHIFT.clone();

	static {
		VFT_WEEK_SHIFT.getField("type").setReadonly(true);
		// week has start date field
		VFT_WEEK_SHIFT.getField("startDate").setHidden(false);

		// fill day-of-the-week map
		WEEK_DAYS_MAP.put(Cres.get().getString("dayMonday"), Calendar.MONDAY);
		WEEK_DAYS_MAP.put(Cres.get().getString("dayTuesday"), Calendar.TUESDAY);
		WEEK_DAYS_MAP.put(Cres.get().getString("dayWednesday"), Calendar.WEDNESDAY);
		WEEK_DAYS_MAP.put(Cres.get().getString("dayThursday"), Calendar.THURSDAY);
		WEEK_DAYS_MAP.put(Cres.get().getString("dayFriday"), Calendar.FRIDAY);
		WEEK_DAYS_MAP.put(Cres.get().getString("daySaturday"), Calendar.SATURDAY);
		WEEK_DAYS_MAP.put(Cres.get().getString("daySunday"), Calendar.SUNDAY);
	}

	// a week has 7 days, so schedule table for week shift has 7 days defined
	private static final TableFormat VFT_WEEK_SCHEDULE = VFT_SCHEDULE.clone();
	static {
		// Setting both the minimum and maximum to 7 forces the table to hold exactly one row per
		// weekday.
		VFT_WEEK_SCHEDULE.setMinRecords(7);
		VFT_WEEK_SCHEDULE.setMaxRecords(7);
		FieldFormat dayOfWeek = FieldFormat.create("<" + VF_SCHEDULE_DAY_OF_WEEK + "><S><D=" + Lres.get().getString("dayOfWeek") + ">");
		dayOfWeek.setReadonly(true);
		// Index 0 makes the day name the first column.
		VFT_WEEK_SCHEDULE.addField(dayOfWeek, 0);

	}

	public WeekShiftContext(String name) {
		super(name, 0, VFT_WEEK_SHIFT);
	}

	@Override
	public void setupMyself() throws ContextException {
		super.setupMyself();
		setType(ContextUtils.constructType(ShiftContext.class, TYPE_WEEK));
	}

	@Override
	protected VariableDefinition getScheduleVariableDefinition() {
		VariableDefinition workdayOptionsVD = createScheduleVariableDefinition(VFT_WEEK_SCHEDULE);
		DataTable scheduleTable = new DataTable(VFT_WEEK_SCHEDULE);
		for (String day : WEEK_DAYS_MAP.keySet()) {
			// one default record per day of the week
			DataRecord dr = scheduleTable.addRecord();
			dr.setValue(VF_SCHEDULE_DAY_OF_WEEK, day);
		}
		workdayOptionsVD.setDefaultValue(scheduleTable);
		return workdayOptionsVD;
	}

	@Override
	protected void addDayEntry(Shift bean, DayShiftEntry entry, DataRecord dr, int index) {
		String dayOfWeek = dr.getString(VF_SCHEDULE_DAY_OF_WEEK);
		// The stored name must match a WEEK_DAYS_MAP key exactly; for example, the localized
		// Monday name yields Calendar.MONDAY (2). The row index is not used.
		bean.addDayEntry(WEEK_DAYS_MAP.get(dayOfWeek), entry);
	}
}
