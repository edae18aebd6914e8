/*
 * Converts between Java beans and DataTables, matching format fields to bean properties of the
 * same name through Commons BeanUtils PropertyUtils. Outward, beanToRecord reads each property and
 * convertValueToField turns it into a field value. Inward, beanFromRecord creates the bean and
 * populateBeanFromRecord sets each property after convertValueFromField. Both directions first
 * consult the shared FORMAT_CONVERTERS registry and recurse for nested tables, lists and arrays. A
 * nested DataTableException is rethrown as IllegalArgumentException, because the value converters
 * do not declare the checked exception.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Converts beans to tables and back: each field of the format is matched with the bean property of
 * the same name. Property values are converted by the format converter registered for their
 * class, AggreGate beans by their own format, enums by name, lists and nested beans to nested
 * tables.
 */
public class DataTableConversion
{
  /**
   * The registry is keyed by value class, and every access synchronizes on the map. Registration
   * order decides which converter a subclass gets when no exact match exists.
   */
  private static final Map<Class, FormatConverter> FORMAT_CONVERTERS = new LinkedHashMap<Class, FormatConverter>();
  
  public static void registerFormatConverter(FormatConverter converter)
  {
    synchronized (FORMAT_CONVERTERS)
    {
      // Registering again for the same class replaces the converter, but the entry keeps its
      // original position in the LinkedHashMap order.
      FORMAT_CONVERTERS.put(converter.getValueClass(), converter);
    }
  }
  
  /**
   * The converter registered for the class, else for its nearest registered superclass or
   * interface.
   */
  public static FormatConverter getFormatConverter(Class valueClass)
  {
    if (valueClass == null)
    {
      return null;
    }
    synchronized (FORMAT_CONVERTERS)
    {
      FormatConverter fc = FORMAT_CONVERTERS.get(valueClass);
      if (fc != null)
      {
        return fc;
      }
      // The fallback is the first entry in registration order whose class is a superclass or
      // interface of valueClass.
      for (Map.Entry<Class, FormatConverter> en : FORMAT_CONVERTERS.entrySet())
      {
        if (en.getKey().isAssignableFrom(valueClass))
        {
          return en.getValue();
        }
      }
    }
    return null;
  }
  
  // Field formats
  
  public static FieldFormat createFieldFormat(String name, Class valueClass)
  {
    // A registered converter is checked first, so it takes precedence over the enum, Date and
    // collection handling below.
    FormatConverter fc = getFormatConverter(valueClass);
    if (fc != null)
    {
      return fc.createFieldFormat(name);
    }
    if (valueClass.isEnum())
    {
      FieldFormat ff = FieldFormat.create(name, FieldFormat.STRING_FIELD);
      for (Object constant : valueClass.getEnumConstants())
      {
        // An enum becomes a string field with one selection value per constant, keyed by name()
        // and described by toString().
        ff.addSelectionValue(((Enum) constant).name(), constant.toString());
      }
      return ff;
    }
    if (valueClass == Character.class || valueClass == char.class)
    {
      return FieldFormat.create(name, FieldFormat.STRING_FIELD);
    }
    // Short and byte values are widened to integer fields.
    if (valueClass == Short.class || valueClass == short.class || valueClass == Byte.class || valueClass == byte.class)
    {
      return FieldFormat.create(name, FieldFormat.INTEGER_FIELD);
    }
    if (Date.class.isAssignableFrom(valueClass))
    {
      return FieldFormat.create(name, FieldFormat.DATE_FIELD);
    }
    // Other classes are looked up in FieldFormat's class-to-type map. Tables, AggreGate beans,
    // collections and arrays that are not in the map become table fields. Any remaining class is
    // rejected.
    Character type = FieldFormat.getClassToTypeMap().get(valueClass);
    if (type == null)
    {
      if (DataTable.class.isAssignableFrom(valueClass) || AggreGateBean.class.isAssignableFrom(valueClass) || Collection.class.isAssignableFrom(valueClass) || valueClass.isArray())
      {
        type = FieldFormat.DATATABLE_FIELD;
      }
      else
      {
        throw new IllegalArgumentException("No field type for class " + valueClass.getName());
      }
    }
    FieldFormat ff = FieldFormat.create(name, type);
    // Reference types other than tables become nullable fields, while primitives do not. For
    // example, Integer gives a nullable field and int a non-nullable one.
    if (!valueClass.isPrimitive() && type != FieldFormat.DATATABLE_FIELD)
    {
      ff.setNullable(true);
    }
    return ff;
  }
  
