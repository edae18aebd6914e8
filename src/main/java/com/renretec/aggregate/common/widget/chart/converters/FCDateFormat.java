/*
 * Converts java.text.DateFormat values to and from their pattern string, which is wrapped in a
 * one-record DataTable when a layout is given. Static toBean and toTable do the work and the
 * instance methods delegate to them, so other converters such as the label generators call them
 * directly. format builds a string field whose selection list holds known date-time patterns and
 * also accepts typed-in ones.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FCDateFormat extends AbstractFormatConverter<DateFormat>
{
  /**
   * Pattern of the platform's default DateFormat, used as the field default; a plain string comes
   * back because no layout is passed.
   */
  public static final String DEFAULT = (String) toTable(DateFormat.getInstance());

  public static FieldFormat format(String name, String description)
  {
    return format(name, description, DEFAULT);
  }
  
  public static FieldFormat format(String name, String description, final Object defaultValue)
  {
    return FieldFormat.create(name, 'S', description, defaultValue, true).setSelectionValues(
        DateUtils.dateTimeFormats()).setExtendableSelectionValues(true);
  }
  
  public static DateFormat toBean(Object value)
  {
   // Accepts a bare pattern or a table holding one; null yields null.
   if (value instanceof DataTable) value = ((DataTable) value).get();
    return value != null ? new SimpleDateFormat((String) value) : null;
  }
  
  public static Object toTable(DateFormat value)
  {
    return toTable(value, null);
  }
  
  public static Object toTable(DateFormat value, TableFormat format)
  {  
    if (value == null) return null;
    
    // Only SimpleDateFormat exposes a pattern; any other DateFormat type throws
    // IllegalArgumentException.
    if (value instanceof SimpleDateFormat)
    {
      String pattern = ((SimpleDateFormat) value).toPattern();
      return format == null ? pattern : new DataTable(format, new Object[]{pattern});
    }
    else throw new IllegalArgumentException("Unknown number format: " + value);
  }
  
  
  public FCDateFormat()
  {
    super(DateFormat.class);
  }
  
  public FieldFormat createFieldFormat(String name)
  {
    return format(name, null);
  }

  @Override
  public DateFormat convertToBean(Object value, DateFormat originalValue)
  {
    return toBean(value);
  }

  @Override
  public Object convertToTable(DateFormat value, TableFormat format)
  {
    return toTable(value, format);
  }

}
