/*
 * Converts a TimeStamp, which holds one of a time, a sequence number or a date-time, into a record
 * with a "type" selector and one column per choice, and back. Nested time and date-time values go
 * through FCTime and FCDateTime, so their table layouts appear inside this record. The bindings
 * hide the columns that do not match the type.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.apache.commons.lang.WordUtils;

public class FCTimeStamp extends BacnetFormatConverter<TimeStamp>
{
	/**
	 * Type codes stored in the "type" column; toTable, toBean, the bindings and the naming
	 * expression all rely on 0, 1 and 2 meaning time, sequence number and date-time.
	 */
	public static final int TIME = 0;

	public static final int SEQUENCE_NUMBER = 1;

	public static final int DATE_TIME = 2;

	public static final String V_TIME = "time";

	public static final String V_SEQUENCE_NUMBER = "sequenceNumber";

	public static final String V_DATE_TIME = "dateTime";

	public static final TableFormat FORMAT = new TableFormat(1, 1);

	static
	{

		FORMAT.addField(FieldFormat.create("type", 'I', WordUtils.capitalize("type")).addSelectionValue(TIME,
				desc(V_TIME)).addSelectionValue(SEQUENCE_NUMBER, desc(V_SEQUENCE_NUMBER)).addSelectionValue(DATE_TIME,
				desc(V_DATE_TIME)));
		// The default nested tables built from a zero Time and a DateTime of 0L fix the layout of
		// the time and date-time columns.
		FORMAT.addField(FieldFormat.create(V_TIME, 'T', desc(V_TIME), FCTime.INSTANCE.toTable(new Time(0, 0, 0, 0))));
		FORMAT.addField('L', V_SEQUENCE_NUMBER, desc(V_SEQUENCE_NUMBER));
		FORMAT.addField(FieldFormat.create(V_DATE_TIME, 'T', desc(V_DATE_TIME), FCDateTime.INSTANCE.toTable(new DateTime(0L))));

		FORMAT.addBinding(V_TIME + "#hidden", "{type} !=" + TIME);
		FORMAT.addBinding(V_SEQUENCE_NUMBER + "#hidden", "{type} !=" + SEQUENCE_NUMBER);
		FORMAT.addBinding(V_DATE_TIME + "#hidden", "{type} !=" + DATE_TIME);

		String sequenceNumberOrDate = "{type} == 1 ? {sequenceNumber} : description({dateTime})";
		// For example, a record of type 1 with sequence number 42 is named 42, while types 0 and 2
		// use the description of the nested table.
		FORMAT.setNamingExpression(
				"{type} == 0 ? description({time}) : ( {type} == 1 ? {sequenceNumber} : description({dateTime}) )");
	}

	public static final FCTimeStamp INSTANCE = new FCTimeStamp();

	public FCTimeStamp()
	{
		super(TimeStamp.class);
	}

	public TableFormat formatFor(Class<? extends TimeStamp> encodableClass, String name, String description)
	{
		return FORMAT;
	}

	public DataTable toTable(TimeStamp value, TableFormat format)
	{
		DataRecord rec = new DataRecord(format);
		// Date-time is tested first, and a value that matches none of the three choices raises
		// IllegalStateException instead of producing a record.
		if (value.isDateTime())
		{
			rec.setValue(V_DATE_TIME, FCDateTime.INSTANCE.toTable(value.getDateTime()));
			rec.setValue("type", DATE_TIME);
		}
		else if (value.isTime())
		{
			rec.setValue(V_TIME, FCTime.INSTANCE.toTable(value.getTime()));
			rec.setValue("type", TIME);
		}
		else if (value.isSequenceNumber())
		{
			rec.setValue(V_SEQUENCE_NUMBER, value.getSequenceNumber().longValue());
			rec.setValue("type", SEQUENCE_NUMBER);
		}
		else
		{
			throw new IllegalStateException("Unknown TimeStamp format");
		}
		return rec.wrap();
	}

	public TimeStamp toBean(DataTable table)
	{
		DataRecord rec = table.rec();
		Integer type = rec.getInt("type");
		if (type == DATE_TIME)
		{
			return new TimeStamp(FCDateTime.INSTANCE.toBean(rec.getDataTable(V_DATE_TIME)));
		}
		else if (type == TIME)
		{
			return new TimeStamp(FCTime.INSTANCE.toBean(rec.getDataTable(V_TIME)));
		}
		else
		{
			// Any code other than 2 or 0 is read as a sequence number.
			return new TimeStamp(new UnsignedInteger(rec.getLong(V_SEQUENCE_NUMBER)));
		}
	}

}
