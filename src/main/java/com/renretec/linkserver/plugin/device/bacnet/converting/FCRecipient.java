/*
 * Converts a BACnet recipient, either an object identifier or an address, to and from a one-record
 * table. The table has an integer type selector and one nested table per choice. Bindings hide the
 * field that does not match the selector, and the naming expression describes whichever choice is
 * set.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.Recipient;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.apache.commons.lang.WordUtils;

public class FCRecipient extends BacnetFormatConverter<Recipient> {
    public static final int OBJECT_IDENTIFIER = 0;
    public static final int ADDRESS = 1;
    public static final String V_OBJECT_IDENTIFIER = "objectIdentifier";
    public static final String V_ADDRESS = "address";
    public static final TableFormat FORMAT = new TableFormat(1, 1);
    public static final FCRecipient INSTANCE;

    static {
        // Sample address used only to build the default of the address field.
        Address defAddress = new Address(new byte[]{127, 0, 0, 1}, 47808);

        // Selector values 0 and 1 match OBJECT_IDENTIFIER and ADDRESS, which the bindings and
        // naming expression below also use as literals.
        FORMAT.addField(FieldFormat.create("type", 'I', WordUtils.capitalize("type")).addSelectionValue(Integer.valueOf(OBJECT_IDENTIFIER), BacnetFormatConverter.desc("objectIdentifier")).addSelectionValue(Integer.valueOf(ADDRESS), BacnetFormatConverter.desc("address")));
        FORMAT.addField(FieldFormat.create("objectIdentifier", 'T', BacnetFormatConverter.desc("objectIdentifier"), FCObjectIdentifier.DEF_TABLE));
        FORMAT.addField(FieldFormat.create("address", 'T', BacnetFormatConverter.desc("address"), FCAddress.INSTANCE.toTable(defAddress)));
        FORMAT.addBinding("objectIdentifier#hidden", "{type} !=0");
        FORMAT.addBinding("address#hidden", "{type} !=1");
        FORMAT.setNamingExpression("{type} == 0 ? description({objectIdentifier}) : description({address})");
        INSTANCE = new FCRecipient();
    }

    public FCRecipient() {
        super(Recipient.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends Recipient> encodableClass, String name, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(Recipient value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        // Only the chosen field is set; the other keeps its format default and is hidden by its
        // binding.
        if (value.isObjectIdentifier()) {
            rec.setValue("objectIdentifier", FCObjectIdentifier.INSTANCE.toTable(value.getObjectIdentifier()));
            rec.setValue("type", Integer.valueOf(OBJECT_IDENTIFIER));
        } else {
            rec.setValue("address", FCAddress.INSTANCE.toTable(value.getAddress()));
            rec.setValue("type", Integer.valueOf(ADDRESS));
        }
        return rec.wrap();
    }

    @Override
    public Recipient toBean(DataTable table) {
        DataRecord rec = table.rec();
        Integer type = rec.getInt("type");
        // Type 0 yields an object-identifier recipient; any other value, not just 1, is read as an
        // address.
        if (type.intValue() == OBJECT_IDENTIFIER) {
            return new Recipient(FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable("objectIdentifier")));
        }
        return new Recipient(FCAddress.INSTANCE.toBean(rec.getDataTable("address")));
    }
}
