/*
 * Converts between a NumberFormat and its pattern string, which is stored in a single string
 * field. Only a DecimalFormat can be written, while reading always builds a DecimalFormat from the
 * pattern. Null maps to null in both directions, and toPattern is also used by the tick unit
 * converter.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FCNumberFormat extends AbstractFormatConverter<NumberFormat>
{
  public FCNumberFormat()
  {
    super(NumberFormat.class);
  }

  /**
   * Returns an empty string when the maximum fraction digits equals Integer.MAX_VALUE, and the
   * format's own pattern otherwise.
   */
  public static String toPattern(DecimalFormat decimalFormat)
  {
    return decimalFormat.getMaximumFractionDigits() == Integer.MAX_VALUE ? "" : decimalFormat.toPattern();
  }
  
  public FieldFormat createFieldFormat(String name)
  {
    return FieldFormat.create(name, 'S');
  }

  @Override
  public NumberFormat convertToBean(Object value, NumberFormat originalValue)
  {
    return toBean(value);
  }
  
  public static NumberFormat toBean(Object value)
  {
    return value != null ? new DecimalFormat((String) value) : null;
  }

  @Override
  public Object convertToTable(NumberFormat value, TableFormat format)
  {
    return toTable(value);
  }
  
  public static Object toTable(NumberFormat format)
  {
    if (format == null)
    {
      return null;
    }
    
    if (format instanceof DecimalFormat)
    {
      DecimalFormat decimalFormat = (DecimalFormat) format;
      
      return toPattern(decimalFormat);
    }
    else
    {
      // A NumberFormat that is not a DecimalFormat offers no pattern to store, so it is rejected.
      throw new IllegalArgumentException("Unknown number format: " + format);
    }
  }
}
