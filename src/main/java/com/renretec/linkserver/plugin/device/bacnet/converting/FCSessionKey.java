/*
 * Converts a BACnet session key, made of key bytes plus a peer address, to and from a one-record
 * table. The table has a binary field for the bytes and a nested address table built by FCAddress.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.SessionKey;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCSessionKey extends BacnetFormatConverter<SessionKey> {
  public static final String V_SESSION_KEY = "sessionKey";
  public static final String V_PEER_ADDRESS = "peerAddress";
  public static TableFormat FORMAT = new TableFormat(1, 1);
  public static final FCSessionKey INSTANCE;
  
  static {
    // Sample address used only to build the default of the peer address field.
    Address defAddress = new Address(new byte[] { 127, 0, 0, 1 }, 47808);
    FORMAT.addField(FieldFormat.create("sessionKey", 'A', desc("sessionKey")));
    FORMAT.addField(FieldFormat.create(FCSessionKey.V_PEER_ADDRESS, 'T', desc(FCSessionKey.V_PEER_ADDRESS), FCAddress.INSTANCE
        .toTable(defAddress)));
    INSTANCE = new FCSessionKey();
  }
  
  public FCSessionKey() {
    super(SessionKey.class);
  }
  
  public TableFormat formatFor(Class<? extends SessionKey> encodableClass, String name, String description) {
    return FORMAT;
  }
  
  public DataTable toTable(SessionKey value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    // The key's bytes are wrapped in Data for the binary field; toBean unwraps them into an
    // OctetString again.
    rec.setValue("sessionKey", new Data(value.getSessionKey().getBytes()));
    rec.setValue(V_PEER_ADDRESS, FCAddress.INSTANCE.toTable(value.getPeerAddress()));
    return rec.wrap();
  }
  
  public SessionKey toBean(DataTable table) {
    DataRecord rec = table.rec();
    return new SessionKey(new OctetString(rec.getData("sessionKey").getData()), 
        FCAddress.INSTANCE.toBean(rec.getDataTable(V_PEER_ADDRESS)));
  }
}
