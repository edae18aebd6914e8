/*
 * Describes one field of a table format: its type code, default, flags, choices and validators,
 * and it converts values to and from the field's class. create(name, type) picks a subclass that
 * supplies the conversions, and everything else here builds on them. create(String) parses the
 * bracketed text form into the fields, encode writes it back in a fixed option order, and
 * checkAndConvertValue applies conversion, choices and validators to incoming values. After
 * makeImmutable every setter throws, while clone gives a mutable copy. equals compares the encoded
 * text.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.EncodingHelper;
import com.renretec.aggregate.common.datatable.field.BooleanFieldFormat;
import com.renretec.aggregate.common.datatable.field.ColorFieldFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.datatable.field.DataTableFieldFormat;
import com.renretec.aggregate.common.datatable.field.DateFieldFormat;
import com.renretec.aggregate.common.datatable.field.DoubleFieldFormat;
import com.renretec.aggregate.common.datatable.field.FloatFieldFormat;
import com.renretec.aggregate.common.datatable.field.IntegerFieldFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.NonNullValidator;
import com.renretec.aggregate.common.datatable.validator.RegexValidator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Format of one field: name, type, default and the options the editors and the checks use. The
 * text form is "<name><T>" followed by options, e.g. "<str><S><F=N><A=default><D=Description>";
 * flags (F=): N nullable, R read-only, H hidden, K key field, E extendable selection values,
 * A advanced, C not replicated, I inline data, O default override.
 */
public abstract class FieldFormat<T> implements Cloneable, java.io.Serializable, Comparable<FieldFormat>
{
  /**
   * One-letter type codes. They are the second element of the text form and the key create(name,
   * type) switches on.
   */
  public static final char INTEGER_FIELD = 'I';
  public static final char STRING_FIELD = 'S';
  public static final char BOOLEAN_FIELD = 'B';
  public static final char LONG_FIELD = 'L';
  public static final char FLOAT_FIELD = 'F';
  public static final char DOUBLE_FIELD = 'E';
  public static final char DATE_FIELD = 'D';
  public static final char DATATABLE_FIELD = 'T';
  /**
   * The same code as DATATABLE_FIELD, so both names give a table field.
   */
  public static final char TABLE_FIELD = DATATABLE_FIELD;
  public static final char COLOR_FIELD = 'C';
  public static final char DATA_FIELD = 'A';
  
  public static final String EDITOR_LIST = "list";
  
  /**
   * Lookups are by exact class. Boxed and primitive classes both map to a code, but subclasses
   * such as a subclass of Date are absent.
   */
  private static final Map<Class, Character> CLASS_TO_TYPE = new LinkedHashMap<Class, Character>();
  /**
   * Display names for getTypeName; an unknown code gives null.
   */
  private static final Map<Character, String> TYPE_NAMES = new LinkedHashMap<Character, String>();
  
  static
  {
    CLASS_TO_TYPE.put(Integer.class, INTEGER_FIELD);
    CLASS_TO_TYPE.put(int.class, INTEGER_FIELD);
    CLASS_TO_TYPE.put(String.class, STRING_FIELD);
    CLASS_TO_TYPE.put(Boolean.class, BOOLEAN_FIELD);
    CLASS_TO_TYPE.put(boolean.class, BOOLEAN_FIELD);
    CLASS_TO_TYPE.put(Long.class, LONG_FIELD);
    CLASS_TO_TYPE.put(long.class, LONG_FIELD);
    CLASS_TO_TYPE.put(Float.class, FLOAT_FIELD);
    CLASS_TO_TYPE.put(float.class, FLOAT_FIELD);
    CLASS_TO_TYPE.put(Double.class, DOUBLE_FIELD);
    CLASS_TO_TYPE.put(double.class, DOUBLE_FIELD);
    CLASS_TO_TYPE.put(Date.class, DATE_FIELD);
    CLASS_TO_TYPE.put(DataTable.class, DATATABLE_FIELD);
    CLASS_TO_TYPE.put(Color.class, COLOR_FIELD);
    CLASS_TO_TYPE.put(Data.class, DATA_FIELD);
    
    TYPE_NAMES.put(INTEGER_FIELD, "Integer");
    TYPE_NAMES.put(STRING_FIELD, "String");
    TYPE_NAMES.put(BOOLEAN_FIELD, "Boolean");
    TYPE_NAMES.put(LONG_FIELD, "Long");
    TYPE_NAMES.put(FLOAT_FIELD, "Float");
    TYPE_NAMES.put(DOUBLE_FIELD, "Double");
    TYPE_NAMES.put(DATE_FIELD, "Date");
    TYPE_NAMES.put(DATATABLE_FIELD, "Data Table");
    TYPE_NAMES.put(COLOR_FIELD, "Color");
    TYPE_NAMES.put(DATA_FIELD, "Data Block");
  }
  
