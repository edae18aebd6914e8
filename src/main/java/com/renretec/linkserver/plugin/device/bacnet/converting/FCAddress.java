/*
 * Converts a BACnet Address to a one-row table of network number, IP text and port, and rebuilds
 * the Address from those three fields.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.util.IpAddressUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCAddress extends BacnetFormatConverter<Address> {
    
    public static final String V_NETWORK_NUMBER = "networkNumber";
    public static final String V_INET_ADDRESS = "inetAddress";
    public static final String V_PORT = "port";
    
    public static TableFormat FORMAT = new TableFormat(1, 1);
    static {
        FORMAT.addField('I', V_NETWORK_NUMBER, desc(V_NETWORK_NUMBER));
        // The "ip" editor is used for entering the address text.
        FORMAT.addField(FieldFormat.create(V_INET_ADDRESS, 'S', desc(V_INET_ADDRESS)).setEditor("ip"));
        FORMAT.addField('I', V_PORT, desc(V_PORT));
        FORMAT.setNamingExpression("{" + V_NETWORK_NUMBER + "} + ' ' + {" + V_INET_ADDRESS + "} + ':' + {" + V_PORT + "}");
    }
    
    public static final FCAddress INSTANCE = new FCAddress();
    
    public FCAddress() {
        super(Address.class);
    }
    
    @Override
    public TableFormat formatFor(Class<? extends Address> encodableClass, String name, String description) {
        return FORMAT;
    }
    
    @Override
    public DataTable toTable(Address value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        OctetString macAddress = value.getMacAddress();
        rec.setValue(V_NETWORK_NUMBER, value.getNetworkNumber().intValue());
        // If there is no MAC address, the record gets an empty address and port 0 instead of
        // failing.
        rec.setValue(V_INET_ADDRESS, macAddress == null ? "" : macAddress.toIpString());
        rec.setValue(V_PORT, macAddress == null ? 0 : macAddress.getPort());
        return rec.wrap();
    }
    
    @Override
    public Address toBean(DataTable table) {
        DataRecord rec = table.rec();
        // The IP text goes through IpAddressUtils.toIpAddress and, together with the port, becomes
        // the OctetString MAC of the new Address.
        return new Address(rec.getInt(V_NETWORK_NUMBER), new OctetString(IpAddressUtils.toIpAddress(rec.getString(V_INET_ADDRESS)), rec.getInt(V_PORT)));
    }
}
