/*
 * Converts a single-record data table into a JFreeChart StandardXYToolTipGenerator. The table
 * format starts as a clone of FCXYItemLabelGenerator's nullable format, with a tooltip-specific
 * default pattern. The static block registers one instance with DataTableConversion when the class
 * is initialised. convertToBean returns null for a record flagged isNull. Otherwise it picks a
 * number or date formatter for each axis from the two format-type fields.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;

public class FCXYToolTipGenerator extends FCXYItemLabelGenerator<XYToolTipGenerator>
{
    /**
     * Must be assigned before the static block runs, because the instance registered there passes
     * this format to its super constructor.
     */
    public static final TableFormat FORMAT_NULLABLE = FCXYItemLabelGenerator.FORMAT_NULLABLE.clone();

    static
    {
        // In JFreeChart's pattern, {0} is the series name, {1} the x value and {2} the y value.
        FORMAT_NULLABLE.getField("formatString").setDefault("{0}: ({1}, {2})");

        DataTableConversion.registerFormatConverter(new FCXYToolTipGenerator());
    }

    public FCXYToolTipGenerator()
    {
        super(XYToolTipGenerator.class, FORMAT_NULLABLE);
    }

    @Override
    public XYToolTipGenerator convertToBean(Object value, XYToolTipGenerator originalValue) {
        // Only the first record is read; a value that is not a DataTable fails the cast with
        // ClassCastException.
        DataRecord rec = ((DataTable) value).rec();
        // The hasField test lets formats without an isNull field skip the null check instead of
        // failing the lookup.
        if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
            return null;
        }
        String formatString = rec.getString("formatString");
        Integer yFormat = rec.getInt("yFormatType");
        Integer xFormat = rec.getInt("xFormatType");

        // Example: xFormatType NUMBER_FORMATTER and yFormatType DATE_FORMATTER fail this test and
        // the next, and match the third branch, giving a NumberFormat for x and a DateFormat for
        // y.
        if (xFormat == NUMBER_FORMATTER && yFormat == NUMBER_FORMATTER) {
        return new StandardXYToolTipGenerator(
                formatString,
                FCNumberFormat.toBean(rec.getString("xFormat")),
                FCNumberFormat.toBean(rec.getString("yFormat"))
        );
        } else {
        if (xFormat == DATE_FORMATTER && yFormat == DATE_FORMATTER) {
        return new StandardXYToolTipGenerator(
                formatString,
                FCDateFormat.toBean(rec.getString("xFormat")),
                FCDateFormat.toBean(rec.getString("yFormat"))

        );
        } else {
        if (xFormat == NUMBER_FORMATTER && yFormat == DATE_FORMATTER) {
        return new StandardXYToolTipGenerator(
                formatString,
                FCNumberFormat.toBean(rec.getString("xFormat")),
                FCDateFormat.toBean(rec.getString("yFormat"))
        );
        } else {
        if (xFormat == DATE_FORMATTER && yFormat == NUMBER_FORMATTER) {
        return new StandardXYToolTipGenerator(
                formatString,
                FCDateFormat.toBean(rec.getString("xFormat")),
                FCNumberFormat.toBean(rec.getString("yFormat"))
        );
        }
        }
        }
        }
        // Reached only when a format type matches neither NUMBER_FORMATTER nor DATE_FORMATTER.
        throw new IllegalStateException("Conversion error");
    }
}