  /**
   * A field for a value class given by name, e.g. "int" or "java.lang.String".
   */
  public static FieldFormat createFieldFormat(String name, String className)
  {
    Class cls;
    // Primitive names are mapped by hand because Class.forName does not resolve them. Any other
    // name must be fully qualified.
    switch (className)
    {
      case "int":
        cls = int.class;
        break;
      case "long":
        cls = long.class;
        break;
      case "boolean":
        cls = boolean.class;
        break;
      case "float":
        cls = float.class;
        break;
      case "double":
        cls = double.class;
        break;
      case "short":
        cls = short.class;
        break;
      case "byte":
        cls = byte.class;
        break;
      case "char":
        cls = char.class;
        break;
      default:
        try
        {
          cls = Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
          throw new IllegalArgumentException("Unknown class: " + className, ex);
        }
    }
    return createFieldFormat(name, cls);
  }
  
  /**
   * A table field whose default is a table of the given format with its minimum of records.
   */
  public static FieldFormat createTableField(String name, String description, TableFormat format)
  {
    FieldFormat ff = FieldFormat.create(name, FieldFormat.DATATABLE_FIELD, description);
    // This default table is what nestedFormat later reads to convert lists and nested beans.
    ff.setDefault(new DataTable(format, true));
    return ff;
  }
  
  // Beans to tables
  
  public static DataTable beanToTable(Object bean, TableFormat format) throws DataTableException
  {
    return beanToTable(bean, format, true);
  }
  
  public static DataTable beanToTable(Object bean, TableFormat format, boolean setReadOnlyFields) throws DataTableException
  {
    return beanToTable(bean, format, setReadOnlyFields, false);
  }
  
  public static DataTable beanToTable(Object bean, TableFormat format, boolean setReadOnlyFields, boolean ignoreErrors) throws DataTableException
  {
    DataTable table = new DataTable(format);
    // A null bean gives a table with no records.
    if (bean != null)
    {
      table.addRecord(beanToRecord(bean, format, setReadOnlyFields, ignoreErrors));
    }
    return table;
  }
  
  public static DataTable beansToTable(Collection<?> beans, TableFormat format) throws DataTableException
  {
    return beansToTable(beans, format, true);
  }
  
  public static DataTable beansToTable(Collection<?> beans, TableFormat format, boolean setReadOnlyFields) throws DataTableException
  {
    DataTable table = new DataTable(format);
    if (beans != null)
    {
      for (Object bean : beans)
      {
        // Errors are never ignored here. A null element gives a record with default values.
        table.addRecord(beanToRecord(bean, format, setReadOnlyFields, false));
      }
    }
    return table;
  }
  
  /**
   * Fills a record from the readable bean properties named like its fields; read-only fields only
   * with setReadOnlyFields. With ignoreErrors a property that cannot be read or converted keeps the
   * field default.
   */
  public static DataRecord beanToRecord(Object bean, TableFormat format, boolean setReadOnlyFields, boolean ignoreErrors) throws DataTableException
  {
    DataRecord rec = new DataRecord(format);
    if (bean == null)
    {
      return rec;
    }
    for (FieldFormat ff : format)
    {
      String name = ff.getName();
      // Skipped read-only fields keep their defaults.
      if (ff.isReadonly() && !setReadOnlyFields)
      {
        continue;
      }
      try
      {
        // A field with no readable property of that name is skipped without an error.
        if (!PropertyUtils.isReadable(bean, name))
        {
          continue;
        }
        Object value = PropertyUtils.getProperty(bean, name);
        // The declared property type is passed along, so a converter registered for that type can
        // be found even when the runtime class has none.
        Class type = PropertyUtils.getPropertyType(bean, name);
        rec.setValue(name, convertValueToField(ff, value, type));
      }
      catch (Exception ex)
      {
        if (!ignoreErrors)
        {
          throw new DataTableException("Error converting property '" + name + "' of " + bean.getClass().getName() + ": " + ex.getMessage(), ex);
        }
      }
    }
    return rec;
  }
  
  public static Object convertValueToField(FieldFormat ff, Object value)
  {
    return convertValueToField(ff, value, value != null ? value.getClass() : null);
  }
  
