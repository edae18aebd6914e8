/*
 * Converts a bacnet4j SetpointReference to and from a one-field data table whose only column holds
 * the nested table built by FCObjectPropertyReference. toTable and toBean both hand the inner
 * reference to FCObjectPropertyReference.INSTANCE, so that converter's layout decides what the
 * nested field contains.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.SetpointReference;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCSetpointReference extends BacnetFormatConverter<SetpointReference>
{
	public static final String V_SETPOINT_REFERENCE = "setpointReference";

	public static TableFormat FORMAT = new TableFormat(1, 1);

	static
	{
		// The device-0 objectName reference only supplies the nested field's default table, so the
		// field's format matches what FCObjectPropertyReference produces.
		ObjectPropertyReference defObjectPropertyReference =
				new ObjectPropertyReference(new ObjectIdentifier(ObjectType.device, 0), PropertyIdentifier.objectName);
		FORMAT.addField('T', V_SETPOINT_REFERENCE, desc(V_SETPOINT_REFERENCE),
				FCObjectPropertyReference.INSTANCE.toTable(defObjectPropertyReference));
		// The record is named after the description of its nested reference table rather than
		// after a plain value.
		FORMAT.setNamingExpression("description({setpointReference})");
	}

	public static final FCSetpointReference INSTANCE = new FCSetpointReference();

	public FCSetpointReference()
	{
		super(SetpointReference.class);
	}

	/**
	 * The arguments are ignored and every caller gets the same shared static FORMAT, so a change
	 * to it affects every table this converter builds.
	 */
	public TableFormat formatFor(Class<? extends SetpointReference> encodableClass, String name,
			String description)
	{
		return FORMAT;
	}

	public DataTable toTable(SetpointReference value, TableFormat format)
	{
		DataRecord rec = new DataRecord(format);
		rec.setValue(V_SETPOINT_REFERENCE, FCObjectPropertyReference.INSTANCE.toTable(value.getSetpointReference()));
		return rec.wrap();
	}

	public SetpointReference toBean(DataTable table)
	{
		DataRecord rec = table.rec();
		return new SetpointReference(FCObjectPropertyReference.INSTANCE.toBean(rec.getDataTable(V_SETPOINT_REFERENCE)));
	}
}