  /**
   * Option names of the text form. They are separate from the flag letters inside the F option, so
   * H here is help while H among the flags is hidden.
   */
  private static final String OPT_FLAGS = "F";
  private static final String OPT_DEFAULT = "A";
  private static final String OPT_DESCRIPTION = "D";
  private static final String OPT_HELP = "H";
  private static final String OPT_SELECTION_VALUES = "S";
  private static final String OPT_VALIDATORS = "V";
  private static final String OPT_EDITOR = "E";
  private static final String OPT_EDITOR_OPTIONS = "O";
  private static final String OPT_ICON = "I";
  private static final String OPT_GROUP = "G";
  
  private String name;
  private String description;
  private String help;
  private String group;
  private String icon;
  private String editor;
  private String editorOptions;
  
  private boolean nullable;
  private boolean readonly;
  private boolean hidden;
  private boolean keyField;
  private boolean extendableSelectionValues;
  private boolean advanced;
  private boolean notReplicated;
  private boolean inlineData;
  private boolean defaultOverride;
  /**
   * Flag letters that have no meaning here, kept once each and written after the known flags, so
   * they survive a parse and encode.
   */
  private String otherFlags = "";
  
  private T defaultValue;
  /**
   * Tells "no default set" apart from "default set to null"; getDefaultValue and isDefaultEncoded
   * depend on it.
   */
  private boolean defaultSet;
  
  /**
   * Keys are values already converted to the field's class, mapped to their descriptions. A null
   * map means no choices.
   */
  private Map<Object, String> selectionValues;
  private List<FieldValidator> validators = new ArrayList<FieldValidator>();
  /**
   * Options with unknown names, kept in order as raw text; unnamed options are stored under the
   * empty key.
   */
  private Map<String, String> otherOptions;
  
  private boolean immutable;
  
  protected FieldFormat(String name)
  {
    this.name = name;
  }
  
  public abstract char getType();
  
  public abstract Class getFieldClass();
  
  /**
   * The value a field of this type holds when no default is set.
   */
  public abstract T getNotNullDefault();
  
  /**
   * Human readable text of a value, the inverse of valueFromString.
   */
  public abstract String valueToString(T value);
  
  public abstract T valueFromString(String value);
  
  /**
   * Converts a value of another class to this field's class, or throws IllegalArgumentException.
   */
  protected abstract T convertValue(Object value);
  
  public Class getValueClass()
  {
    return getFieldClass();
  }
  
  // Creation
  
  public static Map<Class, Character> getClassToTypeMap()
  {
    // A read-only view of the class-to-type table.
    return Collections.unmodifiableMap(CLASS_TO_TYPE);
  }
  
  public static String getTypeName(char type)
  {
    return TYPE_NAMES.get(type);
  }
  
  public static FieldFormat create(String name, char type)
  {
    FieldFormat ff;
    switch (type)
    {
      case INTEGER_FIELD:
        ff = new IntegerFieldFormat(name);
        break;
      case STRING_FIELD:
        ff = new StringFieldFormat(name);
        break;
      case BOOLEAN_FIELD:
        ff = new BooleanFieldFormat(name);
        break;
      case LONG_FIELD:
        ff = new LongFieldFormat(name);
        break;
      case FLOAT_FIELD:
        ff = new FloatFieldFormat(name);
        break;
      case DOUBLE_FIELD:
        ff = new DoubleFieldFormat(name);
        break;
      case DATE_FIELD:
        ff = new DateFieldFormat(name);
        break;
      case DATATABLE_FIELD:
        ff = new DataTableFieldFormat(name);
        break;
      case COLOR_FIELD:
        ff = new ColorFieldFormat(name);
        break;
      case DATA_FIELD:
        ff = new DataFieldFormat(name);
        break;
      default:
        throw new IllegalArgumentException("Unknown field type: " + type);
    }
    return ff;
  }
  
