/*
 * Turns a table-form description back into a JFreeChart IntervalCategoryItemLabelGenerator,
 * choosing either a number or a date formatter for the values. One instance is registered with
 * DataTableConversion when the class is initialized, and the table layout comes from the parent's
 * nullable format without percent options.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.jfree.chart.labels.AbstractCategoryItemLabelGenerator;
import org.jfree.chart.labels.IntervalCategoryItemLabelGenerator;

public class FCIntervalCategoryItemLabelGenerator extends FCCategoryItemLabelGenerator {

  /**
   * A clone of the parent's format, so this converter works on its own copy of that layout.
   */
  public static final TableFormat FORMAT_NULLABLE = FCCategoryItemLabelGenerator.FORMAT_NULLABLE_WO_PERCENT.clone();

  static {
    DataTableConversion.registerFormatConverter(new FCIntervalCategoryItemLabelGenerator());
  }

  public FCIntervalCategoryItemLabelGenerator() {
    super(IntervalCategoryItemLabelGenerator.class, FORMAT_NULLABLE);
  }

  @Override
  public AbstractCategoryItemLabelGenerator convertToBean(Object value, AbstractCategoryItemLabelGenerator format) {
    DataRecord rec = ((DataTable) value).rec();
    // A record flagged isNull yields no generator; records without an isNull field go on to build
    // one.
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
      return null;
    } else {
      Integer formatType = rec.getInt("formatType");
      // 0 selects a number format, anything else a date format
      return formatType == NUMBER_FORMATTER ? new IntervalCategoryItemLabelGenerator(rec.getString("labelFormat"), FCNumberFormat.toBean(rec.getValue("numberFormat"))) : new IntervalCategoryItemLabelGenerator(rec.getString("labelFormat"), FCDateFormat.toBean(rec.getValue("dateFormat")));
    }
  }

}
