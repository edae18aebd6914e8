/*
 * Converts java.text date formats to and from their SimpleDateFormat pattern strings, returned as
 * a bare string or, when a table format is given, wrapped in a data table.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FCDateFormat extends AbstractFormatConverter<DateFormat>{
  /**
   * Pattern of the default DateFormat instance, used as the default value of date format fields.
   */
  public static final String DEF = (String)toTable(DateFormat.getInstance());

  
  public static DateFormat toBean(Object value){
    // Accepts either a wrapped table or a bare pattern string; a null value gives null.
    if(value instanceof DataTable){
      value = ((DataTable)value).get();
    }

    return (value != null ? new SimpleDateFormat((String)value) : null);
  }
  
  public static Object toTable(DateFormat value, TableFormat format){
    if(value == null){
      return null;
    }    if(value instanceof SimpleDateFormat){
      String pattern = ((SimpleDateFormat)value).toPattern();
      // With no table format the bare pattern is returned, which is what the one-argument overload
      // and DEF receive.
      return format == null ? pattern : new DataTable(format, pattern);
    } else{
      throw new IllegalArgumentException("Unknown number format: " + value);
    }
  }
  
  public static Object toTable(DateFormat value){
    return toTable(value, null);
  }
  
  public FCDateFormat() {
    super(DateFormat.class);
  }
  
  public FieldFormat createFieldFormat(String name) {
    return FieldFormat.create(name, 'S');
  }

  @Override
  public DateFormat convertToBean(Object value, DateFormat originalValue) {
    return toBean(value);
  }

  @Override
  public Object convertToTable(DateFormat value, TableFormat format) {
    return toTable(value, format);
  }
}
