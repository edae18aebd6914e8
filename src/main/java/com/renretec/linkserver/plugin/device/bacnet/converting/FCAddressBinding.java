/*
 * Converts an AddressBinding, which pairs a device object identifier with its address, to a
 * one-row table that holds both as nested tables. It converts back through the object-identifier
 * and address converters.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.AddressBinding;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCAddressBinding extends BacnetFormatConverter<AddressBinding> {
    
    public static final String V_OBJECT_IDENTIFIER = "objectIdentifier";
    public static final String V_ADDRESS = "address";
    
    public static final TableFormat FORMAT = new TableFormat(1, 1);
    static {
        // Sample address used only to build the default nested table for the address field.
        Address defAddress = new Address(new byte[]{127, 0, 0, 1}, 47808);
        FORMAT.addField(FieldFormat.create(V_OBJECT_IDENTIFIER, 'T', desc(V_OBJECT_IDENTIFIER), FCObjectIdentifier.DEF_TABLE));
        FORMAT.addField(FieldFormat.create(V_ADDRESS, 'T', desc(V_ADDRESS), FCAddress.INSTANCE.toTable(defAddress)));
        // Names a row by joining the descriptions of the two nested tables with a dash.
        FORMAT.setNamingExpression("description({" + V_OBJECT_IDENTIFIER + "}) + ' - ' + description({" + V_ADDRESS + "})");
    }
    
    public static final FCAddressBinding INSTANCE = new FCAddressBinding();
    
    public FCAddressBinding() {
        super(AddressBinding.class);
    }
    
    @Override
    public TableFormat formatFor(Class<? extends AddressBinding> encodableClass, String name, String description) {
        return FORMAT;
    }
    
    @Override
    public DataTable toTable(AddressBinding value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        // The device object identifier is stored under the key "objectIdentifier".
        rec.setValue(V_OBJECT_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getDeviceObjectIdentifier()));
        rec.setValue(V_ADDRESS, FCAddress.INSTANCE.toTable(value.getDeviceAddress()));
        return rec.wrap();
    }
    
    @Override
    public AddressBinding toBean(DataTable table) {
        DataRecord rec = table.rec();
        // Both nested tables must be present, and each is rebuilt by its own converter.
        return new AddressBinding(FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_OBJECT_IDENTIFIER)), FCAddress.INSTANCE.toBean(rec.getDataTable(V_ADDRESS)));
    }
    
}
