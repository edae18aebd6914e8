/*
 * Converts a BACnet SequenceOf to and from a multi-record table with one row per item. Each row
 * holds the item as a nested table plus the item's class name. The class and converter are taken
 * from the first item and reused for every item. Items whose class has no converter are stored in
 * FORMAT_ENCODED, and toItem tells the two cases apart by comparing the nested table's format.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.bacnet.BacnetUtils;

public class FCSequenceOf extends BacnetFormatConverter<SequenceOf> {
  public static final String V_VALUE = "value";

  public static final TableFormat FORMAT_ENCODED = new TableFormat(1, 1);
  public static final TableFormat FORMAT = new TableFormat(true);
  public static final String V_ITEM_CLASS_NAME = "className";
  public static final FCSequenceOf INSTANCE;

  static {
    FORMAT_ENCODED.addField('S', V_VALUE, desc(V_VALUE));
    addEncodableFieldSet(FORMAT_ENCODED);
    FORMAT.addField('T', V_VALUE, desc(V_VALUE));
    FORMAT.addField(FieldFormat.create(V_ITEM_CLASS_NAME, 'S', desc(V_ITEM_CLASS_NAME)).setHidden(true));
    INSTANCE = new FCSequenceOf();
  }

  /**
   * With a null converter, the item goes into FORMAT_ENCODED: its toString sits beside its encoded
   * form. Otherwise it goes through the converter's own format under the name value.
   */
  private static DataTable itemToTable(DriverFormatConverter<Encodable> fc, Encodable e) {
    if (fc == null) {
      DataRecord rec = new DataRecord(FORMAT_ENCODED);
      encodeToRecord(rec, e);
      rec.setValue(V_VALUE, e.toString());
      return rec.wrap();
    }

    TableFormat valueFormat = fc.formatFor(e.getClass(), V_VALUE, desc(V_VALUE));
    return fc.toTable(e, valueFormat);
  }

  private static Encodable toItem(DataRecord rec) {
    try {
      DataTable tItem = rec.getDataTable(V_VALUE);
      // A nested table in FORMAT_ENCODED is decoded directly, so the class name field is not
      // needed for it.
      if (FORMAT_ENCODED.equals(tItem.getFormat()))
        return decodeFromRecord(tItem.rec());

      // Otherwise the converter is looked up again from the stored class name; an unknown class
      // name makes this item null.
      DriverFormatConverter<Encodable> fc = BacnetUtils.findConverter((Class<? extends Encodable>) Class.forName(rec.getString(V_ITEM_CLASS_NAME)));
      return fc.toBean(tItem);
    } catch (ClassNotFoundException ignored) {
      return null;
    }
  }

  public FCSequenceOf() {
    super(SequenceOf.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends SequenceOf> encodableClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(SequenceOf sequenceOf, TableFormat format) {
    DataTable t = new DataTable(format);
    // An empty sequence yields a table with no rows.
    if (sequenceOf.getCount() > 0) {
      // SequenceOf indices start at 1
      Class<? extends Encodable> itemClass = (Class<? extends Encodable>) sequenceOf.get(1).getClass();
      DriverFormatConverter<Encodable> fc = BacnetUtils.findConverter(itemClass);
      for (Object o : sequenceOf)
        t.addRecord().setValue(V_VALUE, itemToTable(fc, (Encodable) o)).setValue(V_ITEM_CLASS_NAME, itemClass.getName());
    }
    return t;
  }

  @Override
  public SequenceOf toBean(DataTable table) {
    SequenceOf result = new SequenceOf();
    // Items are added in row order.
    for (DataRecord rec : table)
      result.add(toItem(rec));
    return result;
  }
}
