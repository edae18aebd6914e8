/*
 * Converts JMX MBean metadata and values into the DataTable model. Attribute type names become
 * FieldFormats and TableFormats, and open-type values (CompositeData, TabularData, arrays) become
 * DataTables, recursing into nested composites, tabular data and arrays. createFieldFormat
 * resolves a type name through getJmxClass, describes an array by its element's format and a
 * composite or tabular type as a table field, and falls back to a string field when the type can't
 * be converted. The naming helpers build entity ids and event names from MBean names according to
 * the driver's conversion-type constants. All members are static, and no mutable state is shared.
 */
package com.renretec.linkserver.plugin.device.jmx;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConstruction;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.Util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

public class FormatConverter
{

  /**
   * Same values that getEntityPartSeparator returns for the MBean-name and hash-code conversion
   * types.
   */
  static final String LONG_ENTITY_PART_SEPARATOR = "__";
  static final String SHORT_ENTITY_PART_SEPARATOR = "_";

  static String createEventName(MBeanInfo info, MBeanNotificationInfo ni, int conversionType)
  {
    // The event name is the class-name part, the separator, then the notification-name part, with
    // "__" between them in MBean-name mode and "_" in hash-code mode.
    return Util.descriptionToName(info.getClassName()) + getEntityPartSeparator(conversionType) + Util.descriptionToName(ni.getName());
  }

  static FieldFormat createExtendedFieldFormat(String name, String type, String description, Class attributeClass)
  {
    // Built with forVariable false, so an unconvertible type becomes a string field that is not
    // marked read-only.
    FieldFormat ff = createFieldFormat(name, type, false);
    // For an array attribute, ff is already the element's format, so it becomes the single column
    // of a nested table and the field turns into a nullable table field whose default is an empty
    // table of that format.
    if (attributeClass != null && attributeClass.isArray())
    {
      TableFormat tf = new TableFormat(ff);
      ff = FieldFormat.create(name, FieldFormat.TABLE_FIELD);
      ff.setDefault(new DataTable(tf));
      ff.setNullable(true);
    }

    ff.setDescription(description);

    return ff;
  }

