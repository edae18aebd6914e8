/*
 * Converts JFreeChart category tooltip generators to and from data tables, using the item label
 * generator's layout with the percent field hidden and its binding removed. Reading a table builds
 * a StandardCategoryToolTipGenerator with either a number or a date format, while writing is
 * inherited from the parent converter.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.jfree.chart.labels.AbstractCategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;

public class FCCategoryToolTipGenerator extends FCCategoryItemLabelGenerator {
  public static final TableFormat FORMAT_NULLABLE = FCCategoryItemLabelGenerator.FORMAT_NULLABLE_WO_PERCENT.clone();

  static {
    DataTableConversion.registerFormatConverter(new FCCategoryToolTipGenerator());
  } 

  public FCCategoryToolTipGenerator() {
    super(CategoryToolTipGenerator.class, FORMAT_NULLABLE);
  }

  @Override
  public AbstractCategoryItemLabelGenerator convertToBean(Object value, AbstractCategoryItemLabelGenerator originalValue) {
    DataRecord rec = ((DataTable)value).rec();
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) return null;
    // Format type 0 selects the number format field; any other value, such as 1, falls through to
    // the date format field, and the percent field is never read.
    Integer formatType = rec.getInt(VF_FORMAT_TYPE);
    if(formatType == NUMBER_FORMATTER) return new StandardCategoryToolTipGenerator(rec.getString(VF_LABEL_FORMAT), FCNumberFormat.toBean(rec.getValue(VF_NUMBER_FORMAT)));
    return new StandardCategoryToolTipGenerator(rec.getString(VF_LABEL_FORMAT), FCDateFormat.toBean(rec.getValue(VF_DATE_FORMAT)));
  }
}