  /**
   * The value of a bean property as a value of the field.
   */
  public static Object convertValueToField(FieldFormat ff, Object value, Class valueClass)
  {
    if (value == null)
    {
      return null;
    }
    if (value instanceof DataTable || value instanceof DataRecord)
    {
      // A record is wrapped into a table; a table is returned as it is.
      return value instanceof DataRecord ? ((DataRecord) value).wrap() : value;
    }
    FormatConverter fc = getFormatConverter(value.getClass());
    if (fc == null && valueClass != null)
    {
      fc = getFormatConverter(valueClass);
    }
    // A converter is skipped when its format has more than one field and the target is not a table
    // field. In that case the value falls through to the checks below. Otherwise the converter's
    // table is the result.
    if (fc != null && !(fc.getFormat() != null && fc.getFormat().getFieldCount() > 1 && ff != null && ff.getType() != FieldFormat.DATATABLE_FIELD))
    {
      return fc.convertToTable(value);
    }
    if (value instanceof AggreGateBean)
    {
      return ((AggreGateBean) value).toDataTable();
    }
    if (value instanceof Enum)
    {
      Enum e = (Enum) value;
      // Integer and long fields get the ordinal and other fields get the name. For example, the
      // second constant becomes 1 in an integer field.
      return ff != null && (ff.getType() == FieldFormat.INTEGER_FIELD || ff.getType() == FieldFormat.LONG_FIELD) ? (Object) e.ordinal() : e.name();
    }
    if (value instanceof Character)
    {
      return value.toString();
    }
    if (ff != null && ff.getType() == FieldFormat.DATATABLE_FIELD)
    {
      // The nested format comes from the field's default table. Without one, collections become
      // null and single beans are returned unchanged.
      TableFormat nested = nestedFormat(ff);
      try
      {
        if (value instanceof Collection || value.getClass().isArray())
        {
          Collection<?> items = value instanceof Collection ? (Collection<?>) value : arrayToList(value);
          if (nested == null)
          {
            return null;
          }
          DataTable table = new DataTable(nested);
          for (Object item : items)
          {
            // A non-simple element becomes a full record, with its conversion errors ignored. A
            // simple element or a null fills the first column of a new record.
            if (item != null && !isSimple(item.getClass()))
            {
              table.addRecord(beanToRecord(item, nested, true, true));
            }
            else
            {
              table.addRecord().setValue(0, convertValueToField(nested.getField(0), item, item != null ? item.getClass() : null));
            }
          }
          return table;
        }
        if (nested != null && !isSimple(value.getClass()))
        {
          // A single nested bean becomes a one-record table, with read-only fields included.
          return beanToTable(value, nested, true);
        }
      }
      catch (DataTableException ex)
      {
        throw new IllegalArgumentException(ex.getMessage(), ex);
      }
    }
    return value;
  }
  
  private static TableFormat nestedFormat(FieldFormat ff)
  {
    Object def = ff.getDefaultValue();
    // Only a default table that has at least one field counts as a nested format.
    if (def instanceof DataTable && ((DataTable) def).getFormat().getFieldCount() > 0)
    {
      return ((DataTable) def).getFormat();
    }
    return null;
  }
  
  private static List<Object> arrayToList(Object array)
  {
    List<Object> res = new ArrayList<Object>();
    for (int i = 0; i < Array.getLength(array); i++)
    {
      res.add(Array.get(array, i));
    }
    return res;
  }
  
  private static boolean isSimple(Class cls)
  {
    // Values that this test counts as simple are stored in one cell rather than read as beans with
    // properties.
    return FieldFormat.getClassToTypeMap().containsKey(cls) || cls.isPrimitive() || cls.isEnum() || Number.class.isAssignableFrom(cls) || cls == Character.class || Date.class.isAssignableFrom(cls)
        || getFormatConverter(cls) != null;
  }
  
  // Tables to beans
  
  public static <T> T beanFromTable(DataTable table, Class<? extends T> beanClass, TableFormat format, boolean setReadOnlyFields) throws DataTableException
  {
    if (table == null || table.getRecordCount() == 0)
    {
      return null;
    }
    return beanFromRecord(table.rec(), beanClass, format, setReadOnlyFields);
  }
  
  public static <T> List<T> beansFromTable(DataTable table, Class<? extends T> beanClass, TableFormat format) throws DataTableException
  {
    return beansFromTable(table, beanClass, format, true);
  }
  
  public static <T> List<T> beansFromTable(DataTable table, Class<? extends T> beanClass, TableFormat format, boolean setReadOnlyFields) throws DataTableException
  {
    List<T> res = new ArrayList<T>();
    if (table == null)
    {
      return res;
    }
    for (DataRecord rec : table)
    {
      res.add(beanFromRecord(rec, beanClass, format, setReadOnlyFields));
    }
    return res;
  }
  
