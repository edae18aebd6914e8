/*
 * Converts a bacnet4j Time into a one-record table of hour, minute, second and hundredth integers
 * and back, copying the fields in the order the Time constructor takes them.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.primitive.Time;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCTime extends BacnetFormatConverter<Time>
{
	/**
	 * 255 is listed as a named selection value so it shows as "Unspecified", and because the
	 * selection values are extendable the fields also accept other numbers.
	 */
	public static final int UNSPECIFIED = 255;

	public static final String V_HOUR = "hour";

	public static final String V_HUNDREDTH = "hundredth";

	public static final String V_MINUTE = "minute";

	public static final String V_SECOND = "second";

	public static TableFormat FORMAT = new TableFormat(1, 1);

	static
	{
		FORMAT.addField(FieldFormat.create(V_HOUR, 'I', desc(V_HOUR)).setExtendableSelectionValues(true).addSelectionValue(
				UNSPECIFIED, "Unspecified"));
		FORMAT.addField(FieldFormat.create(V_MINUTE, 'I', desc(V_MINUTE)).setExtendableSelectionValues(true).addSelectionValue(
				UNSPECIFIED, "Unspecified"));
		FORMAT.addField(FieldFormat.create(V_SECOND, 'I', desc(V_SECOND)).setExtendableSelectionValues(true).addSelectionValue(
				UNSPECIFIED, "Unspecified"));
		FORMAT.addField(FieldFormat.create(V_HUNDREDTH, 'I', desc(V_HUNDREDTH)).setExtendableSelectionValues(true).addSelectionValue(
				UNSPECIFIED, "Unspecified"));
		// The name joins the selection-value descriptions of the four fields, e.g. a time with
		// hour 255 shows "Unspecified" in the hour position.
		FORMAT.setNamingExpression("{hour#svdesc} + ':' + {minute#svdesc} + ':' + {second#svdesc} + '.' + {hundredth#svdesc}");

	}

	public static final FCTime INSTANCE = new FCTime();

	public FCTime()
	{
		super(Time.class);
	}

	public TableFormat formatFor(Class<? extends Time> encodableClass, String name, String description)
	{
		return FORMAT;
	}

	public DataTable toTable(Time value, TableFormat format)
	{
		DataRecord rec = new DataRecord(format);
		// Each component is copied unchanged, e.g. 14:30:05.50 gives hour 14, minute 30, second 5
		// and hundredth 50, and 255 stays 255.
		rec.setValue(V_HOUR, value.getHour());
		rec.setValue(V_MINUTE, value.getMinute());
		rec.setValue(V_SECOND, value.getSecond());
		rec.setValue(V_HUNDREDTH, value.getHundredth());
		return rec.wrap();
	}

	public Time toBean(DataTable table)
	{
		DataRecord rec = table.rec();
		return new Time(rec.getInt(V_HOUR), rec.getInt(V_MINUTE), rec.getInt(V_SECOND), rec.getInt(V_HUNDREDTH));
	}
}
