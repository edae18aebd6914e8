/*
 * Converts a BACnet property reference to and from a one-record data table. The table holds the
 * property identifier as a nested enumerated table and an optional array index as a long. toTable
 * and toBean mirror each other, so a reference read back from a table made here carries the same
 * identifier and index.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCPropertyReference extends BacnetFormatConverter<PropertyReference> {
    public static final String V_PROPERTY_ARRAY_INDEX = "propertyArrayIndex";
    /**
     * Shared by every call, because formatFor ignores its arguments; FCReadAccessSpecification
     * copies it for its list of references.
     */
    public static TableFormat FORMAT = new TableFormat(1, 1);
    public static final FCPropertyReference INSTANCE;

    static {
        FORMAT.addField('T', "propertyIdentifier", desc("propertyIdentifier"), FCEnumerated.DEF_PROPERTY_IDENTIFIER);
        // A null in this array index field stands for a reference with no index, both when writing
        // and when reading.
        FORMAT.addField('L', V_PROPERTY_ARRAY_INDEX, desc(V_PROPERTY_ARRAY_INDEX), null, true);
        INSTANCE = new FCPropertyReference();
    }

    public FCPropertyReference() {
        super(PropertyReference.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends PropertyReference> encodableClass, String name, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(PropertyReference value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        rec.setValue("propertyIdentifier", FCEnumerated.INSTANCE.toTable(value.getPropertyIdentifier(), FCEnumerated.FORMAT_PROPERTY_IDENTIFIER));
        // The UnsignedInteger is widened to a long, so index 3 is stored as 3L; a missing index
        // stays null.
        rec.setValue(V_PROPERTY_ARRAY_INDEX, value.getPropertyArrayIndex() != null ? value.getPropertyArrayIndex().longValue() : null);
        return rec.wrap();
    }

    @Override
    public PropertyReference toBean(DataTable table) {
        DataRecord rec = table.rec();
        PropertyIdentifier propertyIdentifier = (PropertyIdentifier) FCEnumerated.INSTANCE.toBean(rec.getDataTable("propertyIdentifier"));
        Long propertyArrayIndex = rec.getLong(V_PROPERTY_ARRAY_INDEX);
        // The stored long is wrapped back into an UnsignedInteger, so 3L yields index 3 again.
        return new PropertyReference(propertyIdentifier, propertyArrayIndex != null ? new UnsignedInteger(propertyArrayIndex.longValue()) : null);
    }
}
