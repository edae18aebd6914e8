/*
 * Converts JFreeChart DateRange values to and from a one-record table with lower and upper date
 * fields. The static block builds the layout and registers an instance with DataTableConversion.
 * The field defaults come from a default DateRange, and the naming expression renders both bounds
 * as labelled text. The instance methods delegate to static toBean and toTable, which other code
 * can call directly.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.data.time.DateRange;

public class FCDateRange extends AbstractFormatConverter<DateRange>
{
  public static final String VF_RANGE_LOWER_DATE = "lowerDate";
  public static final String VF_RANGE_UPPER_DATE = "upperDate";

  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    DateRange def = new DateRange();
    // Concatenates localized labels with both field values, giving text of the form "<lower
    // label>: <lowerDate>, <upper label>: <upperDate>".
    FORMAT.setNamingExpression(new Expression("'" + Res.get().getString("chLowerBound") + ": '+{" + VF_RANGE_LOWER_DATE + "}+', " + Res.get().getString("chUpperBound") + ": '+{" + VF_RANGE_UPPER_DATE + "}"));
    FORMAT.addField('D', VF_RANGE_LOWER_DATE, Res.get().getString("chLowerBound"), def.getLowerDate());
    FORMAT.addField('D', VF_RANGE_UPPER_DATE, Res.get().getString("chUpperBound"), def.getUpperDate());
    
    DataTableConversion.registerFormatConverter(new FCDateRange());
  }
  
  public FCDateRange()
  {
    super(DateRange.class, FORMAT);
  }

  @Override
  public DateRange convertToBean(Object value, DateRange originalValue)
  {
    return toBean(value);
  }
  
  public static DateRange toBean(final Object value)
  {
    // There is no isNull handling here; the value must be a DataTable holding both date fields.
    DataRecord rec = ((DataTable) value).rec();
    return new DateRange(rec.getDate(VF_RANGE_LOWER_DATE), rec.getDate(VF_RANGE_UPPER_DATE));
  }

  @Override
  public Object convertToTable(DateRange value, TableFormat format)
  {
    return toTable(value);
  }
  
  /**
   * value must not be null, since both bounds are read from it.
   */
  public static Object toTable(final DateRange value)
  {
    DataRecord rec = new DataRecord(FORMAT);
    rec.setValue(VF_RANGE_LOWER_DATE, value.getLowerDate());
    rec.setValue(VF_RANGE_UPPER_DATE, value.getUpperDate());
    return rec.wrap();
  }
  
}
