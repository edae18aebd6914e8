/*
 * Converts a BACnet read access specification, an object identifier with a list of property
 * references, to and from a one-record table. Each property reference is delegated to
 * FCPropertyReference. toTable turns every reference into a one-record table and gathers those
 * records into a nested table. toBean wraps each nested record back into a table before converting
 * it.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.constructed.ReadAccessSpecification;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCReadAccessSpecification extends BacnetFormatConverter<ReadAccessSpecification> {
  public static final String V_OBJECT_IDENTIFIER = "objectIdentifier";
  public static final String V_PROPERTY_REFERENCES = "propertyReferences";
  /**
   * A copy of the property-reference format passed through resetAllowedRecords. It is used both
   * for each converted reference and for the nested table that gathers them.
   */
  public static TableFormat FORMAT_PROPERTY_REFERENCES = FCPropertyReference.FORMAT.clone().resetAllowedRecords();
  public static TableFormat FORMAT;
  public static final FCReadAccessSpecification INSTANCE;
  
  static {
    // Default for the reference list: a single objectName reference with no array index.
    DataTable defPropertyReference = FCPropertyReference.INSTANCE.toTable(new PropertyReference(PropertyIdentifier.objectName, null), FORMAT_PROPERTY_REFERENCES);
    FORMAT = new TableFormat(1, 1);
    FORMAT.addField('T', V_OBJECT_IDENTIFIER, desc(V_OBJECT_IDENTIFIER), FCObjectIdentifier.DEF_TABLE);
    FORMAT.addField('T', V_PROPERTY_REFERENCES, desc(V_PROPERTY_REFERENCES), defPropertyReference);
    INSTANCE = new FCReadAccessSpecification();
  }
  
  public FCReadAccessSpecification() {
    super(ReadAccessSpecification.class);
  }
  
  public TableFormat formatFor(Class<? extends ReadAccessSpecification> encodableClass, String name, String description) {
    return FORMAT;
  }
  
  public DataTable toTable(ReadAccessSpecification value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    rec.setValue(V_OBJECT_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getObjectIdentifier()));
    DataTable dt = new DataTable(FORMAT_PROPERTY_REFERENCES);
    for (PropertyReference reference : value.getListOfPropertyReferences())
      dt.addRecord(FCPropertyReference.INSTANCE.toTable(reference, FORMAT_PROPERTY_REFERENCES).rec()); 
    rec.setValue(V_PROPERTY_REFERENCES, dt);
    return rec.wrap();
  }
  
  public ReadAccessSpecification toBean(DataTable table) {
    DataRecord rec = table.rec();
    SequenceOf<PropertyReference> references = new SequenceOf();
    for (DataRecord record : rec.getDataTable(V_PROPERTY_REFERENCES))
      references.add(FCPropertyReference.INSTANCE.toBean(record.wrap())); 
    return new ReadAccessSpecification(FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_OBJECT_IDENTIFIER)), references);
  }
}