  /**
   * Both int.class and Integer.class give an integer field; a class not in the table throws
   * IllegalArgumentException.
   */
  public static FieldFormat create(String name, Class valueClass)
  {
    Character type = CLASS_TO_TYPE.get(valueClass);
    if (type == null)
    {
      throw new IllegalArgumentException("Unsupported value class: " + valueClass);
    }
    return create(name, type);
  }
  
  public static FieldFormat create(String name, char type, String description)
  {
    FieldFormat ff = create(name, type);
    ff.setDescription(description);
    return ff;
  }
  
  public static FieldFormat create(String name, char type, String description, Object defaultValue)
  {
    return create(name, type, description, defaultValue, false);
  }
  
  public static FieldFormat create(String name, char type, String description, Object defaultValue, boolean nullable)
  {
    return create(name, type, description, defaultValue, nullable, null);
  }
  
  public static FieldFormat create(String name, char type, String description, Object defaultValue, String group)
  {
    return create(name, type, description, defaultValue, false, group);
  }
  
  public static FieldFormat create(String name, char type, String description, Object defaultValue, boolean nullable, String group)
  {
    // Nullability is set before the default. setDefault runs convertValue, so a default that
    // cannot be converted throws, and a null group leaves the field without one.
    FieldFormat ff = create(name, type, description);
    ff.setNullable(nullable);
    ff.setDefault(defaultValue);
    ff.setGroup(group);
    return ff;
  }
  
  public static FieldFormat create(String format)
  {
    return create(format, (ClassicEncodingSettings) null);
  }
  
  /**
   * Parses the text form "<name><T><option=value>...".
   */
  public static FieldFormat create(String format, ClassicEncodingSettings settings)
  {
    List<EncodingHelper.Element> els = EncodingHelper.parse(format);
    // The name and the type code must both be present. For example "<str><S>" gives the name "str"
    // and the type S.
    if (els.size() < 2)
    {
      throw new IllegalArgumentException("Illegal field format: " + format);
    }
    String name = EncodingHelper.unescape(els.get(0).getContent());
    String typeText = els.get(1).getContent();
    if (typeText.length() != 1)
    {
      throw new IllegalArgumentException("Illegal field type '" + typeText + "' in format: " + format);
    }
    FieldFormat ff = create(name, typeText.charAt(0));
    String defaultText = null;
    boolean hasDefault = false;
    // Elements from the third on are options. Unnamed ones are kept as other options, so they are
    // written back as they came.
    for (int i = 2; i < els.size(); i++)
    {
      EncodingHelper.Element el = els.get(i);
      String key = el.getName();
      String value = el.getValue();
      if (key == null)
      {
        ff.putOtherOption(null, value);
        continue;
      }
      if (OPT_FLAGS.equals(key))
      {
        ff.setFlags(value);
      }
      else if (OPT_DEFAULT.equals(key))
      {
        // The default text is only stored here and parsed after the loop, against the format built
        // from all options.
        defaultText = value;
        hasDefault = true;
      }
      else if (OPT_DESCRIPTION.equals(key))
      {
        ff.description = EncodingHelper.unescape(value);
      }
      else if (OPT_HELP.equals(key))
      {
        ff.help = EncodingHelper.unescape(value);
      }
      else if (OPT_SELECTION_VALUES.equals(key))
      {
        ff.decodeSelectionValues(value);
      }
      else if (OPT_VALIDATORS.equals(key))
      {
        ff.decodeValidators(value);
      }
      else if (OPT_EDITOR.equals(key))
      {
        ff.editor = EncodingHelper.unescape(value);
      }
      else if (OPT_EDITOR_OPTIONS.equals(key))
      {
        ff.editorOptions = EncodingHelper.unescape(value);
      }
      else if (OPT_ICON.equals(key))
      {
        ff.icon = EncodingHelper.unescape(value);
      }
      else if (OPT_GROUP.equals(key))
      {
        ff.group = EncodingHelper.unescape(value);
      }
      else
      {
        ff.putOtherOption(key, value);
      }
    }
    if (hasDefault)
    {
      try
      {
        // The null marker gives null without an exception. A text that fails to parse throws when
        // it has non-blank content, for example "abc" for an integer field, and gives null when
        // blank.
        ff.defaultValue = ff.valueFromEncodedString(defaultText);
      }
      catch (RuntimeException ex)
      {
        if (defaultText.trim().length() > 0)
        {
          throw new IllegalArgumentException("Illegal default value '" + defaultText + "' in field format: " + format, ex);
        }
        // An empty default of a non-text field means no value
        ff.defaultValue = null;
      }
      // Marks the default as set even when it is null, so getDefaultValue returns that null rather
      // than the type's natural value.
      ff.defaultSet = true;
    }
    return ff;
  }
  
