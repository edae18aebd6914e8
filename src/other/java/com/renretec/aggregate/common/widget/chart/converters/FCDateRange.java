/*
 * Converts JFreeChart date ranges to and from one-record data tables with a lower date field and
 * an upper date field. The static block sets a naming expression, adds both fields with defaults
 * taken from a no-argument DateRange, and registers a converter. toTable and toBean do the work,
 * and the overridden methods delegate to them, ignoring the original bean and the requested
 * format.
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

public class FCDateRange extends AbstractFormatConverter<DateRange> {
  public static final String VF_RANGE_LOWER_DATE = "lowerDate";
  public static final String VF_RANGE_UPPER_DATE = "upperDate";

  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    DateRange def = new DateRange();
    // The naming expression joins the localized bound labels with the two field values, giving
    // display text of the form lower label: lower date, upper label: upper date.
    FORMAT.setNamingExpression(new Expression("'" + Res.get().getString("chLowerBound") + ": '+{" + VF_RANGE_LOWER_DATE + "}+', " + Res.get().getString("chUpperBound") + ": '+{" + VF_RANGE_UPPER_DATE + "}"));
    FORMAT.addField('D', VF_RANGE_LOWER_DATE, Res.get().getString("chLowerBound"),def.getLowerDate());
    FORMAT.addField('D', VF_RANGE_UPPER_DATE, Res.get().getString("chUpperBound"),def.getUpperDate());
    
    DataTableConversion.registerFormatConverter(new FCDateRange());
  }

  public FCDateRange() {
    super(DateRange.class, FORMAT);
  }
  
  @Override
  public DateRange convertToBean(Object value, DateRange originalValue) {
    return toBean(value);
  }

  public static DateRange toBean(Object value) {
    DataRecord rec = ((DataTable)value).rec();
    // Builds a new range from the two stored dates, and their order is not checked here.
    return new DateRange(rec.getDate(FCDateRange.VF_RANGE_LOWER_DATE),rec.getDate(FCDateRange.VF_RANGE_UPPER_DATE));
  }
  
  @Override
  public Object convertToTable(DateRange value, TableFormat format) {
    return toTable(value);
  }

  public static Object toTable(DateRange value) {
    DataRecord rec = new DataRecord(FORMAT);
    rec.setValue(VF_RANGE_LOWER_DATE, value.getLowerDate());
    rec.setValue(VF_RANGE_UPPER_DATE, value.getUpperDate());
    return (rec.wrap());
  }
}