  /**
   * A new bean (by its public no-argument constructor, or one taking a DataRecord for AggreGate
   * beans) filled from the record.
   */
  public static <T> T beanFromRecord(DataRecord rec, Class<? extends T> beanClass, TableFormat format, boolean setReadOnlyFields) throws DataTableException
  {
    // a record of one value of the class (a color, a number, a text) is that value
    if (format != null && format.getFieldCount() == 1 && beanClass.equals(format.getField(0).getFieldClass()))
    {
      // The cell value is returned by an unchecked cast, without conversion.
      return (T) rec.getValue(0);
    }
    T bean;
    try
    {
      if (AggreGateBean.class.isAssignableFrom(beanClass))
      {
        try
        {
          // An AggreGate bean with a constructor taking a DataRecord is returned from that
          // constructor directly; populateBeanFromRecord is not applied to it.
          Constructor<? extends T> c = beanClass.getConstructor(DataRecord.class);
          return c.newInstance(rec);
        }
        catch (NoSuchMethodException ex)
        {
          // Falls back to the no-argument constructor
        }
      }
      // Because of getDeclaredConstructor and setAccessible, a non-public no-argument constructor
      // works too. Any failure is reported as "Cannot instantiate".
      Constructor<? extends T> c = beanClass.getDeclaredConstructor();
      c.setAccessible(true);
      bean = c.newInstance();
    }
    catch (Exception ex)
    {
      throw new DataTableException("Cannot instantiate " + beanClass.getName() + ": " + ex.getMessage(), ex);
    }
    populateBeanFromRecord(bean, rec, format, setReadOnlyFields);
    return bean;
  }
  
  /**
   * Sets every writable bean property named like a field of the record; read-only fields only
   * with setReadOnlyFields.
   */
  public static void populateBeanFromRecord(Object bean, DataRecord rec, TableFormat format, boolean setReadOnlyFields) throws DataTableException
  {
    populateBeanFromRecord(bean, rec, format, setReadOnlyFields, false);
  }
  
  /**
   * With ignoreErrors a property that cannot be set is logged and skipped.
   */
  public static void populateBeanFromRecord(Object bean, DataRecord rec, TableFormat format, boolean setReadOnlyFields, boolean ignoreErrors) throws DataTableException
  {
    // A null format means the record's own format is used. Fields that the record lacks are
    // skipped.
    TableFormat tf = format != null ? format : rec.getFormat();
    for (FieldFormat ff : tf)
    {
      String name = ff.getName();
      if (!rec.hasField(name) || (ff.isReadonly() && !setReadOnlyFields))
      {
        continue;
      }
      try
      {
        if (!PropertyUtils.isWriteable(bean, name))
        {
          continue;
        }
        java.beans.PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(bean, name);
        Class type = pd.getPropertyType();
        // The setter's generic parameter type is used, for example List<Foo>, so that elementClass
        // can recover Foo for list conversion.
        Type genericType = pd.getWriteMethod() != null ? pd.getWriteMethod().getGenericParameterTypes()[0] : type;
        Object value = convertValueFromField(rec.getValue(name), type, genericType);
        // A null value is not passed to a primitive property, which keeps its current value.
        if (value == null && type.isPrimitive())
        {
          continue;
        }
        PropertyUtils.setProperty(bean, name, value);
      }
      catch (Exception ex)
      {
        String msg = "Error setting property '" + name + "' of " + bean.getClass().getName() + ": " + ex.getMessage();
        if (!ignoreErrors)
        {
          throw new DataTableException(msg, ex);
        }
        // With ignoreErrors, the failure is logged as a warning and the next field is processed.
        Log.CONVERTER.warn(msg, ex);
      }
    }
  }
  
  public static Object convertValueFromField(Object value, Class requiredClass)
  {
    return convertValueFromField(value, requiredClass, requiredClass);
  }
  
