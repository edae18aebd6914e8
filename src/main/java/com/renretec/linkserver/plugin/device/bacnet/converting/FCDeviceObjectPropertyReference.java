/*
 * Converts a bacnet4j DeviceObjectPropertyReference to a one-record table and back. The table
 * holds the object identifier, property identifier, optional array index and device identifier.
 * The two identifiers are nested FCObjectIdentifier tables, and the property identifier is a
 * nested FCEnumerated table. toBean reads them back in the constructor's argument order.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCDeviceObjectPropertyReference extends BacnetFormatConverter<DeviceObjectPropertyReference> {

  public static final String V_OBJECT_IDENTIFIER = "objectIdentifier";
  public static final String V_PROPERTY_ARRAY_INDEX = "propertyArrayIndex";
  public static final String V_DEVICE_IDENTIFIER = "deviceIdentifier";

  public static TableFormat FORMAT = new TableFormat(1, 1);

  static {
    FORMAT.addField('T', V_OBJECT_IDENTIFIER,   desc(V_OBJECT_IDENTIFIER),   FCObjectIdentifier.DEF_TABLE);
    // Reuses FCEnumerated's property-identifier field name and default. The nested table therefore
    // carries the PropertyIdentifier class name that toBean's cast depends on.
    FORMAT.addField('T', FCEnumerated.V_PROPERTY_IDENTIFIER, desc(FCEnumerated.V_PROPERTY_IDENTIFIER), FCEnumerated.DEF_PROPERTY_IDENTIFIER);
    // Given a null default and the extra true flag; the array index is optional, and both toTable
    // and toBean carry null through instead of a number.
    FORMAT.addField('L', V_PROPERTY_ARRAY_INDEX,desc(V_PROPERTY_ARRAY_INDEX),null, true);
    FORMAT.addField('T', V_DEVICE_IDENTIFIER,   desc(V_DEVICE_IDENTIFIER),   FCObjectIdentifier.DEF_TABLE);
  }

  public static final FCDeviceObjectPropertyReference INSTANCE = new FCDeviceObjectPropertyReference();

  public FCDeviceObjectPropertyReference() {
    super(DeviceObjectPropertyReference.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends DeviceObjectPropertyReference> encodableClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(DeviceObjectPropertyReference value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    rec.setValue(V_OBJECT_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getObjectIdentifier()));
    rec.setValue(FCEnumerated.V_PROPERTY_IDENTIFIER, FCEnumerated.INSTANCE.toTable(value.getPropertyIdentifier(), FCEnumerated.FORMAT_PROPERTY_IDENTIFIER));
    // An absent index is written as null and a present one as long, because an unsigned value may
    // exceed int.
    rec.setValue(V_PROPERTY_ARRAY_INDEX, value.getPropertyArrayIndex() == null ? null : value.getPropertyArrayIndex().longValue());
    rec.setValue(V_DEVICE_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getDeviceIdentifier()));
    return rec.wrap();
  }

  @Override
  public DeviceObjectPropertyReference toBean(DataTable table) {
    DataRecord rec = table.rec();
    // Read as Long rather than long, so a null index stays null instead of failing on unboxing.
    Long propertyArrayIndex = rec.getLong(V_PROPERTY_ARRAY_INDEX);
    return new DeviceObjectPropertyReference(FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_OBJECT_IDENTIFIER)),
      (PropertyIdentifier) FCEnumerated.INSTANCE.toBean(rec.getDataTable(FCEnumerated.V_PROPERTY_IDENTIFIER)),
      propertyArrayIndex == null ? null : new UnsignedInteger(propertyArrayIndex),
      FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_DEVICE_IDENTIFIER)));
  }
}
