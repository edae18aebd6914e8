/*
 * Converts XYZ tooltip generators to and from the same one-record layout as the bubble label
 * converter. It differs only in the default format string and in the generator class it builds.
 * Loading this class initializes the bubble label converter and, through it, the XY label
 * converter first, so all three register. convertToTable stores either date or number patterns for
 * X, Y and Z. convertToBean builds a StandardXYZToolTipGenerator from them, or returns null for a
 * record marked null.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.labels.XYZToolTipGenerator;

public class FCXYZToolTipGenerator extends AbstractFormatConverter<AbstractXYItemLabelGenerator> {

    /**
     * Copied after FCXYZItemLabelGenerator's static block has run, so it carries the single type
     * field, the missing Y type and the Z pattern field.
     */
    public static final TableFormat FORMAT_NULLABLE = FCXYZItemLabelGenerator.FORMAT_NULLABLE.clone();

    static {
        // Overrides the inherited {3} default with a tooltip text that uses all four placeholders.
        FORMAT_NULLABLE.getField("formatString").setDefault("{0}: ({1}, {2}, {3})");
        DataTableConversion.registerFormatConverter(new FCXYZToolTipGenerator());
    }

    public FCXYZToolTipGenerator() {
        // Registered under the XYZToolTipGenerator interface, while convertToTable requires
        // StandardXYZToolTipGenerator instances.
        super(XYZToolTipGenerator.class, FORMAT_NULLABLE);
    }

    @Override
    public Object convertToTable(AbstractXYItemLabelGenerator value, TableFormat format) 
    {
        // The format argument is ignored, and a null value only sets isNull.
        DataRecord rec = new DataRecord(FORMAT_NULLABLE);

        if (value == null) {
            rec.setValue("isNull", true);
        } else {
            StandardXYZToolTipGenerator g = (StandardXYZToolTipGenerator) value;

            // The date branch requires a Z date formatter and no Z number formatter.
            if (g.getZDateFormat() != null && g.getZFormat() == null) {
                rec.setValue(FCXYItemLabelGenerator.VF_X_FORMAT_TYPE, FCXYItemLabelGenerator.DATE_FORMATTER);
                rec.setValue(FCXYItemLabelGenerator.VF_X_FORMAT, ((SimpleDateFormat) g.getXDateFormat()).toPattern());
                rec.setValue(FCXYItemLabelGenerator.VF_Y_FORMAT, ((SimpleDateFormat) g.getYDateFormat()).toPattern());
                rec.setValue(FCXYZItemLabelGenerator.VF_Z_FORMAT, ((SimpleDateFormat) g.getZDateFormat()).toPattern());
            } else {
                // Every case other than the date one is stored as number patterns, so each number
                // formatter must then be a DecimalFormat.
                rec.setValue(FCXYItemLabelGenerator.VF_X_FORMAT_TYPE, FCXYItemLabelGenerator.NUMBER_FORMATTER);
                rec.setValue(FCXYItemLabelGenerator.VF_X_FORMAT, FCNumberFormat.toPattern((DecimalFormat) g.getXFormat()));
                rec.setValue(FCXYItemLabelGenerator.VF_Y_FORMAT, FCNumberFormat.toPattern((DecimalFormat) g.getYFormat()));
                rec.setValue(FCXYZItemLabelGenerator.VF_Z_FORMAT, FCNumberFormat.toPattern((DecimalFormat) g.getZFormat()));
            }

            // The format string is stored for both branches.
            rec.setValue(FCXYItemLabelGenerator.VF_FORMAT_STRING, g.getFormatString());
        }

        return rec.wrap();
    }

    @Override
    public AbstractXYItemLabelGenerator convertToBean(Object value, AbstractXYItemLabelGenerator originalValue)
    {
        DataRecord rec = ((DataTable) value).rec();
        if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
            return null;
        }
        
        String formatString = rec.getString(FCXYItemLabelGenerator.VF_FORMAT_STRING);
        // As in the bubble label converter, only the X type field is read.
        Integer formatType = rec.getInt(FCXYItemLabelGenerator.VF_X_FORMAT_TYPE);
        
        // Type 0 parses all three patterns as numbers, and any other type parses them as dates.
        if(formatType == FCXYItemLabelGenerator.NUMBER_FORMATTER) {
            return new StandardXYZToolTipGenerator(formatString,
                    FCNumberFormat.toBean(rec.getString(FCXYItemLabelGenerator.VF_X_FORMAT)),
                    FCNumberFormat.toBean(rec.getString(FCXYItemLabelGenerator.VF_Y_FORMAT)),
                    FCNumberFormat.toBean(rec.getString(FCXYZItemLabelGenerator.VF_Z_FORMAT)));
        } else {
            return new StandardXYZToolTipGenerator(formatString,
                    FCDateFormat.toBean(rec.getString(FCXYItemLabelGenerator.VF_X_FORMAT)),
                    FCDateFormat.toBean(rec.getString(FCXYItemLabelGenerator.VF_Y_FORMAT)),
                    FCDateFormat.toBean(rec.getString(FCXYZItemLabelGenerator.VF_Z_FORMAT)));
        }
    }
}
