/*
 * Converts a SignedInteger to and from a one-column table whose column name and description come
 * from the caller of formatFor.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCSignedInteger extends BacnetFormatConverter<SignedInteger>
{
	public static final FCSignedInteger INSTANCE = new FCSignedInteger();

	public FCSignedInteger()
	{
		super(SignedInteger.class);
	}

	public TableFormat formatFor(Class<? extends SignedInteger> encodableClass, String name, String description)
	{
		// A fresh format is built on each call because the column is named after the name
		// argument, which also forms the naming expression so the record shows its value.
		TableFormat format = new TableFormat(1, 1);
		format.addField(FieldFormat.create(name, 'L', description));
		format.setNamingExpression("{" + name + "}");
		return format;
	}

	public DataTable toTable(SignedInteger value, TableFormat format)
	{
		DataRecord rec = new DataRecord(format);
		// Index 0 is used instead of the name, so toTable and toBean work with any format
		// formatFor builds, whatever the column is called.
		rec.setValue(0, value.longValue());
		return rec.wrap();
	}

	public SignedInteger toBean(DataTable table)
	{
		DataRecord rec = table.rec();
		return new SignedInteger(rec.getLong(0));
	}
}
