/*
 * Converts an UnsignedInteger to and from a two-column table whose hidden first column holds the
 * value's runtime class name and whose second column holds the value as a long.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCUnsignedInteger extends BacnetFormatConverter<UnsignedInteger>
{
	public static final FCUnsignedInteger INSTANCE = new FCUnsignedInteger();

	public FCUnsignedInteger()
	{
		super(UnsignedInteger.class);
	}

	public TableFormat formatFor(Class<? extends UnsignedInteger> encodableClass, String name, String description)
	{
		TableFormat format = new TableFormat(1, 1);
		// Hidden field keeps the concrete class so toBean can recreate the same subclass
		format.addField(FieldFormat.create("valueClassName", 'S', desc("valueClassName"), UnsignedInteger.class.getName()).setHidden(true));
		// The value column is named by the caller, but toTable and toBean address it by index 1,
		// so it must stay second, after the class-name column.
		format.addField(FieldFormat.create(name, 'L', description));
		format.setNamingExpression("{" + name + "}");
		return format;
	}

	public DataTable toTable(UnsignedInteger value, TableFormat format)
	{
		DataRecord rec = new DataRecord(format);
		// getClass records the actual subclass and not only UnsignedInteger; toBean passes this
		// name, with column index 1, to instantiateWithIntOrLong.
		rec.setValue(0, value.getClass().getName());
		rec.setValue(1, value.longValue());
		return rec.wrap();
	}

	public UnsignedInteger toBean(DataTable table)
	{
		DataRecord rec = table.rec();
		final String className = rec.getString("valueClassName");
		return (UnsignedInteger) instantiateWithIntOrLong(className, rec, 1);
	}
}