  /**
   * A field value as a value of the required class; genericType tells the element class of lists.
   */
  public static Object convertValueFromField(Object value, Class requiredClass, Type genericType)
  {
    if (value == null || requiredClass == null)
    {
      return value;
    }
    // Primitives are boxed so that isInstance works. For example, an int property accepts an
    // Integer value unchanged.
    Class cls = wrap(requiredClass);
    FormatConverter fc = getFormatConverter(cls);
    // A value that is already of the required class skips the converter, unless the value is
    // itself a DataTable.
    if (fc != null && !(cls.isInstance(value) && !(value instanceof DataTable)))
    {
      return fc.convertToBean(value, null);
    }
    if (cls.isInstance(value))
    {
      return value;
    }
    if (cls.isEnum())
    {
      if (value instanceof Number)
      {
        // A number is taken as an ordinal, so 1 gives the second constant, and an index out of
        // range throws. Text is matched by exact name through Enum.valueOf.
        return cls.getEnumConstants()[((Number) value).intValue()];
      }
      return Enum.valueOf(cls, value.toString());
    }
    // Numbers are converted with Number's own methods. For example, 300 converted to Byte gives
    // 44, because 300 − 256 = 44. For Boolean, any non-zero value is true, and for Date the number
    // is taken as epoch milliseconds.
    if (value instanceof Number)
    {
      Number n = (Number) value;
      if (cls == Integer.class)
      {
        return n.intValue();
      }
      if (cls == Long.class)
      {
        return n.longValue();
      }
      if (cls == Float.class)
      {
        return n.floatValue();
      }
      if (cls == Double.class)
      {
        return n.doubleValue();
      }
      if (cls == Short.class)
      {
        return n.shortValue();
      }
      if (cls == Byte.class)
      {
        return n.byteValue();
      }
      if (cls == Boolean.class)
      {
        return n.intValue() != 0;
      }
      if (Date.class.isAssignableFrom(cls))
      {
        return new Date(n.longValue());
      }
    }
    if (cls == Character.class)
    {
      String s = value.toString();
      // An empty string gives null.
      return s.length() > 0 ? s.charAt(0) : null;
    }
    if (cls == String.class)
    {
      // A table becomes its encode() text; other values use toString().
      return value instanceof DataTable ? ((DataTable) value).encode() : value.toString();
    }
    if (value instanceof DataTable)
    {
      DataTable table = (DataTable) value;
      try
      {
        if (AggreGateBean.class.isAssignableFrom(cls))
        {
          // Only the first record is used, and an empty table gives null.
          return table.getRecordCount() > 0 ? beanFromRecord(table.rec(), cls, table.getFormat(), true) : null;
        }
        if (Collection.class.isAssignableFrom(cls) || cls.isArray())
        {
          // The element class comes from the array's component type or from the generic argument.
          // When it is unknown, each record's first value is passed through unchanged.
          Class element = cls.isArray() ? cls.getComponentType() : elementClass(genericType);
          List<Object> list = new ArrayList<Object>();
          for (DataRecord rec : table)
          {
            if (element == null || isSimple(element))
            {
              list.add(convertValueFromField(rec.getValue(0), element != null ? element : Object.class));
            }
            else
            {
              list.add(beanFromRecord(rec, element, table.getFormat(), true));
            }
          }
          if (cls.isArray())
          {
            // The array is created with the element class, and Array.set unboxes values for
            // primitive element types.
            Object array = Array.newInstance(element, list.size());
            for (int i = 0; i < list.size(); i++)
            {
              Array.set(array, i, list.get(i));
            }
            return array;
          }
          // A Set gets a LinkedHashSet, which keeps record order and drops duplicates. Any other
          // collection type receives an ArrayList.
          return Set.class.isAssignableFrom(cls) ? new LinkedHashSet<Object>(list) : list;
        }
        // Any other class is filled from the table's first record.
        return beanFromTable(table, cls, table.getFormat(), true);
      }
      catch (DataTableException ex)
      {
        throw new IllegalArgumentException(ex.getMessage(), ex);
      }
    }
    if (value instanceof String)
    {
      Character type = FieldFormat.getClassToTypeMap().get(cls);
      if (type != null)
      {
        // Text is parsed by a temporary field of the mapped type, named "_".
        return FieldFormat.create("_", type).valueFromString((String) value);
      }
    }
    // Anything not handled above is returned unchanged, so setProperty may still reject it.
    return value;
  }
  
  private static Class elementClass(Type genericType)
  {
    // Only a type with exactly one concrete class argument counts. For example, List<String> gives
    // String, while Map<K,V> or List<? extends X> gives null.
    if (genericType instanceof ParameterizedType)
    {
      Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
      if (args.length == 1 && args[0] instanceof Class)
      {
        return (Class) args[0];
      }
    }
    return null;
  }
  
  private static Class wrap(Class cls)
  {
    // Non-primitive classes are returned unchanged; void.class also reaches the final return
    // unchanged.
    if (!cls.isPrimitive())
    {
      return cls;
    }
    if (cls == int.class)
    {
      return Integer.class;
    }
    if (cls == long.class)
    {
      return Long.class;
    }
    if (cls == boolean.class)
    {
      return Boolean.class;
    }
    if (cls == float.class)
    {
      return Float.class;
    }
    if (cls == double.class)
    {
      return Double.class;
    }
    if (cls == short.class)
    {
      return Short.class;
    }
    if (cls == byte.class)
    {
      return Byte.class;
    }
    if (cls == char.class)
    {
      return Character.class;
    }
    return cls;
  }
}
