/*
 * Maps a ShedLevel, which holds one of a percent, a level or an amount, onto one record with a
 * "type" selector and one column per choice. toTable fills only the column for the value's choice
 * type and stores the type code, and toBean reads the code back to pick the matching constructor.
 * The bindings on the shared FORMAT hide the columns that do not match the selected type.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.ShedLevel;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.HashMap;

import org.apache.commons.lang.WordUtils;

public class FCShedLevel extends BacnetFormatConverter<ShedLevel>
{
	public static final int PERCENT = 0;

	public static final int LEVEL = 1;

	public static final int AMOUNT = 2;

	public static final String V_PERCENT = "percent";

	public static final String V_LEVEL = "level";

	public static final String V_AMOUNT = "amount";

	public static final TableFormat FORMAT = new TableFormat(1, 1);

	static
	{
		// Selection labels for the type codes; the keys are the same PERCENT, LEVEL and AMOUNT
		// constants that toTable, toBean and the bindings use, so all of them must stay in step.
		HashMap<Object, String> types = new HashMap<Object, String>()
		{
			{
				put(PERCENT, "Percent");
				put(LEVEL, "Level");
				put(AMOUNT, "Amount");
			}
		};

		FORMAT.addField(FieldFormat.create("type", 'I', WordUtils.capitalize("type")).setSelectionValues(types));
		FORMAT.addField('L', V_PERCENT, desc(V_PERCENT));
		FORMAT.addField('L', V_LEVEL, desc(V_LEVEL));
		// Percent and level are stored as longs taken from unsigned integers, while amount is a
		// float taken from a Real.
		FORMAT.addField('F', V_AMOUNT, desc(V_AMOUNT));

		// Only the field matching the selected choice type is shown
		FORMAT.addBinding(V_PERCENT + "#hidden", "{type} !=" + PERCENT);
		FORMAT.addBinding(V_LEVEL + "#hidden", "{type} !=" + LEVEL);
		FORMAT.addBinding(V_AMOUNT + "#hidden", "{type} !=" + AMOUNT);

		String levelOrAmount = "{type} == 1 ? {level} : { amount }";
		// The name shows the active value, e.g. a record of type 1 with level 3 is named 3.
		FORMAT.setNamingExpression("{type} == 0 ? { percent } : ( {type} == 1 ? {level} : { amount } )");
	}

	public static final FCShedLevel INSTANCE = new FCShedLevel();

	public FCShedLevel()
	{
		super(ShedLevel.class);
	}

	public TableFormat formatFor(Class<? extends ShedLevel> encodableClass, String name, String description)
	{
		return FORMAT;
	}

	public DataTable toTable(ShedLevel value, TableFormat format)
	{
		DataRecord rec = new DataRecord(format);
		int type = value.getChoiceType();
		switch (type)
		{
			case PERCENT:
				rec.setValue(V_PERCENT, value.getPercent().longValue());
				break;
			case LEVEL:
				rec.setValue(V_LEVEL, value.getLevel().longValue());
				break;
			case AMOUNT:
				rec.setValue(V_AMOUNT, value.getAmount().floatValue());
				break;
		}
		// The type code is written even when it matches none of the cases, and then no value
		// column is filled.
		rec.setValue("type", type);

		return rec.wrap();
	}

	public ShedLevel toBean(DataTable table)
	{
		DataRecord rec = table.rec();
		Integer type = rec.getInt("type");
		switch (type)
		{
			case PERCENT:
				// The boolean tells the ShedLevel constructor whether the unsigned value is a
				// percent (true) or a level (false).
				return new ShedLevel(new UnsignedInteger(rec.getLong(V_PERCENT)), true);
			case LEVEL:
				return new ShedLevel(new UnsignedInteger(rec.getLong(V_LEVEL)), false);
			// Any type code other than 0 or 1 is read back as an amount.
			default:
				return new ShedLevel(new Real(rec.getFloat(V_AMOUNT)));
		}
	}
}