  /**
   * The result must be an array, and primitive elements are boxed. Composite elements give one
   * record each. Other arrays go through generic construction,
   * and its exceptions are rethrown unchecked.
   */
  static DataTable createTableFromArray(Object result)
  {
    // For a non-array argument getComponentType gives null, so this branch is skipped and
    // Array.getLength below throws IllegalArgumentException.
    if (isComposite(result.getClass().getComponentType()))
    {
      DataTable res = new DataTable();
      Object[] array = (Object[]) result;
      for (int j = 0; j < array.length; j++)
      {
        // Each element's record format comes from that element's own CompositeType, so elements
        // must be non-null CompositeData.
        DataRecord rec = compositeValueToRecord(
                array[j]);
        res.addRecord(rec);
      }

      return res;
    } else
    {
      // Array.get boxes primitive elements, e.g. int[]{1, 2} becomes Integer 1 and Integer 2.
      Object[] array = new Object[Array.getLength(result)];
      for (int j = 0; j < array.length; j++)
        array[j] = Array.get(result, j);
      List list = Arrays.asList(array);

      try
      {
        return DataTableConstruction.constructTable(list);
      } catch (Exception ex)
      {
        // Keeps the original message and cause.
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }
  }

  /**
   * Builds an array of clazz with one element per record, taken from each record's first field.
   * Only boxed numbers and Booleans are stored; any other value, including null, leaves that
   * element at the array default (0 or false). Array.set allows only widening, so each value's
   * type must widen to clazz.
   */
  static Object fillPrimitiveArray(Class clazz, DataTable table)
  {
    Object array = Array.newInstance(clazz, table.getRecordCount());
    for (int j = 0; j < table.getRecordCount(); j++)
    {
      Object value = table.getRecord(j).getValue(0);

      if (value instanceof Integer)
        Array.set(array, j, Util.convertToNumber(value, false, false).intValue());
      else if (value instanceof Long)
        Array.set(array, j, Util.convertToNumber(value, false, false).longValue());
      else if (value instanceof Float)
        Array.set(array, j, Util.convertToNumber(value, false, false).floatValue());
      else if (value instanceof Double)
        Array.set(array, j, Util.convertToNumber(value, false, false).doubleValue());
      else if (value instanceof Byte)
        Array.set(array, j, Util.convertToNumber(value, false, false).byteValue());
      else if (value instanceof Short)
        Array.set(array, j, Util.convertToNumber(value, false, false).shortValue());
      else if (value instanceof Boolean)
        Array.set(array, j, ((Boolean)value).booleanValue());
    }
    return array;
  }

  static boolean isComposite(Class attributeClass)
  {
    // Null-safe; implementing classes count as composite.
    return attributeClass != null && CompositeData.class.isAssignableFrom(attributeClass);
  }

  static boolean isTabular(Class attributeClass)
  {
    return attributeClass != null && TabularData.class.isAssignableFrom(attributeClass);
  }

  static TableFormat createTableFormat(String name, String type)
  {
    // forVariable true makes unconvertible types read-only string fields.
    FieldFormat ff = createFieldFormat(name, type, true);

    Class attributeClass = getJmxClass(type);

    // A scalar attribute always holds exactly one record; an array attribute may hold any number,
    // including zero.
    int minRecords = 1;
    int maxRecords = 1;

    if (attributeClass != null && attributeClass.isArray())
    {
      minRecords = 0;
      maxRecords = Integer.MAX_VALUE;
    }

    return new TableFormat(minRecords, maxRecords, ff);
  }

  /**
   * Only names containing a dot or a bracket are loaded (e.g. "java.lang.String", "[I"). Primitive
   * names such as "int" return null and are left to DataTableConversion. A failed load logs a
   * warning and also returns null.
   */
  static Class getJmxClass(String type)
  {
    Class attributeClass = null;
    if (type.contains(".") || type.contains("["))
      try
      {
        attributeClass = Class.forName(type);
      } catch (ClassNotFoundException ex)
      {
        JmxDeviceDriver.LOG.warn("Unsupported MBean attribute class: " + type);
      }
    return attributeClass;
  }

  static FieldFormat createFieldFormat(String name, String type, boolean forVariable)
  {
    FieldFormat ff;
    Class clazz = getJmxClass(type);
    // Arrays are described by the format of their element type
    if (clazz != null && clazz.isArray())
    {
      // Recurses on the element's canonical name, e.g. "[Ljava.lang.String;" becomes
      // "java.lang.String" and "[I" becomes "int".
      return createFieldFormat(name, clazz.getComponentType().getCanonicalName(), forVariable);
    }
    if (isComposite(clazz) || isTabular(clazz))
    {
      // No nested format is given here; the table values are built later by compositeValueToTable
      // or tabularValueToTable.
      ff = FieldFormat.create(name, FieldFormat.TABLE_FIELD);
    } else
    {
      try
      {
        ff = DataTableConversion.createFieldFormat(name, type);
      } catch (Exception ex)
      {
        // Unconvertible types fall back to a string field, which is read-only when describing a
        // variable.
        ff = DataTableConversion.createFieldFormat(name, String.class);
        if (forVariable)
          ff.setReadonly(true);
      }
    }

    // Covers both real string fields and the fallback above.
    if (ff.getType() == FieldFormat.STRING_FIELD)
    {
      ff.setEditor("textarea");
      ff.setEditorOptions("120");
    }

    // Null is accepted, but the default is the type's non-null default.
    ff.setNullable(true);
    ff.setDefault(ff.getNotNullDefault());

    return ff;
  }

  static DataTable compositeValueToTable(Object value)
  {
    // A composite value always becomes a one-record table.
    return compositeValueToRecord(value).wrap();
  }

  private static DataRecord compositeValueToRecord(Object value)
  {
    // Throws ClassCastException unless value is CompositeData.
    CompositeData cd = (CompositeData) value;
    TableFormat format = createCompositeDataFormat(cd.getCompositeType());
    DataRecord rec = new DataRecord(format);
    // There is one field per item of the CompositeType. Nested composites become one-record
    // tables, tabular data becomes tables, and arrays go through createTableFromArray. Nulls and
    // scalars are passed unchanged to setValueSmart.
    for (FieldFormat ff : format)
    {
      Object fv = cd.get(ff.getName());
      if (fv != null)
      {
        if (fv instanceof CompositeData)
        {
          fv = compositeValueToTable(fv);
        } else if (fv instanceof TabularData)
        {
          fv = tabularValueToTable(fv);
        } else if (fv.getClass().isArray())
        {
          fv = createTableFromArray(fv);
        }
      }

      rec.setValueSmart(ff.getName(), fv);
    }

    return rec;
  }

  private static TableFormat createCompositeDataFormat(CompositeType compositeType)
  {
    TableFormat format = new TableFormat();
    format.setUnresizable(true);

    for (Object key : compositeType.keySet())
    {
      String fieldName = key.toString();
      OpenType openType = compositeType.getType(fieldName);
      // Each item's open-type class name drives createFieldFormat, e.g. a "java.lang.Long" item
      // becomes a numeric field and a nested CompositeData item becomes a table field.
      FieldFormat ff = createFieldFormat(fieldName, openType.getClassName(), true);
      format.addField(ff);
    }

    return format;
  }

  static DataTable tabularValueToTable(Object value)
  {
    TabularData td = (TabularData) value;
    TableFormat format = createTabularDataFormat(td.getTabularType());
    DataTable res = new DataTable(format);

    // Each row of TabularData is expected to be CompositeData; any other value is logged and
    // skipped without adding a record.
    for (Object tdv : td.values())
    {
      if (!(tdv instanceof CompositeData))
      {
        JmxDeviceDriver.LOG.warn("Unexpected value in tabular data:  " + tdv);
        continue;
      }

      CompositeData cd = (CompositeData) tdv;
      // A record is appended first and then filled cell by cell, using the same nested conversion
      // as compositeValueToRecord.
      DataRecord rec = res.addRecord();
      for (FieldFormat ff : format)
      {
        Object fv = cd.get(ff.getName());
        if (fv != null)
        {
          if (fv instanceof CompositeData)
          {
            fv = compositeValueToTable(fv);
          } else if (fv instanceof TabularData)
          {
            fv = tabularValueToTable(fv);
          } else if (fv.getClass().isArray())
          {
            fv = createTableFromArray(fv);
          }
        }

        rec.setValueSmart(ff.getName(), fv);
      }
    }

    return res;
  }

  private static TableFormat createTabularDataFormat(TabularType tabularType)
  {
    TableFormat format = new TableFormat();
    format.setUnresizable(true);
    // Columns come from the declared row type, not from actual rows, so empty TabularData yields a
    // table with columns and zero records.
    CompositeType rowType = tabularType.getRowType();

    for (Object key : rowType.keySet())
    {
      String fieldName = key.toString();
      OpenType openType = rowType.getType(fieldName);
      FieldFormat ff = createFieldFormat(fieldName, openType.getClassName(), true);
      format.addField(ff);
    }

    return format;
  }

  /**
   * Checks run in order: composite, tabular, and then array only when a multi-record format (from
   * createTableFormat for an array type) is given. Otherwise a scalar is wrapped into a one-record
   * table if convertScalar is true, or returned as-is. For example, long[]{5, 7} with an array
   * format gives two records holding 5 and 7.
   */
  static Object convertMBeanAttributeToTableCellValue(TableFormat format, Object value, boolean convertScalar)
  {
    if (value != null && value instanceof CompositeData)
    {
      return compositeValueToTable(value);
    } else if (value != null && value instanceof TabularData)
    {
      return tabularValueToTable(value);
    } else if (value != null && value.getClass().isArray() && format != null && !format.isSingleRecord())
    {
      DataTable res = new DataTable(format);
      for (int i = 0; i < Array.getLength(value); i++)
      {
        DataRecord rec = res.addRecord();
        Object elementValue = Array.get(value, i);
        // Composite elements become nested tables; every other element is set into the first
        // field.
        if (elementValue != null && elementValue instanceof CompositeData)
        {
          elementValue = compositeValueToTable(elementValue);
        }
        rec.setValueSmart(0, elementValue);
      }
      return res;
    } else if (convertScalar)
    {
      DataTable res = new DataTable(format);

      DataRecord rec = res.addRecord();
      // A format without fields gets one empty record instead of an index-0 write.
      if (rec.getFormat().getFieldCount() > 0)
        rec.setValueSmart(0, value);
      return res;
    }
    return value;
  }

  /**
   * Newlines and tabs are removed without replacement, e.g. "a\n\tb" becomes "ab". Carriage
   * returns stay, and null is returned unchanged.
   */
  static String filter(String description)
  {
    if (description != null)
    {
      description = description.replace("\n", "");
      description = description.replace("\t", "");
    }
    return description;
  }

  static String createMbeanId(ObjectName name, int conversionType)
  {
    switch (conversionType)
    {
      case JmxDeviceDriver.ENTITY_NAMES_BY_MBEAN_NAMES:
        // The canonical name is turned into name form and runs of underscores are collapsed, e.g.
        // "a___b" becomes "a_b".
        return Util.descriptionToName(name.getCanonicalName()).replaceAll("_+", "_");
      case JmxDeviceDriver.ENTITY_NAMES_BY_HASH_CODES:
        // Uses the absolute hash of toString(), not of the canonical name.
        return String.valueOf(Math.abs(name.toString().hashCode()));
      default:
        throw new IllegalStateException("Unknown conversion type: " + conversionType);
    }
  }

  /**
   * createMbeanId collapses underscore runs in MBean-name mode, so "__" never occurs inside an id
   * there. Unknown types throw, as in createMbeanId.
   */
  static String getEntityPartSeparator(int conversionType)
  {
    switch (conversionType)
    {
      case JmxDeviceDriver.ENTITY_NAMES_BY_MBEAN_NAMES:
        return "__";
      case JmxDeviceDriver.ENTITY_NAMES_BY_HASH_CODES:
        return "_";
      default:
        throw new IllegalStateException("Unknown conversion type: " + conversionType);
    }
  }
}
