/*
 * Converts any bacnet4j Enumerated value to a one-record table and back. The table holds a hidden
 * class name and an integer chosen from labelled selection values. formatFor finds the
 * enumeration's constants by reflection, caches them per class and turns them into selection
 * values. toTable stores only the integer, and toBean uses the stored class name to rebuild the
 * right subclass. The static block prepares property-identifier formats and defaults that other
 * converters use.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FCEnumerated extends BacnetFormatConverter<Enumerated> {

  /**
   * Must stay above the formats below, because static initializers run in text order and those
   * formats call INSTANCE.formatFor.
   */
  public static final FCEnumerated INSTANCE = new FCEnumerated();

  public static final String V_PROPERTY_IDENTIFIER = "propertyIdentifier";
  public static final TableFormat FORMAT_PROPERTY_IDENTIFIER = INSTANCE.formatFor(PropertyIdentifier.class, V_PROPERTY_IDENTIFIER, desc(V_PROPERTY_IDENTIFIER));
  public static final TableFormat FORMAT_PROPERTY_IDENTIFIER_WO_SPECIALS = INSTANCE.formatFor(PropertyIdentifier.class, V_PROPERTY_IDENTIFIER, desc(V_PROPERTY_IDENTIFIER));
  public static final DataTable DEF_PROPERTY_IDENTIFIER;

  public static final DataTable DEF_PROPERTY_IDENTIFIER_WO_SPECIALS;

  static {
    // Takes the all, required and optional identifiers out of the map returned for the second
    // format's field; the first format was built with its own field.
    Map propertyIdentifiers = FORMAT_PROPERTY_IDENTIFIER_WO_SPECIALS.getField(FCEnumerated.V_PROPERTY_IDENTIFIER).getSelectionValues();
    propertyIdentifiers.remove(PropertyIdentifier.all.intValue());
    propertyIdentifiers.remove(PropertyIdentifier.required.intValue());
    propertyIdentifiers.remove(PropertyIdentifier.optional.intValue());

    DEF_PROPERTY_IDENTIFIER = INSTANCE.toTable(PropertyIdentifier.objectName, FORMAT_PROPERTY_IDENTIFIER);
    DEF_PROPERTY_IDENTIFIER_WO_SPECIALS = INSTANCE.toTable(PropertyIdentifier.objectName, FORMAT_PROPERTY_IDENTIFIER_WO_SPECIALS);
  }

  /**
   * Has no initializer, so the cache filled while the formats above are built during static
   * initialization is kept. An initializer here would run after those calls and replace that
   * cache.
   */
  private static HashMap<Class<? extends Enumerated>, Map<Enumerated, String>> enumerationItemsCache;

  private static HashMap<Class<? extends Enumerated>, Map<Enumerated, String>> getEnumerationItemsCache() {
    if (enumerationItemsCache == null)
      enumerationItemsCache = new HashMap<Class<? extends Enumerated>, Map<Enumerated, String>>();
    return enumerationItemsCache;
  }

  /**
   * Looks up via reflection items of given class extending Enumeration type
   *
   * @param enumeratedClass class extending Enumeration
   * @return map containing implementations of Enumeration available in the given class
   */
  private static Map<Enumerated, String> lookupEnumerationItems(Class<? extends Enumerated> enumeratedClass) {
    Map<Enumerated, String> result = getEnumerationItemsCache().get(enumeratedClass);
    if (result == null) {
      Comparator<Enumerated> enumeratedComparator = new Comparator<Enumerated>() {
        @Override
        public int compare(Enumerated e1, Enumerated e2) {
          // Sorts constants by numeric value, so selection values are added in ascending order.
          // Two constants with equal values share one entry, and the name put last wins.
          return e1.bigIntegerValue().compareTo(e2.bigIntegerValue());
        }
      };
      result = new TreeMap<Enumerated, String>(enumeratedComparator);
      for (Field field : enumeratedClass.getDeclaredFields()) {
        // Only fields of exactly this class count as constants; for static fields, field.get
        // ignores its argument.
        if (field.getType().equals(enumeratedClass)) {
          field.setAccessible(true);
          try {
            result.put((Enumerated) field.get(field.getType()), field.getName());
          } catch (IllegalAccessException e) {
            throw new IllegalStateException("Error getting Enumeration Items by reflection", e);
          }
        }
      }
      getEnumerationItemsCache().put(enumeratedClass, result);
    }
    return result;
  }

  private static FieldFormat<Integer> createSelectionValuesField(String name, String description, Map<Enumerated, String> enumeration) {
    FieldFormat<Integer> ff = FieldFormat.create(name, 'I', description);
    ff.setExtendableSelectionValues(true);
    for (Enumerated o : enumeration.keySet())
      ff.addSelectionValue(o.intValue(), enumeration.get(o));
    return ff;
  }

  public FCEnumerated() {
    super(Enumerated.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends Enumerated> valueClass, String name, String description) {
    TableFormat format = new TableFormat(1, 1);
    // The hidden field records the enumeration class name, which toBean reads back to choose the
    // subclass to create.
    format.addField(FieldFormat.create("valueClassName", 'S', desc("valueClassName"), valueClass.getName()).setHidden(true));
    format.addField(createSelectionValuesField(name, description, lookupEnumerationItems(valueClass)));
    format.setNamingExpression("{" + name + "#" + "svdesc" + "}");
    return format;
  }

  @Override
  public DataTable toTable(Enumerated value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    // Position 1 is the selection field, after the hidden class name at position 0 in any format
    // from formatFor.
    rec.setValue(1, value.intValue());
    return rec.wrap();
  }

  @Override
  public Enumerated toBean(DataTable table) {
    DataRecord rec = table.rec();
    String className = rec.getString("valueClassName");
    // Rebuilds the value from the class name and the integer at position 1, the same slot toTable
    // writes.
    return (Enumerated) instantiateWithIntOrLong(className, rec, 1);
  }

}
