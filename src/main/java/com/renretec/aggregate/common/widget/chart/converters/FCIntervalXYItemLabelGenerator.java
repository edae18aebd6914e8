/*
 * Builds JFreeChart IntervalXYItemLabelGenerator instances from a table record that holds a label
 * pattern and separate formatter settings for the x and y values. The layout is a clone of the
 * general XY label format with its own default pattern. One instance is registered with
 * DataTableConversion at class initialization.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.jfree.chart.labels.IntervalXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;

public class FCIntervalXYItemLabelGenerator extends FCXYItemLabelGenerator<XYItemLabelGenerator> {

  public static final TableFormat FORMAT_NULLABLE = FCXYItemLabelGenerator.FORMAT_NULLABLE.clone();

  static {
    // Changes the default only in this cloned copy; the parent's FORMAT_NULLABLE keeps its own
    // pattern.
    FORMAT_NULLABLE.getField("formatString").setDefault("{0}: ({1}, {2})");
    DataTableConversion.registerFormatConverter(new FCIntervalXYItemLabelGenerator());
  }

  public FCIntervalXYItemLabelGenerator() {
    super(IntervalXYItemLabelGenerator.class, FORMAT_NULLABLE);
  }

  @Override
  public XYItemLabelGenerator convertToBean(Object value, XYItemLabelGenerator format) {
    DataRecord rec = ((DataTable) value).rec();
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
      return null;
    } else {
      // Each axis picks its formatter type on its own, so the four branches below cover every
      // pairing; for example, an x type of date with a y type of number gives a date x formatter
      // and a number y formatter.
      String formatString = rec.getString("formatString");
      // A type code other than the two known ones, on either axis, ends in an
      // IllegalStateException.
      Integer yFormat = rec.getInt("yFormatType");
      Integer xFormat = rec.getInt("xFormatType");

      // Format type 0 is a number format, 1 is a date format
      if (xFormat == NUMBER_FORMATTER && yFormat == NUMBER_FORMATTER)
        return new IntervalXYItemLabelGenerator(formatString, FCNumberFormat.toBean(rec.getString("xFormat")), FCNumberFormat.toBean(rec.getString("yFormat")));
      else if (xFormat == DATE_FORMATTER && yFormat == DATE_FORMATTER)
        return new IntervalXYItemLabelGenerator(formatString, FCDateFormat.toBean(rec.getString("xFormat")), FCDateFormat.toBean(rec.getString("yFormat")));
      else if (xFormat == NUMBER_FORMATTER && yFormat == DATE_FORMATTER)
        return new IntervalXYItemLabelGenerator(formatString, FCNumberFormat.toBean(rec.getString("xFormat")), FCDateFormat.toBean(rec.getString("yFormat")));
      else if (xFormat == DATE_FORMATTER && yFormat == NUMBER_FORMATTER)
        return new IntervalXYItemLabelGenerator(formatString, FCDateFormat.toBean(rec.getString("xFormat")), FCNumberFormat.toBean(rec.getString("yFormat")));
      else
        throw new IllegalStateException("Conversion error");
    }
  }
}
