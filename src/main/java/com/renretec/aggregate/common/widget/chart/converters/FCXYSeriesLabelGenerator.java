/*
 * Converts XY series label generators to and from a nullable one-record table with a single format
 * pattern. toTable stores either the null flag or the generator's pattern, which it reads by
 * reflection. toBean rebuilds a StandardXYSeriesLabelGenerator from the pattern unless the flag is
 * set. The instance methods only delegate to these static ones.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.chart.labels.StandardXYSeriesLabelGenerator;
import org.jfree.chart.labels.XYSeriesLabelGenerator;

public class FCXYSeriesLabelGenerator extends AbstractFormatConverter<XYSeriesLabelGenerator> {

  public static final TableFormat FORMAT_NULLABLE;
  public static final String V_FORMAT_PATTERN = "formatPattern";

  static {
    // The single pattern field defaults to "{0}". The derived nullable format is the one that
    // carries the VF_IS_NULL flag, which is written and read below.
    FORMAT_NULLABLE = deriveNullable(new TableFormat(1, 1).addField('S', V_FORMAT_PATTERN, Res.get().getString("chFormat"), "{0}"));
  }

  public FCXYSeriesLabelGenerator() {
    super(XYSeriesLabelGenerator.class, FORMAT_NULLABLE);
  }

  public XYSeriesLabelGenerator convertToBean(final Object value, XYSeriesLabelGenerator originalValue) {
    return toBean(value);
  }

  public Object convertToTable(final XYSeriesLabelGenerator value, final TableFormat format) {
    return toTable(value);
  }

  /**
   * A null table and a record with the null flag set both give null. The hasField check covers
   * records whose format has no flag.
   */
  public static XYSeriesLabelGenerator toBean(Object value) {
    if (value == null)
      return null;

    DataRecord rec = ((DataTable) value).rec();

    if (rec.hasField(VF_IS_NULL) && rec.getBoolean(VF_IS_NULL))
      return null;

    return new StandardXYSeriesLabelGenerator(rec.getString(V_FORMAT_PATTERN));
  }

  public static Object toTable(XYSeriesLabelGenerator value) {
    DataRecord rec = new DataRecord(FORMAT_NULLABLE);

    if (value == null) {
      rec.setValue(VF_IS_NULL, true);
    } else {
      // The pattern is taken from the generator's private field whose name matches the record
      // field.
      rec.setValue(V_FORMAT_PATTERN, ReflectUtils.getPrivateField(value, V_FORMAT_PATTERN));
    }

    return rec.wrap();
  }
}
