/*
 * Converts a VtSession into a record of local and remote session ids plus the remote address, and
 * back; the address is nested as a table made by FCAddress. Session ids travel as ints: toTable
 * takes intValue of each UnsignedInteger, and toBean wraps the stored ints in new UnsignedInteger
 * objects.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.VtSession;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCVtSession extends BacnetFormatConverter<VtSession>
{
	public static final String V_LOCAL_VT_SESSION_ID = "localVtSessionId";
	public static final String V_REMOTE_VT_SESSION_ID = "remoteVtSessionId";
	public static final String V_REMOTE_VT_ADDRESS = "remoteVtAddress";

	public static TableFormat FORMAT = new TableFormat(1, 1);

	static
	{
		// This address, network 0 with a four-byte zero address and port 47808, is converted by
		// FCAddress only to give the address column its default nested table.
		Address address = new Address(0, new byte[]{0, 0, 0, 0}, 47808);
		FORMAT.addField('I', V_LOCAL_VT_SESSION_ID, desc(V_LOCAL_VT_SESSION_ID));
		FORMAT.addField('I', V_REMOTE_VT_SESSION_ID, desc(V_REMOTE_VT_SESSION_ID));
		FORMAT.addField('T', V_REMOTE_VT_ADDRESS, desc(V_REMOTE_VT_ADDRESS), FCAddress.INSTANCE.toTable(address));
	}

	public static final FCVtSession INSTANCE = new FCVtSession();

	public FCVtSession()
	{
		super(VtSession.class);
	}

	public TableFormat formatFor(Class<? extends VtSession> encodableClass, String name, String description)
	{
		// The arguments are ignored and all callers share the static FORMAT.
		return FORMAT;
	}

	public DataTable toTable(VtSession value, TableFormat format)
	{
		DataRecord rec = new DataRecord(format);
		rec.setValue(V_LOCAL_VT_SESSION_ID, value.getLocalVtSessionId().intValue());
		rec.setValue(V_REMOTE_VT_SESSION_ID, value.getRemoteVtSessionId().intValue());
		rec.setValue(V_REMOTE_VT_ADDRESS, FCAddress.INSTANCE.toTable(value.getRemoteVtAddress()));
		return rec.wrap();
	}

	public VtSession toBean(DataTable table)
	{
		DataRecord rec = table.rec();
		return new VtSession(new UnsignedInteger(rec.getInt(V_LOCAL_VT_SESSION_ID)), new UnsignedInteger(rec.getInt(V_REMOTE_VT_SESSION_ID)), FCAddress.INSTANCE.toBean(rec
				.getDataTable(V_REMOTE_VT_ADDRESS)));
	}
}
