package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.List;

/**
 * A field holding a data block (a named byte array, e.g. a file or an image).
 */
public class DataFieldFormat extends FieldFormat<Data>
{
  public static final String EDITOR_TEXT = "text";
  public static final String EDITOR_IMAGE = "image";
  
  private static final String SEPARATOR = "|";
  
  public DataFieldFormat(String name)
  {
    super(name);
  }
  
  /**
   * Options of the text editor of a data block: the text mode (syntax), e.g. "shellscript".
   */
  public static String encodeTextEditorOptions(String mode)
  {
    return mode != null ? mode : "";
  }
  
  /**
   * Options of a file chooser: file filter description, text mode and accepted extensions,
   * written "description|mode|ext1|ext2".
   */
  public static String encodeTextEditorOptions(String filterDescription, String mode, List<String> extensions)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(filterDescription != null ? filterDescription : "").append(SEPARATOR).append(mode != null ? mode : "");
    if (extensions != null)
    {
      for (String ext : extensions)
      {
        sb.append(SEPARATOR).append(ext);
      }
    }
    return sb.toString();
  }
  
  @Override
  public char getType()
  {
    return DATA_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return Data.class;
  }
  
  @Override
  public Data getNotNullDefault()
  {
    return new Data();
  }
  
  @Override
  public String valueToString(Data value)
  {
    return value != null ? value.encode() : null;
  }
  
  @Override
  public Data valueFromString(String value)
  {
    return value != null ? Data.decode(value) : null;
  }
  
  @Override
  protected Data convertValue(Object value)
  {
    if (value == null || value instanceof Data)
    {
      return (Data) value;
    }
    if (value instanceof byte[])
    {
      return new Data((byte[]) value);
    }
    if (value instanceof String)
    {
      return valueFromString((String) value);
    }
    throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to a data block");
  }
}