  // Encoding
  
  public String encode()
  {
    return encode(true);
  }
  
  public String encode(boolean useVisibleSeparators)
  {
    return encode(new ClassicEncodingSettings(useVisibleSeparators));
  }
  
  public String encode(ClassicEncodingSettings settings)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(EncodingHelper.element(null, EncodingHelper.escape(name)));
    sb.append(EncodingHelper.element(null, String.valueOf(getType())));
    // The flag element is omitted when no flag is set.
    String flags = getFlags();
    if (flags.length() > 0)
    {
      sb.append(EncodingHelper.element(OPT_FLAGS, flags));
    }
    if (isDefaultEncoded())
    {
      sb.append(EncodingHelper.element(OPT_DEFAULT, valueToEncodedString(defaultValue)));
    }
    if (description != null)
    {
      sb.append(EncodingHelper.element(OPT_DESCRIPTION, EncodingHelper.escape(description)));
    }
    if (help != null)
    {
      sb.append(EncodingHelper.element(OPT_HELP, EncodingHelper.escape(help)));
    }
    if (selectionValues != null)
    {
      sb.append(EncodingHelper.element(OPT_SELECTION_VALUES, encodeSelectionValues()));
    }
    if (validators.size() > 0)
    {
      StringBuilder vs = new StringBuilder();
      for (FieldValidator fv : validators)
      {
        vs.append(EncodingHelper.element(String.valueOf(fv.getType()), fv.encode()));
      }
      sb.append(EncodingHelper.element(OPT_VALIDATORS, vs.toString()));
    }
    if (editor != null)
    {
      sb.append(EncodingHelper.element(OPT_EDITOR, EncodingHelper.escape(editor)));
    }
    if (editorOptions != null)
    {
      sb.append(EncodingHelper.element(OPT_EDITOR_OPTIONS, EncodingHelper.escape(editorOptions)));
    }
    if (icon != null)
    {
      sb.append(EncodingHelper.element(OPT_ICON, EncodingHelper.escape(icon)));
    }
    if (group != null)
    {
      sb.append(EncodingHelper.element(OPT_GROUP, EncodingHelper.escape(group)));
    }
    if (otherOptions != null)
    {
      for (Map.Entry<String, String> en : otherOptions.entrySet())
      {
        // Options stored under the empty key are written back as unnamed elements.
        sb.append(EncodingHelper.element(en.getKey().length() == 0 ? null : en.getKey(), en.getValue()));
      }
    }
    return sb.toString();
  }
  
  private boolean isDefaultEncoded()
  {
    if (!defaultSet)
    {
      return false;
    }
    // A default equal to the type's natural value is left out for a non-nullable field, because
    // parsing then leaves it unset and getDefaultValue returns that same value. Null defaults and
    // nullable fields always write it, since an unset nullable default reads as null.
    return defaultValue == null || nullable || !defaultValue.equals(getNotNullDefault());
  }
  
  /**
   * Text of a value inside an encoded format or table: nested tables stay as their own encoding,
   * other values are escaped; null is "<NULL>".
   */
  public String valueToEncodedString(Object value)
  {
    if (value == null)
    {
      return EncodingHelper.NULL;
    }
    // The value is converted to the field's class before formatting, so values of other classes
    // are accepted when convertValue allows them.
    return EncodingHelper.escape(valueToString(convertValue(value)));
  }
  
  public String valueToEncodedString(Object value, ClassicEncodingSettings settings)
  {
    return valueToEncodedString(value);
  }
  
  public T valueFromEncodedString(String encoded)
  {
    // Both null and the null marker give null.
    if (encoded == null || EncodingHelper.NULL.equals(encoded))
    {
      return null;
    }
    return valueFromString(EncodingHelper.unescape(encoded));
  }
  
  private String encodeSelectionValues()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Object, String> en : selectionValues.entrySet())
    {
      String value = valueToEncodedString(en.getKey());
      if (en.getValue() == null)
      {
        // A choice without a description is written as an unnamed element; one with a description
        // is written as an element named by it.
        sb.append(EncodingHelper.element(null, value));
      }
      else
      {
        // An element whose name is the description; a value that is itself an element (null, a
        // table) keeps its brackets.
        sb.append("<").append(EncodingHelper.escape(en.getValue())).append("=").append(value).append(">");
      }
    }
    return sb.toString();
  }
  
  private void decodeSelectionValues(String text)
  {
    Map<Object, String> sv = new LinkedHashMap<Object, String>();
    for (EncodingHelper.Element el : EncodingHelper.parse(text))
    {
      String desc = el.getName() != null ? EncodingHelper.unescape(el.getName()) : null;
      // An unnamed element gives a null description. When a value repeats, the later description
      // wins, and the whole map is replaced.
      sv.put(valueFromEncodedString(el.getValue()), desc);
    }
    selectionValues = sv;
  }
  
  private void decodeValidators(String text)
  {
    for (EncodingHelper.Element el : EncodingHelper.parse(text))
    {
      // In a named element the name is the validator type and the value its parameters; in an
      // unnamed element the value is the type and there are no parameters.
      String type = el.getName() != null ? el.getName() : el.getValue();
      String value = el.getName() != null ? el.getValue() : "";
      FieldValidator fv = createValidator(type, value);
      if (fv != null)
      {
        // Unknown validator types are dropped. Parsed validators are appended to those already
        // present.
        validators.add(fv);
      }
    }
  }
  
  private static FieldValidator createValidator(String type, String value)
  {
    // Only the first character picks the validator.
    if (type.length() == 0)
    {
      return null;
    }
    switch (type.charAt(0))
    {
      case LimitsValidator.TYPE:
        return new LimitsValidator(value);
      case RegexValidator.TYPE:
        return new RegexValidator(value);
      case NonNullValidator.TYPE:
        // The NonNullValidator gets its unescaped text, or null when there is none.
        return new NonNullValidator(value.length() > 0 ? EncodingHelper.unescape(value) : null);
      default:
        return null;
    }
  }
  
  private void putOtherOption(String key, String value)
  {
    if (otherOptions == null)
    {
      otherOptions = new LinkedHashMap<String, String>();
    }
    otherOptions.put(key != null ? key : "", value);
  }
  
  public String getFlags()
  {
    // Known flags come in the fixed order N R H K E A C I O, followed by the unknown letters. A
    // nullable key field gives "NK".
    StringBuilder sb = new StringBuilder();
    if (nullable)
    {
      sb.append('N');
    }
    if (readonly)
    {
      sb.append('R');
    }
    if (hidden)
    {
      sb.append('H');
    }
    if (keyField)
    {
      sb.append('K');
    }
    if (extendableSelectionValues)
    {
      sb.append('E');
    }
    if (advanced)
    {
      sb.append('A');
    }
    if (notReplicated)
    {
      sb.append('C');
    }
    if (inlineData)
    {
      sb.append('I');
    }
    if (defaultOverride)
    {
      sb.append('O');
    }
    sb.append(otherFlags);
    return sb.toString();
  }
  
  private void setFlags(String flags)
  {
    StringBuilder other = new StringBuilder();
    // Brackets and spaces are ignored. A letter only switches its flag on, so flags absent from
    // the text keep their current values. Example: "NKX X" sets nullable and key and stores "X"
    // once as an unknown letter.
    for (char c : flags.toCharArray())
    {
      switch (c)
      {
        case '<':
        case '>':
        case ' ':
          break;
        case 'N':
          nullable = true;
          break;
        case 'R':
          readonly = true;
          break;
        case 'H':
          hidden = true;
          break;
        case 'K':
          keyField = true;
          break;
        case 'E':
          extendableSelectionValues = true;
          break;
        case 'A':
          advanced = true;
          break;
        case 'C':
          notReplicated = true;
          break;
        case 'I':
          inlineData = true;
          break;
        case 'O':
          defaultOverride = true;
          break;
        default:
          if (other.indexOf(String.valueOf(c)) == -1)
          {
            other.append(c);
          }
      }
    }
    // Replaces the unknown letters kept from any earlier call.
    otherFlags = other.toString();
  }
  
  // Values
  
  /**
   * Converts a value to the field's class and runs the validators when validate is set. Null passes
   * only a nullable field.
   */
  public T checkAndConvertValue(Object value, boolean validate) throws ValidationException
  {
    T converted;
    if (value == null)
    {
      // Null is refused only when validating, and only for a non-nullable field; without
      // validation a null passes unchanged.
      if (!nullable && validate)
      {
        throw new ValidationException(message("Field '%s' does not accept null values", toString()));
      }
      converted = null;
    }
    else
    {
      try
      {
        converted = convertValue(value);
      }
      catch (RuntimeException ex)
      {
        // A conversion failure is reported as a ValidationException even when validate is false.
        throw new ValidationException(message("Illegal value '%s' for field '%s': %s", String.valueOf(value), toString(), ex.getMessage()), ex);
      }
    }
    
    if (validate)
    {
      // Fixed choices reject a value outside them. Example: with choices {1, 2}, the value 3
      // throws, but with the E flag set it passes; an empty choice map accepts any value.
      if (converted != null && selectionValues != null && !extendableSelectionValues && selectionValues.size() > 0 && !selectionValues.containsKey(converted))
      {
        throw new ValidationException(message("Value '%s' is not among the choices of field '%s'", valueToString(converted), toString()));
      }
      for (FieldValidator fv : validators)
      {
        // Validators run in list order, and each may replace the value passed to the next.
        converted = (T) fv.validate(converted);
      }
    }
    return converted;
  }
  
  private static String message(String pattern, String... args)
  {
    // Arguments are inserted as text; the field's part of the message is its description, or its
    // name when there is none.
    return String.format(pattern, (Object[]) args);
  }
  
  /**
   * The default set on the field; without one, null for a nullable field, else the type's natural
   * value.
   */
  public T getDefaultValue()
  {
    if (defaultSet)
    {
      return defaultValue;
    }
    // Example: a non-nullable integer field with no default gives the type's natural value, while
    // a nullable one gives null. After setDefault(null), even a non-nullable field gives null.
    return nullable ? null : getNotNullDefault();
  }
  
  /**
   * The default to put into a new record: tables and data blocks are copied so that records don't
   * share them.
   */
  public T getDefaultValueCopy()
  {
    T def = getDefaultValue();
    if (def instanceof DataTable)
    {
      // Tables, data blocks and dates are copied so records don't share a mutable default; other
      // values are returned as they are.
      return (T) ((DataTable) def).clone();
    }
    if (def instanceof Data)
    {
      return (T) ((Data) def).clone();
    }
    if (def instanceof Date)
    {
      return (T) new Date(((Date) def).getTime());
    }
    return def;
  }
  
  public FieldFormat<T> setDefault(Object value)
  {
    checkImmutable();
    if (value == null)
    {
      defaultValue = null;
    }
    else
    {
      // convertValue may throw IllegalArgumentException. Neither choices nor nullability are
      // checked here.
      defaultValue = convertValue(value);
    }
    defaultSet = true;
    return this;
  }
  
  public boolean isDefaultOverride()
  {
    return defaultOverride;
  }
  
  public FieldFormat<T> setDefaultOverride(boolean defaultOverride)
  {
    checkImmutable();
    this.defaultOverride = defaultOverride;
    return this;
  }
  
  // Selection values
  
  public Map<Object, String> getSelectionValues()
  {
    return selectionValues;
  }
  
  public boolean hasSelectionValues()
  {
    return selectionValues != null && selectionValues.size() > 0;
  }
  
  public boolean hasSelectionValue(Object value)
  {
    return selectionValues != null && selectionValues.containsKey(value);
  }
  
  /**
   * Keeps the order of ordered maps; the entries of an unordered map are sorted by value. A field
   * that is not nullable and whose default is not among the choices gets the first one as default.
   */
  public FieldFormat<T> setSelectionValues(Map<?, String> values)
  {
    checkImmutable();
    if (values == null)
    {
      selectionValues = null;
      return this;
    }
    Map<Object, String> sv = new LinkedHashMap<Object, String>();
    Map<?, String> source = values;
    if (!(values instanceof LinkedHashMap) && !(values instanceof SortedMap))
    {
      try
      {
        // A TreeMap sorts by key; mixed or incomparable keys, or a null key, make it throw, and
        // the given order is kept instead. Example: a HashMap {2: b, 1: a} becomes the order 1, 2.
        source = new TreeMap(values);
      }
      catch (RuntimeException ex)
      {
        source = values;
      }
    }
    for (Map.Entry<?, String> en : source.entrySet())
    {
      // Keys are converted to the field's class and a null key is kept. fixDefault below may then
      // move the default to the first choice.
      sv.put(en.getKey() != null ? convertValue(en.getKey()) : null, en.getValue());
    }
    selectionValues = sv;
    fixDefault();
    return this;
  }
  
  public FieldFormat<T> addSelectionValue(Object value)
  {
    // The description is the value's own text.
    return addSelectionValue(value, value != null ? value.toString() : null);
  }
  
  public FieldFormat<T> addSelectionValue(Object value, String description)
  {
    checkImmutable();
    if (selectionValues == null)
    {
      selectionValues = new LinkedHashMap<Object, String>();
    }
    selectionValues.put(value != null ? convertValue(value) : null, description);
    // Only a field without a set default takes the first choice. Example: on a non-nullable field
    // with no default, addSelectionValue(5) makes 5 the default, and later additions keep it.
    if (!defaultSet)
    {
      fixDefault();
    }
    return this;
  }
  
  private void fixDefault()
  {
    // Nothing changes for nullable fields, extendable choices, or no or empty choices.
    if (nullable || extendableSelectionValues || selectionValues == null || selectionValues.isEmpty())
    {
      return;
    }
    T def = getDefaultValue();
    if (!selectionValues.containsKey(def))
    {
      // The first choice in insertion order replaces a default that is not among the choices.
      defaultValue = (T) selectionValues.keySet().iterator().next();
      defaultSet = true;
    }
  }
  
  public boolean isExtendableSelectionValues()
  {
    return extendableSelectionValues;
  }
  
  public FieldFormat<T> setExtendableSelectionValues(boolean extendableSelectionValues)
  {
    checkImmutable();
    this.extendableSelectionValues = extendableSelectionValues;
    return this;
  }
  
  // Validators
  
  public List<FieldValidator> getValidators()
  {
    // Returns the format's own list, so changes to it are not checked for immutability.
    return validators;
  }
  
  public FieldFormat<T> addValidator(FieldValidator validator)
  {
    checkImmutable();
    validators.add(validator);
    return this;
  }
  
  public FieldFormat<T> setValidators(List<FieldValidator> validators)
  {
    checkImmutable();
    // Keeps a copy of the given list; null gives an empty list.
    this.validators = validators != null ? new ArrayList<FieldValidator>(validators) : new ArrayList<FieldValidator>();
    return this;
  }
  
  // Plain properties
  
  public String getName()
  {
    return name;
  }
  
  public FieldFormat<T> setName(String name)
  {
    checkImmutable();
    this.name = name;
    return this;
  }
  
  public String getTypeName()
  {
    return getTypeName(getType());
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public boolean hasDescription()
  {
    return description != null && description.length() > 0;
  }
  
  public FieldFormat<T> setDescription(String description)
  {
    checkImmutable();
    this.description = description;
    return this;
  }
  
  public String getHelp()
  {
    return help;
  }
  
  public FieldFormat<T> setHelp(String help)
  {
    checkImmutable();
    this.help = help;
    return this;
  }
  
  public String getGroup()
  {
    return group;
  }
  
  public FieldFormat<T> setGroup(String group)
  {
    checkImmutable();
    this.group = group;
    return this;
  }
  
  public String getIcon()
  {
    return icon;
  }
  
  public FieldFormat<T> setIcon(String icon)
  {
    checkImmutable();
    this.icon = icon;
    return this;
  }
  
  public String getEditor()
  {
    return editor;
  }
  
  public FieldFormat<T> setEditor(String editor)
  {
    checkImmutable();
    this.editor = editor;
    return this;
  }
  
  public String getEditorOptions()
  {
    return editorOptions;
  }
  
  public FieldFormat<T> setEditorOptions(String editorOptions)
  {
    checkImmutable();
    this.editorOptions = editorOptions;
    return this;
  }
  
  public boolean isNullable()
  {
    return nullable;
  }
  
  public FieldFormat<T> setNullable(boolean nullable)
  {
    checkImmutable();
    this.nullable = nullable;
    return this;
  }
  
  public boolean isReadonly()
  {
    return readonly;
  }
  
  public FieldFormat<T> setReadonly(boolean readonly)
  {
    checkImmutable();
    this.readonly = readonly;
    return this;
  }
  
  public boolean isHidden()
  {
    return hidden;
  }
  
  public FieldFormat<T> setHidden(boolean hidden)
  {
    checkImmutable();
    this.hidden = hidden;
    return this;
  }
  
  public boolean isKeyField()
  {
    return keyField;
  }
  
  public FieldFormat<T> setKeyField(boolean keyField)
  {
    checkImmutable();
    this.keyField = keyField;
    return this;
  }
  
  public boolean isAdvanced()
  {
    return advanced;
  }
  
  public FieldFormat<T> setAdvanced(boolean advanced)
  {
    checkImmutable();
    this.advanced = advanced;
    return this;
  }
  
  public boolean isNotReplicated()
  {
    return notReplicated;
  }
  
  public FieldFormat<T> setNotReplicated(boolean notReplicated)
  {
    checkImmutable();
    this.notReplicated = notReplicated;
    return this;
  }
  
  public boolean isInlineData()
  {
    return inlineData;
  }
  
  public FieldFormat<T> setInlineData(boolean inlineData)
  {
    checkImmutable();
    this.inlineData = inlineData;
    return this;
  }
  
  // Tables
  
  /**
   * A table format holding only this field, with no limit on records (a list of values, such as
   * the member paths of a group).
   */
  public TableFormat wrap()
  {
    return new TableFormat(this);
  }
  
  /**
   * A format of this field alone, with no limit on records.
   */
  public TableFormat wrapSimple()
  {
    return new TableFormat(this);
  }
  
  /**
   * The class of values as shown by table components (wrapper classes for numbers).
   */
  public Class getFieldWrappedClass()
  {
    return getFieldClass();
  }
  
  /**
   * Null when a record of this format can take values of the other field (same name and type,
   * nullability not narrowed), otherwise the reason.
   */
  public String extendMessage(FieldFormat other)
  {
    if (other == null)
    {
      return "No field";
    }
    // Checks the name, then the type, then nullability, and reports only the first mismatch. A
    // nullable field accepts a non-nullable one, but not the other way round.
    if (!Util.equals(name, other.getName()))
    {
      return "Wrong name: need '" + name + "', found '" + other.getName() + "'";
    }
    if (getType() != other.getType())
    {
      return "Wrong type of field '" + name + "': need '" + getTypeName() + "', found '" + other.getTypeName() + "'";
    }
    if (!nullable && other.isNullable())
    {
      return "Field '" + name + "' is not nullable, while the other one is";
    }
    return null;
  }
  
  // Immutability
  
  public boolean isImmutable()
  {
    return immutable;
  }
  
  public void makeImmutable()
  {
    immutable = true;
  }
  
  protected void checkImmutable()
  {
    // Each setter calls this first, so an immutable format is left unchanged.
    if (immutable)
    {
      throw new IllegalStateException("Immutable field format: " + name);
    }
  }
  
  // Object
  
  @Override
  public FieldFormat<T> clone()
  {
    try
    {
      // super.clone copies field by field. The lists and maps are then duplicated so that changes
      // to the clone don't reach the original, and a table default is cloned. Other defaults, such
      // as dates or data blocks, are shared.
      FieldFormat<T> cl = (FieldFormat<T>) super.clone();
      cl.immutable = false;
      cl.validators = new ArrayList<FieldValidator>(validators);
      if (selectionValues != null)
      {
        cl.selectionValues = new LinkedHashMap<Object, String>(selectionValues);
      }
      if (otherOptions != null)
      {
        cl.otherOptions = new LinkedHashMap<String, String>(otherOptions);
      }
      if (defaultValue instanceof DataTable)
      {
        cl.defaultValue = (T) ((DataTable) defaultValue).clone();
      }
      return cl;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof FieldFormat))
    {
      return false;
    }
    // Every encoded property counts, description and options included. Formats equal by this rule
    // share a name and type, so they also share the hash code below.
    return encode().equals(((FieldFormat) obj).encode());
  }
  
  @Override
  public int hashCode()
  {
    return (name != null ? name.hashCode() : 0) * 31 + getType();
  }
  
  public int compareTo(FieldFormat o)
  {
    // Orders by name only, with a null name first; fields of the same name compare as 0 whatever
    // their other properties.
    return Util.compare(name, o.getName());
  }
  
  @Override
  public String toString()
  {
    // Used as the field's label in validation messages and replication errors.
    return description != null ? description : name;
  }
  
  public String toDetailedString()
  {
    return (description != null ? description + " (" + name + ")" : name) + ", " + getTypeName();
  }
  
  static class Util
  {
    /**
     * Helpers for values that may be null: two nulls are equal, and null sorts first.
     */
    static boolean equals(Object a, Object b)
    {
      return a == null ? b == null : a.equals(b);
    }
    
    static int compare(String a, String b)
    {
      if (a == null)
      {
        return b == null ? 0 : -1;
      }
      return b == null ? 1 : a.compareTo(b);
    }
  }
}
