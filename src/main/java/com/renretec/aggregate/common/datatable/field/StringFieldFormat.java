/*
 * Handles string fields, which are stored unchanged, and builds the option texts for the string
 * editors. Mask options are context types joined with "|". Expression options are a one-record
 * table whose references field holds a nested table of reference and description pairs. The two
 * shared formats are filled once in the static block and reused by every
 * encodeExpressionEditorOptions call.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StringFieldFormat extends FieldFormat<String>
{
  public static final String EDITOR_EXPRESSION = "expression";
  public static final String EDITOR_CONTEXT_MASK = "contextmask";
  public static final String EDITOR_CONTEXT = "context";
  public static final String EDITOR_TEXT = "textarea";
  public static final String EDITOR_PASSWORD = "password";
  
  public static final String FIELD_REFERENCE = "reference";
  public static final String FIELD_DESCRIPTION = "description";
  
  /**
   * References an expression editor offers besides those of its context.
   */
  public static final TableFormat ADDITIONAL_REFERENCES_FORMAT = new TableFormat();
  
  /**
   * Options of the expression editor, as its readers take them: the default context's path, the
   * default table and the additional references.
   */
  public static final TableFormat EXPRESSION_EDITOR_OPTIONS_FORMAT = new TableFormat(1, 1);
  
  /**
   * Runs once when the class loads, after both formats above are created and before any static
   * method can use them.
   */
  static
  {
    ADDITIONAL_REFERENCES_FORMAT.addField("<" + FIELD_REFERENCE + "><S>");
    ADDITIONAL_REFERENCES_FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=N>");
    
    // The context and table fields may hold null; encodeExpressionEditorOptions leaves both null
    // and fills only references.
    EXPRESSION_EDITOR_OPTIONS_FORMAT.addField("<context><S><F=N>");
    EXPRESSION_EDITOR_OPTIONS_FORMAT.addField("<table><T><F=N>");
    EXPRESSION_EDITOR_OPTIONS_FORMAT.addField("<references><T>");
  }
  
  /**
   * The separator is a regex metacharacter, which is why decodeMaskEditorOptions splits on the
   * escaped "\\|" rather than on this constant.
   */
  private static final String MASK_SEPARATOR = "|";
  
  public StringFieldFormat(String name)
  {
    super(name);
  }
  
  /**
   * Options of the context (mask) editor: the context types it offers, "type1|type2".
   */
  public static String encodeMaskEditorOptions(Class contextClass)
  {
    // ContextUtils maps the class to its type name, which is then handled as a single type.
    return encodeMaskEditorOptions(ContextUtils.getTypeForClass(contextClass));
  }
  
  public static String encodeMaskEditorOptions(String contextType)
  {
    return encodeMaskEditorOptions(Collections.singletonList(contextType));
  }
  
  public static String encodeMaskEditorOptions(List<String> contextTypes)
  {
    // Types are joined in list order without trimming, so ["a", "b"] gives "a|b" and an empty list
    // gives an empty string.
    StringBuilder sb = new StringBuilder();
    for (String type : contextTypes)
    {
      if (sb.length() > 0)
      {
        sb.append(MASK_SEPARATOR);
      }
      sb.append(type);
    }
    return sb.toString();
  }
  
  /**
   * Context type followed by the masks of the contexts that may be chosen.
   */
  public static String encodeMaskEditorOptions(String contextType, List<String> masks)
  {
    // The context type goes first, so decoding puts it at index 0 with the masks after it. For
    // example, type "t" with masks "m1" and "m2" encodes as "t|m1|m2".
    List<String> all = new ArrayList<String>();
    all.add(contextType);
    all.addAll(masks);
    return encodeMaskEditorOptions(all);
  }
  
  public static List<String> decodeMaskEditorOptions(String options)
  {
    // An empty text gives null, so encoding an empty list and decoding the result gives null.
    if (options == null || options.length() == 0)
    {
      return null;
    }
    // String.split drops trailing empty pieces, so "a|b|" gives [a, b]. Copying into an ArrayList
    // makes the returned list resizable.
    return new ArrayList<String>(Arrays.asList(options.split("\\|")));
  }
  
  public static String encodeExpressionEditorOptions(Map<Reference, String> references)
  {
    DataTable table = new DataTable(ADDITIONAL_REFERENCES_FORMAT);
    // Entries are written in the map's iteration order, and each key is stored as its toString
    // text.
    for (Map.Entry<Reference, String> en : references.entrySet())
    {
      DataRecord rec = table.addRecord();
      rec.setValue(FIELD_REFERENCE, en.getKey().toString());
      rec.setValue(FIELD_DESCRIPTION, en.getValue());
    }
    // The three values line up with the three fields of EXPRESSION_EDITOR_OPTIONS_FORMAT, leaving
    // context and table null.
    return new DataTable(EXPRESSION_EDITOR_OPTIONS_FORMAT, null, null, table).encode();
  }
  
  @Override
  public char getType()
  {
    return STRING_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return String.class;
  }
  
  @Override
  public String getNotNullDefault()
  {
    return "";
  }
  
  @Override
  public String valueToString(String value)
  {
    // Strings need no conversion, so the text form is the value itself and null stays null.
    return value;
  }
  
  @Override
  public String valueFromString(String value)
  {
    return value;
  }
  
  @Override
  protected String convertValue(Object value)
  {
    if (value == null || value instanceof String)
    {
      return (String) value;
    }
    if (value instanceof Date)
    {
      // Dates use DateFieldFormat's UTC pattern instead of Date.toString, so DateFieldFormat can
      // parse the text back.
      return DateFieldFormat.format((Date) value);
    }
    if (value instanceof DataTable)
    {
      // Tables become their encoded text; any other object falls back to toString.
      return ((DataTable) value).encode();
    }
    return value.toString();
  }
}
