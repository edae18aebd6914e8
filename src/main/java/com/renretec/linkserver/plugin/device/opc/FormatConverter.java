/*
 * Converts OPC DA item values, carried as j-Interop JIVariant objects, into DataTable formats and
 * values, and converts tables back into variants. constructVariableDefinition derives a variable
 * name, a group path and a TableFormat from an item's current state and optional server item info.
 * constructDataTable fills a table from a variant, and builds the format itself when none is
 * given. constructVariant goes the other way and picks the outgoing variant type from the type of
 * the item's previously read value. Scalars map to one record with one field, one-dimensional
 * arrays to one field per record, and two-dimensional arrays to one record per row with numbered
 * columns.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.StringUtils;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICurrency;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedByte;
import org.jinterop.dcom.core.JIUnsignedInteger;
import org.jinterop.dcom.core.JIUnsignedShort;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.dcom.da.OPCITEMRESULT;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.browser.Access;

public class FormatConverter {
  
  /**
   * Separates the parts of an OPC item id; the same character drives both variable naming and
   * group splitting.
   */
  private static final char ITEM_PART_SEPARATOR = '.';
  
  /**
   * Fallback field type characters for value classes that FieldFormat.create(name, Class) rejects;
   * only constructField reads this map.
   */
  private static final Map<Class, Character> classToFieldType = new LinkedHashMap<>();
  
  static {
    classToFieldType.put(JIString.class, 'S');
    classToFieldType.put(JIUnsignedByte.class, 'I');
    classToFieldType.put(JIUnsignedShort.class, 'I');
    classToFieldType.put(JIUnsignedInteger.class, 'L');
    classToFieldType.put(JICurrency.class, 'F');
    classToFieldType.put(JIVariant.class, 'T');
    classToFieldType.put(Character.class, 'I');
    classToFieldType.put(Byte.class, 'I');
    classToFieldType.put(Short.class, 'I');
  }
  
  /**
   * The text starts with the localized "error" resource, then the code in hex, then the j-Interop
   * localized message in parentheses; for example, code 255 is shown as "ff".
   */
  public static String getOpcErrorText(int code) {
    String message = JISystem.getLocalizedMessage(code);
    return Cres.get().getString("error") + " " + Integer.toHexString(code) + " (" + message + ")";
  }

  // Replace all possible variable names separators
  private static String getVariableName(Item item) {
    // Dots, spaces and hyphens all become underscores, and other characters are kept; for example,
    // "Channel1.Device 1.Tag-A" becomes "Channel1_Device_1_Tag_A".
    return item.getId().replace(String.valueOf(FormatConverter.ITEM_PART_SEPARATOR), "_").replace(" ", "_").replace("-", "_");
  }

  // Replace item names separators with table separators
  private static String getVariableGroup(String itemName) {
    // The group path always starts with "remote", and each id part except the last is appended
    // after "|". For example, "Channel1.Device1.Tag" gives "remote|Channel1|Device1", and an id
    // without dots gives just "remote".
    StringBuilder sb = new StringBuilder("remote");
    List<String> parts = StringUtils.split(itemName, FormatConverter.ITEM_PART_SEPARATOR);
    // Remove last part (defines variable name)
    if (parts.size() > 0) {
      parts.remove(parts.size() - 1);
    }
    for (String part : parts) {
      sb.append("|");
      sb.append(part);      
    }
    return sb.toString();
  }
  
  /**
   * An array that is varying but not conformant has a fixed size, so the upper bound of its first
   * dimension becomes the minimum record count. Other arrays allow zero records, and scalars need
   * exactly one.
   */
  private static int getMinRecords(JIVariant variant) throws JIException {
    if (variant.getType() == JIVariant.VT_ARRAY || (variant.getObject() instanceof JIArray)) {
      JIArray arr = variant.getObjectAsArray();
      return arr.isVarying() && !arr.isConformant() ? arr.getUpperBounds()[0] : 0;
    }
    return 1;
  }

  private static int getMaxRecords(JIVariant variant) throws JIException {
    if (variant.getType() == JIVariant.VT_ARRAY || (variant.getObject() instanceof JIArray)) {
      JIArray arr = variant.getObjectAsArray();
      // Counterpart of getMinRecords: fixed-size arrays get the same bound, so min equals max, and
      // other arrays are unbounded at Integer.MAX_VALUE.
      return arr.isVarying() && !arr.isConformant() ? arr.getUpperBounds()[0] : Integer.MAX_VALUE;
    }
    return 1;
  }
  
  private static FieldFormat constructField(String name, Class valueClass) {
    FieldFormat ff;
    try {
      // Class-based creation is tried first; only when it throws is the classToFieldType map
      // consulted, and a class missing there too is rejected with IllegalArgumentException.
      ff = FieldFormat.create(name, valueClass);
    } catch (Exception ex) {
      // Fall back to explicit class-to-type map for classes the implicit field constructors do not know
      Character type = classToFieldType.get(valueClass);
      if (type == null) {
        throw new IllegalArgumentException("Unknown OPC class type: " + valueClass);
      } else {
        ff = FieldFormat.create(name, type.charValue());
      }
    }
    // Add value validator as needed
    if (valueClass == JIUnsignedByte.class) {
      ff.addValidator(new LimitsValidator(0, 255));
    } else if (valueClass == JIUnsignedShort.class) {
      ff.addValidator(new LimitsValidator(0, 65535));
    } else if (valueClass == JIUnsignedInteger.class) {
      ff.addValidator(new LimitsValidator(0l, 4294967295l));
    } else if (valueClass == Character.class) {
      ff.addValidator(new LimitsValidator(0, 255));
    } else if (valueClass == Short.class) {
      ff.addValidator(new LimitsValidator(-32768, 32767));
    } else if (valueClass == Byte.class) {
      ff.addValidator(new LimitsValidator(-128, 127));
    }
    return ff;
  }
  
  private static List<FieldFormat> constructArrayFields(String variableName, JIArray array) throws JIException {
    // A one-dimensional array gives a single field named after the variable, typed by the runtime
    // component class of the array instance; dimensions other than one or two are rejected.
    if (array.getDimensions() == 1) {
      Object [] instance = (Object [])array.getArrayInstance();
      return Collections.singletonList(constructField(variableName, instance.getClass().getComponentType()));
    } else if (array.getDimensions() == 2) {
      List<FieldFormat> fields = new LinkedList<>();
      Object [][] instance = (Object [][])array.getArrayInstance();
      // The column count comes from the first row only, so an empty outer array yields no fields
      // at all.
      int columns = instance.length > 0 ? instance[0].length : 0;
      for (int i=0;i<columns;i++) {
        // A two-dimensional array becomes one column per inner element, named "0", "1", and so on.
        // Each column's type is taken from the first row's component class.
        fields.add(constructField(String.valueOf(i), instance[0].getClass().getComponentType()));
      }
      return fields;
    } else {
      throw new IllegalArgumentException("Unsupported array dimension: " + array.getDimensions());
    }
  }
  
  private static List<FieldFormat> constructFields(String name, JIVariant variant, Class clazz) throws JIException {
    FieldFormat ff;
    // VT_EMPTY carries no value, so the class derived from the server's canonical type is used.
    // VT_NULL becomes a nullable string field, and VT_ERROR becomes a read-only string field whose
    // default is the error text. Any other type is typed from the runtime class of the variant's
    // object.
    switch (variant.getType()) {
      case JIVariant.VT_EMPTY:
        return Collections.singletonList(constructField(name, clazz));
      case JIVariant.VT_NULL:
        ff = FieldFormat.create(name, 'S');
        ff.setNullable(true);
        return Collections.singletonList(ff);
      case JIVariant.VT_ERROR:
        int code = variant.getObjectAsSCODE();
        String text = getOpcErrorText(code);
        ff = FieldFormat.create(name, 'S');
        ff.setDefault(text);
        ff.setReadonly(true);
        return Collections.singletonList(ff);
      default:
        if (variant.getObject() instanceof JIArray) {
          return constructArrayFields(name, variant.getObjectAsArray());
        } else {
          return Collections.singletonList(constructField(name, variant.getObject().getClass()));
        }
    }
  }
  
  private static TableFormat constructTableFormat(String name, JIVariant value, Class clazz) throws JIException {
    // When the value is empty and the server gave no known canonical type, nothing is known, so
    // null is returned instead of a format.
    if (value.getType() == JIVariant.VT_EMPTY && clazz == null) {
      return null;
    }
    TableFormat rf = new TableFormat();
    // A scalar gets min and max of 1, so the reorderable branch below is skipped; an array of
    // unknown size gets 0 and Integer.MAX_VALUE.
    rf.setMinRecords(getMinRecords(value));
    rf.setMaxRecords(getMaxRecords(value));
    List<FieldFormat> fields = constructFields(name, value, clazz);
    for (FieldFormat ff : fields) {
      rf.addField(ff);
    }
    if (rf.getMinRecords() != rf.getMaxRecords()) {
      // Arrays with unspecified size are this way
      rf.setReorderable(true);
    }
    Logger.getLogger("ag.device.opc").debug("Constructed format '" + rf + "' for variable '" + name + "'");
    return rf;
  }

  public static VariableDefinition constructVariableDefinition(Item item, ItemState state, OPCITEMRESULT info) throws JIException {
    String variableName = getVariableName(item);
    // Without item info the class stays null; with it, the canonical type is mapped, and unlisted
    // types also yield null.
    TableFormat rf = constructTableFormat(variableName, state.getValue(), info != null ? convertOpcTypeToDataTableClass(info.getCanonicalDataType()) : null);
    // Missing info makes the variable both readable and writable; otherwise each flag tests one
    // access-rights bit.
    boolean readable = info == null || ((info.getAccessRights() & Access.READ.getCode()) > 0);
    boolean writable = info == null || ((info.getAccessRights() & Access.WRITE.getCode()) > 0);
    VariableDefinition vd = new VariableDefinition(variableName, rf, readable, writable, item.getId(), getVariableGroup(item.getId()));
    return vd;
  }
  
  private static Object convertOpcValueToDataTableValue(String name, Object value) throws DeviceException, JIException {
    // A currency's fractional units are ten-thousandths; for example, units 12 with fractional
    // 3456 gives 12.3456f.
    if (value instanceof JICurrency) {
      JICurrency jc = (JICurrency)value;
      return new Float(jc.getUnits() + (float)jc.getFractionalUnits() / 10000f);
    } else if (value instanceof JIString) {
      return ((JIString)value).getString();
    } else if (value instanceof Character) {
      return (int)(char)(Character)value;
    } else if (value instanceof Byte) {
      return (int)(byte)(Byte)value;
    } else if (value instanceof JIUnsignedByte) {
      return ((JIUnsignedByte)value).getValue().intValue();
    } else if (value instanceof Short) {
      return (int)(short)(Short)value;
    } else if (value instanceof JIUnsignedShort) {
      return ((JIUnsignedShort)value).getValue().intValue();
    } else if (value instanceof JIUnsignedInteger) {
      return ((JIUnsignedInteger)value).getValue().longValue();
    } else if (value instanceof Double) {
      // Kept as Double, matching the Double.class that convertOpcTypeToDataTableClass maps VT_R8 to.
      return value;
    } else if (value instanceof JIVariant) {
      JIVariant variant = (JIVariant)value;
      TableFormat rf = constructTableFormat(name, variant, null);
      return FormatConverter.constructDataTable(name, rf, variant);
    } else {
      return value;
    }
  }
  
  private static Object convertDataTableValueToOpcValue(Object value) throws JIException {
    // Only Strings need wrapping, as JIString; every other value is passed to j-Interop unchanged.
    if (value instanceof String) {
      return new JIString((String)value);
    } else {
      return value;
    }
  }
  
  private static Class convertOpcTypeToDataTableClass(int type) throws JIException {
    // Maps a canonical VT code, plain or by-reference, to the class used for the table field.
    // Unlisted codes return null, which lets constructTableFormat return null for an empty value.
    switch (type) {
      case JIVariant.VT_EMPTY:
      case JIVariant.VT_NULL:
      case JIVariant.VT_BSTR:
      case JIVariant.VT_BYREF | JIVariant.VT_BSTR:
        return String.class;
      case JIVariant.VT_I2:
      case JIVariant.VT_I4:
      case JIVariant.VT_DECIMAL:
      case JIVariant.VT_I1:
      case JIVariant.VT_UI1:
      case JIVariant.VT_UI2:
      case JIVariant.VT_UI4:
      case JIVariant.VT_INT:
      case JIVariant.VT_BYREF | JIVariant.VT_I2:
      case JIVariant.VT_BYREF | JIVariant.VT_I4:
      case JIVariant.VT_BYREF | JIVariant.VT_DECIMAL:
      case JIVariant.VT_BYREF | JIVariant.VT_I1:
      case JIVariant.VT_BYREF | JIVariant.VT_UI1:
      case JIVariant.VT_BYREF | JIVariant.VT_UI2:
      case JIVariant.VT_BYREF | JIVariant.VT_UI4:
      case JIVariant.VT_BYREF | JIVariant.VT_INT:
      case JIVariant.VT_BYREF | JIVariant.VT_UINT:
        return Integer.class;
      case JIVariant.VT_R4:
      case JIVariant.VT_CY:
      case JIVariant.VT_BYREF | JIVariant.VT_R4:
      case JIVariant.VT_BYREF | JIVariant.VT_CY:
        return Float.class;
      case JIVariant.VT_R8:
      case JIVariant.VT_BYREF | JIVariant.VT_R8:
        return Double.class;
      case JIVariant.VT_DATE:
      case JIVariant.VT_BYREF | JIVariant.VT_DATE:
        return Date.class;
      case JIVariant.VT_BOOL:
      case JIVariant.VT_BYREF | JIVariant.VT_BOOL:
        return Boolean.class;
      case JIVariant.VT_I8:
      case JIVariant.VT_BYREF | JIVariant.VT_I8:
        return Long.class;
      default:
        return null;
    }   
  }  
  
  private static Class convertDataTableClassToOpcClass(Class clazz) throws JIException {
    // Inverse of the String mapping only; every other class is used as the OPC element class
    // unchanged.
    if (clazz == String.class) {
      return JIString.class;
    } else {
      return clazz;
    }
  }
  
  public static DataTable constructDataTable(String name, TableFormat rf, JIVariant value) throws DeviceException, JIException {
    // Without a format, one is derived from the value itself, the same way nested variants are
    // handled.
    if (rf == null) {
      rf = constructTableFormat(name, value, null);
    }
    DataTable res = new DataTable(rf);
    try {
      switch (value.getType()) {
        // An empty value still yields one record, added without values.
        case JIVariant.VT_EMPTY:
          res.addRecord();
          break;
        case JIVariant.VT_ERROR:
          throw new DeviceException(getOpcErrorText(value.getObjectAsSCODE()));
        default:
          if (value.getObject() instanceof JIArray) {
            JIArray array = value.getObjectAsArray();
            if (array.getDimensions() == 1) {
              Object [] instance = (Object[])array.getArrayInstance();
              for (int i=0; i<instance.length; i++) {
                // Each array element becomes its own record with a single value.
                res.addRecord().addValue(convertOpcValueToDataTableValue(name, instance[i]));
              }
            } else if (array.getDimensions() == 2) {
              Object [][] instance = (Object [][])array.getArrayInstance();
              for (int i=0; i<instance.length; i++) {
                // Each inner row becomes one record, with its elements added in column order.
                DataRecord rec = res.addRecord();
                for (int j=0; j<instance[i].length; j++) {
                  rec.addValue(convertOpcValueToDataTableValue(name, instance[i][j]));
                }
              }
            } else {
              throw new IllegalArgumentException("Unsupported array dimension: " + array.getDimensions());
            }
          } else {
            res.addRecord().addValue(convertOpcValueToDataTableValue(name, value.getObject()));
          }
      }
    } catch (Exception ex) {
      // Every failure is rewrapped here, including the DeviceException thrown above for VT_ERROR,
      // so callers see a DeviceException whose cause is the original exception.
      throw new DeviceException(ex);
    }    
    return res;
  } 

  public static JIVariant constructVariant(VariableDefinition vd, Item item, ItemState state, DataTable value) throws DeviceException, JIException {
    // Convert variant by comparing to previous variant
    JIVariant previous = state.getValue();
    // The outgoing type follows the previously read value's type rather than the table format. An
    // empty previous value yields an empty variant, and the table is ignored.
    switch (previous.getType()) {
      case JIVariant.VT_EMPTY:
        return JIVariant.EMPTY();
      case JIVariant.VT_I2:
      case JIVariant.VT_BYREF | JIVariant.VT_I2:
        // The table's int is narrowed to short, so values outside -32768..32767 wrap around.
        return new JIVariant((short)(int)value.rec().getInt(0));
      case JIVariant.VT_CY:
      case JIVariant.VT_BYREF | JIVariant.VT_CY:
        float f = value.rec().getFloat(0);
        // Units are rounded up and the remainder is stored as negative ten-thousandths; for
        // example, 12.25 gives units 13 and fractional -7500.
        Double units = Math.ceil(f);
        Double fractional = (f - units) * 10000;
        JICurrency jc = new JICurrency(units.intValue(), fractional.intValue());
        return new JIVariant(jc);
      case JIVariant.VT_BSTR:
      case JIVariant.VT_BYREF | JIVariant.VT_BSTR:
        return new JIVariant(new JIString(value.rec().getString(0)));
      case JIVariant.VT_I1:
      case JIVariant.VT_BYREF | JIVariant.VT_I1:
        // The int is truncated to a byte and then widened to short; for example, 200 becomes -56.
        return new JIVariant((short)value.rec().getInt(0).byteValue());
      default:
        if (state.getValue().getObject() instanceof JIArray) {
          // The element class comes from the first field only, with String mapped to JIString.
          Class valueClass = convertDataTableClassToOpcClass(value.getFormat(0).getFieldWrappedClass());
          // A table with more than one field is written back as a two-dimensional array with
          // records as rows; a single field gives a one-dimensional array.
          int dimensions = (value.getFieldCount() > 1) ? 2 : 1;
          if (dimensions == 1) {
            Object [] array = (Object[])Array.newInstance(valueClass, value.getRecordCount());
            for (int i=0; i<value.getRecordCount(); i++) {
              array[i] = convertDataTableValueToOpcValue(value.getRecord(i).getValue(0));
            }
            JIArray jia = new JIArray(array);
            return new JIVariant(jia);
          } else {
            Object [] array = (Object[])Array.newInstance(valueClass, value.getRecordCount(), value.getFieldCount());
            for (int i=0; i<value.getRecordCount(); i++) {
              Object [] nested = (Object[])Array.newInstance(valueClass, value.getFieldCount());
              array[i] = nested;
              for (int j=0; j<value.getFieldCount(); j++) {
                nested[j] = convertDataTableValueToOpcValue(value.getRecord(i).getValue(j));
              }
            }
            JIArray jia = new JIArray(array);
            return new JIVariant(jia);
          }
        } else {
          // A scalar lets j-Interop pick the variant type from the Java class of the table's
          // single value.
          return JIVariant.makeVariant(value.get());
        }
    }
  }
  
}
