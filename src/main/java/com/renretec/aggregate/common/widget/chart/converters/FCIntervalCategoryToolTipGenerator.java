/*
 * Turns a table-form description back into a JFreeChart IntervalCategoryToolTipGenerator, using
 * the same number-or-date formatter choice as the item label converter. One instance is registered
 * with DataTableConversion when the class is first initialized.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.jfree.chart.labels.AbstractCategoryItemLabelGenerator;
import org.jfree.chart.labels.IntervalCategoryToolTipGenerator;

public class FCIntervalCategoryToolTipGenerator extends FCCategoryItemLabelGenerator {

  /**
   * Not a clone: this is the same TableFormat object the parent exposes, so a change made to it
   * through either name is seen through both.
   */
  public static final TableFormat FORMAT_NULLABLE = FCCategoryItemLabelGenerator.FORMAT_NULLABLE_WO_PERCENT;

  static {
    DataTableConversion.registerFormatConverter(new FCIntervalCategoryToolTipGenerator());
  }

  public FCIntervalCategoryToolTipGenerator() {
    super(IntervalCategoryToolTipGenerator.class, FORMAT_NULLABLE);
  }

  @Override
  public AbstractCategoryItemLabelGenerator convertToBean(Object value, AbstractCategoryItemLabelGenerator format) {
    DataRecord rec = ((DataTable) value).rec();
    // The format argument is not consulted; only the first record of the table decides the result.
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
      return null;
    } else {
      Integer formatType = rec.getInt("formatType");
      // 0 selects a number format, anything else a date format
      return formatType == NUMBER_FORMATTER ? new IntervalCategoryToolTipGenerator(rec.getString("labelFormat"), FCNumberFormat.toBean(rec.getValue("numberFormat"))) : new IntervalCategoryToolTipGenerator(rec.getString("labelFormat"), FCDateFormat.toBean(rec.getValue("dateFormat")));
    }
  }

}
