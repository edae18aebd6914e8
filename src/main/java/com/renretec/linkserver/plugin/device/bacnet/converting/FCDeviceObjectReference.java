/*
 * Converts a bacnet4j DeviceObjectReference to a one-record table of two nested object-identifier
 * tables, device first and object second, and back. toTable fills both through FCObjectIdentifier.
 * toBean reads them by name and passes them to the constructor, device first and then object.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.DeviceObjectReference;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCDeviceObjectReference extends BacnetFormatConverter<DeviceObjectReference> {

  public static final String V_OBJECT_IDENTIFIER = "objectIdentifier";
  public static final String V_DEVICE_IDENTIFIER = "deviceIdentifier";

  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    FORMAT.addField(FieldFormat.create(V_DEVICE_IDENTIFIER, 'T', desc(V_DEVICE_IDENTIFIER), FCObjectIdentifier.DEF_TABLE));
    FORMAT.addField(FieldFormat.create(V_OBJECT_IDENTIFIER, 'T', desc(V_OBJECT_IDENTIFIER), FCObjectIdentifier.DEF_TABLE));
    // Names a row by the description of the device identifier table, a space, and then the
    // description of the object identifier table.
    FORMAT.setNamingExpression( "description({" + V_DEVICE_IDENTIFIER + "}) + ' ' + " + "description({" + V_OBJECT_IDENTIFIER +"})");
  }

  public static final FCDeviceObjectReference INSTANCE = new FCDeviceObjectReference();

  public FCDeviceObjectReference() {
    super(DeviceObjectReference.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends DeviceObjectReference> encodableClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(DeviceObjectReference value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    rec.setValue(V_DEVICE_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getDeviceIdentifier()));
    rec.setValue(V_OBJECT_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getObjectIdentifier()));
    return rec.wrap();
  }

  @Override
  public DeviceObjectReference toBean(DataTable table) {
    DataRecord rec = table.rec();
    // The constructor takes the device identifier before the object identifier; swapping the two
    // lookups would silently exchange them.
    return new DeviceObjectReference(FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_DEVICE_IDENTIFIER)),
                                     FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_OBJECT_IDENTIFIER)));
  }
}
