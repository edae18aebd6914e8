/*
 * Converts a BACnet object property reference into a one-record table with a nested object
 * identifier, a nested property identifier and an optional array index. In both directions, each
 * nested part is handed to the object identifier converter or the enumerated converter. The index
 * stays null when the reference has none, so a reference without an index comes back from the
 * round trip still without one.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCObjectPropertyReference extends BacnetFormatConverter<ObjectPropertyReference> {

    public static final String V_OBJECT_IDENTIFIER = "objectIdentifier";
    public static final String V_PROPERTY_ARRAY_INDEX = "propertyArrayIndex";
    public static TableFormat FORMAT = new TableFormat(1, 1);


    static {
        // Reading the object identifier converter's DEF_TABLE and the enumerated converter's
        // default here makes Java initialise those classes first, so their defaults exist when
        // this format is built.
        FORMAT.addField('T', V_OBJECT_IDENTIFIER,
                FCObjectPropertyReference.desc(FCObjectPropertyReference.V_OBJECT_IDENTIFIER
                ), FCObjectIdentifier.DEF_TABLE);
        FORMAT.addField('T', "propertyIdentifier",
                FCObjectPropertyReference.desc("propertyIdentifier"),
                FCEnumerated.DEF_PROPERTY_IDENTIFIER);
        // The default given here is null, matching the null that toTable writes when the reference
        // has no array index.
        FORMAT.addField('L', V_PROPERTY_ARRAY_INDEX,
                FCObjectPropertyReference.desc(FCObjectPropertyReference.V_PROPERTY_ARRAY_INDEX),
                null, true);
        // With array index 3 the name ends in " 3"; with a null index, nothing is appended after
        // the property description.
        FORMAT.setNamingExpression("description({" + V_OBJECT_IDENTIFIER + "}) + ' ' + description({propertyIdentifier})" +
                " + ({" + V_PROPERTY_ARRAY_INDEX + "} != null ? ' ' + {" + V_PROPERTY_ARRAY_INDEX + "} : '')");
    }

    public static final FCObjectPropertyReference INSTANCE = new FCObjectPropertyReference();

    public FCObjectPropertyReference() {
        super(ObjectPropertyReference.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends ObjectPropertyReference> encodableClass, String id, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(ObjectPropertyReference value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        rec.setValue(V_OBJECT_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getObjectIdentifier()));
        rec.setValue("propertyIdentifier", FCEnumerated.INSTANCE.toTable(value.getPropertyIdentifier(), FCEnumerated.FORMAT_PROPERTY_IDENTIFIER));
        rec.setValue(V_PROPERTY_ARRAY_INDEX, value.getPropertyArrayIndex() != null ? value.getPropertyArrayIndex().longValue() : null);
        return rec.wrap();
    }

    @Override
    public ObjectPropertyReference toBean(DataTable table) {
        DataRecord rec = table.rec();
        Long propertyArrayIndex = rec.getLong(V_PROPERTY_ARRAY_INDEX);
        return new ObjectPropertyReference(FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_OBJECT_IDENTIFIER)),
                (PropertyIdentifier)FCEnumerated.INSTANCE.toBean(rec.getDataTable("propertyIdentifier")),
                propertyArrayIndex != null ? new UnsignedInteger(propertyArrayIndex) : null
        );
    }

}
