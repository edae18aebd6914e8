/*
 * Maps a BACnet object identifier to a one-record table with a nested enumerated object type and
 * an integer instance number, and back again. Unlike the record converters, it does not call
 * encodeToRecord, so toBean must rebuild the identifier explicitly from exactly these two fields.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

public class FCObjectIdentifier extends BacnetFormatConverter<ObjectIdentifier> {

    public static final String V_OBJECT_TYPE = "objectType";
    public static final String V_INSTANCE_NUMBER = "instanceNumber";
    public static final TableFormat FORMAT_OBJECT_TYPE = FCEnumerated.INSTANCE.formatFor(ObjectType.class, FCObjectIdentifier.V_OBJECT_TYPE, FCObjectIdentifier.desc(FCObjectIdentifier.V_OBJECT_TYPE));
    public static final TableFormat FORMAT = new TableFormat(1, 1);

    static {
        DataTable defObjectType = FCEnumerated.INSTANCE.toTable(ObjectType.analogValue, FORMAT_OBJECT_TYPE);
        FORMAT.addField(FieldFormat.create(V_OBJECT_TYPE, 'T', FCObjectIdentifier.desc(FCObjectIdentifier.V_OBJECT_TYPE), defObjectType));
        // The validator limits the instance number to the range 0 to 4194303, so values such as
        // 4194304 or -1 are refused.
        FORMAT.addField(FieldFormat.create(V_INSTANCE_NUMBER, 'I', FCObjectIdentifier.desc(FCObjectIdentifier.V_INSTANCE_NUMBER))
                .addValidator(new LimitsValidator(0, 4194303)));
        // The display name is the object type's description, then a space, then the number; for
        // example, analogValue with instance 7 shows that type's description followed by " 7".
        FORMAT.setNamingExpression("description({" + V_OBJECT_TYPE + "}) + ' ' +  {" + V_INSTANCE_NUMBER + "}");
    }

    public static final FCObjectIdentifier INSTANCE = new FCObjectIdentifier();
    /**
     * This line must come after INSTANCE, which it calls. Other converters, such as the object
     * property reference converter, use this device-0 table as a field default.
     */
    public static final DataTable DEF_TABLE = INSTANCE.toTable(new ObjectIdentifier(com.serotonin.bacnet4j.type.enumerated.ObjectType.device, 0));  //default value of this field


    public FCObjectIdentifier() {
        super(ObjectIdentifier.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends ObjectIdentifier> encodableClass, String id, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(ObjectIdentifier value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        rec.setValue(V_OBJECT_TYPE, FCEnumerated.INSTANCE.toTable(value.getObjectType(), FORMAT_OBJECT_TYPE));
        rec.setValue(V_INSTANCE_NUMBER, value.getInstanceNumber());
        return rec.wrap();
    }

    @Override
    public ObjectIdentifier toBean(DataTable table) {
        DataRecord rec = table.rec();
        return new ObjectIdentifier((ObjectType)FCEnumerated.INSTANCE.toBean(rec.getDataTable(V_OBJECT_TYPE)),
                rec.getInt(V_INSTANCE_NUMBER)
        );
    }
}
