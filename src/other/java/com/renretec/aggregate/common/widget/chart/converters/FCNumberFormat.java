/*
 * Converts between a NumberFormat bean and its table form, which is one string holding a
 * DecimalFormat pattern; the instance overrides delegate to the static toTable and toBean helpers.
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

  public FieldFormat createFieldFormat(String name)
  {
    return FieldFormat.create(name, FieldFormat.STRING_FIELD);
  }

  @Override
  public NumberFormat convertToBean(Object value, NumberFormat originalValue)
  {
    return toBean(value);
  }

  /**
   * A non-null value must be a String pattern, or the cast fails.
   */
  public static NumberFormat toBean(Object value)
  {
    return value != null ? new DecimalFormat((String) value) : null;
  }

  @Override
  public Object convertToTable(NumberFormat value, TableFormat format)
  {
    return toTable(value);
  }

  /**
   * Only DecimalFormat is accepted, because NumberFormat itself offers no toPattern; any other
   * subclass raises IllegalArgumentException, and null passes through as null.
   */
  public static Object toTable(NumberFormat value)
  {
    if (value == null)
    {
      return null;
    } else if (value instanceof DecimalFormat)
    {
      DecimalFormat decimalFormat = (DecimalFormat) value;

      return decimalFormat.toPattern();
    } else
    {
      throw new IllegalArgumentException("Unknown number format: " + value);
    }
  }
}
