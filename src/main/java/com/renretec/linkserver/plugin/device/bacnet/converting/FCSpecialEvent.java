/*
 * Converts a SpecialEvent to and from a record holding a "type" selector, two alternative period
 * columns, a list of time values and an event priority. The period is either a calendar object
 * reference, converted by FCObjectIdentifier, or a calendar entry, converted by FCCalendarEntry.
 * toTable fills only the column for the period the event carries and records its type code, and
 * toBean picks the constructor by that code. Time values pass through FCDailySchedule's static
 * helpers in both directions, and the priority is kept as a long.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.constructed.CalendarEntry;
import com.serotonin.bacnet4j.type.constructed.DailySchedule;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.SpecialEvent;
import com.serotonin.bacnet4j.type.constructed.TimeValue;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Arrays;

import org.apache.commons.lang.WordUtils;

public class FCSpecialEvent extends BacnetFormatConverter<SpecialEvent>
{
	public static final int CALENDAR_REFERENCE = 0;

	public static final int CALENDAR_ENTRY = 1;

	public static final String V_CALENDAR_REFERENCE = "calendarReference";

	public static final String V_CALENDAR_ENTRY = "calendarEntry";

	public static final String V_TIME_VALUES = "timeValues";

	public static final String V_EVENT_PRIORITY = "eventPriority";

	public static final TableFormat FORMAT = new TableFormat(1, 1);

	static
	{
		// These default tables give the nested columns their default content and layout: a
		// calendar entry for one date and a daily schedule with a single midnight entry of value
		// 0.
		DataTable defCalendarEntry = FCCalendarEntry.INSTANCE.toTable(new CalendarEntry(new Date(2000, Month.JANUARY,
				1, DayOfWeek.MONDAY)));
		DailySchedule defSchedule = new DailySchedule(new SequenceOf<>(Arrays.asList(new TimeValue(new Time(0, 0, 0, 0),
				new UnsignedInteger(0)))));
		FORMAT
				.addField(FieldFormat.create("type", 'I', WordUtils.capitalize("type")).addSelectionValue(CALENDAR_REFERENCE,
						desc(V_CALENDAR_REFERENCE)).addSelectionValue(CALENDAR_ENTRY, desc(V_CALENDAR_ENTRY)));
		FORMAT.addField(FieldFormat.create(V_CALENDAR_REFERENCE, 'T', desc(V_CALENDAR_REFERENCE),
				FCObjectIdentifier.DEF_TABLE));
		FORMAT.addField(FieldFormat.create(V_CALENDAR_ENTRY, 'T', desc(V_CALENDAR_ENTRY), defCalendarEntry));
		FORMAT.addField(FieldFormat.create(V_TIME_VALUES, 'T', desc(V_TIME_VALUES), FCDailySchedule.INSTANCE.toTable(
				defSchedule)));
		FORMAT.addField(FieldFormat.create(V_EVENT_PRIORITY, 'L', desc(V_TIME_VALUES)));

		// Only the period column that matches the type is shown; time values and priority stay
		// visible for both types.
		FORMAT.addBinding(V_CALENDAR_REFERENCE + "#hidden", "{type} !=" + CALENDAR_REFERENCE);
		FORMAT.addBinding(V_CALENDAR_ENTRY + "#hidden", "{type} !=" + CALENDAR_ENTRY);

	}

	public static final FCSpecialEvent INSTANCE = new FCSpecialEvent();

	public FCSpecialEvent()
	{
		super(SpecialEvent.class);
	}

	/**
	 * The arguments are ignored and the shared static FORMAT is returned.
	 */
	public TableFormat formatFor(Class<? extends SpecialEvent> encodableClass, String name, String description)
	{
		return FORMAT;
	}

	public DataTable toTable(SpecialEvent value, TableFormat format)
	{
		DataRecord rec = new DataRecord(format);
		if (value.isCalendarReference())
		{
			rec.setValue(V_CALENDAR_REFERENCE, FCObjectIdentifier.INSTANCE.toTable(value.getCalendarReference()));
			rec.setValue("type", CALENDAR_REFERENCE);
		}
		else
		{
			rec.setValue(V_CALENDAR_ENTRY, FCCalendarEntry.INSTANCE.toTable(value.getCalendarEntry()));
			rec.setValue("type", CALENDAR_ENTRY);
		}
		// Time values are written in FCDailySchedule.FORMAT whatever format was passed in; toBean
		// hands this nested table back to FCDailySchedule.sToBean.
		rec.setValue(V_TIME_VALUES, FCDailySchedule.sToTable(value.getListOfTimeValues(), FCDailySchedule.FORMAT));
		rec.setValue(V_EVENT_PRIORITY, value.getEventPriority().longValue());

		return rec.wrap();
	}

	public SpecialEvent toBean(DataTable table)
	{
		DataRecord rec = table.rec();
		Integer type = rec.getInt("type");
		// Time values and priority are read first because both constructors below need them.
		SequenceOf<TimeValue> timeValuesSequence = FCDailySchedule.sToBean(rec.getDataTable(V_TIME_VALUES));
		UnsignedInteger eventPriority = new UnsignedInteger(rec.getLong(V_EVENT_PRIORITY));

		// Type 0 builds a calendar-reference event; any other code, including an unknown one, is
		// read as a calendar entry.
		if (type == CALENDAR_REFERENCE)
		{
			return new SpecialEvent(FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_CALENDAR_REFERENCE)),
					timeValuesSequence, eventPriority);
		}
		return new SpecialEvent(FCCalendarEntry.INSTANCE.toBean(rec.getDataTable(V_CALENDAR_ENTRY)), timeValuesSequence, eventPriority);

	}
}
