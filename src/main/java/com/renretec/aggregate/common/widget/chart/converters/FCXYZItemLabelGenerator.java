/*
 * Converts bubble (XYZ) item label generators to and from a one-record table that reuses the XY
 * label layout. One formatter type covers all three axes, and a Z pattern is added. The static
 * block copies the XY nullable format, adjusts it and registers an instance. convertToTable stores
 * the X, Y and Z patterns as either all dates or all numbers. convertToBean builds a
 * BubbleXYItemLabelGenerator from them, or returns null when the record is marked null.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.widget.Res;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.BubbleXYItemLabelGenerator;

public class FCXYZItemLabelGenerator extends AbstractFormatConverter<AbstractXYItemLabelGenerator>
{
    /**
     * Reading the XY converter's field runs its static initializer first. The copy therefore
     * already holds that format's fields and bindings, and the XY converter is registered as well.
     */
    public static final TableFormat FORMAT_NULLABLE = FCXYItemLabelGenerator.FORMAT_NULLABLE.clone();

    public static final String VF_Z_FORMAT = "zFormat";

    static
    {
        // Replaces the XY default format string with {3} for bubble labels.
        FORMAT_NULLABLE.getField("formatString").setDefault("{3}");
        // The X type field gets a new description because here it governs the X, Y and Z patterns
        // together.
        FORMAT_NULLABLE.getField(FCXYItemLabelGenerator.VF_X_FORMAT_TYPE).setDescription(Res.get().getString("chFormat"));
        // The Y type field is dropped since one type covers every axis; the Y pattern field
        // remains.
        removeFiledFromNullableFormat(FORMAT_NULLABLE, FCXYItemLabelGenerator.VF_Y_FORMAT_TYPE);
        // The Z pattern default comes from a default BubbleXYItemLabelGenerator.
        addFiledToNullableFormat(FORMAT_NULLABLE, FieldFormat.create(VF_Z_FORMAT, 'S',
                Res.get().getString("chZFormat"), FCNumberFormat.toTable(new BubbleXYItemLabelGenerator().getZFormat())));

        DataTableConversion.registerFormatConverter(new FCXYZItemLabelGenerator());
    }

    public FCXYZItemLabelGenerator()
    {
        super(BubbleXYItemLabelGenerator.class, FORMAT_NULLABLE);
    }

    public FCXYZItemLabelGenerator(Class clazz, TableFormat format)
    {
        super(clazz, format);
    }

    @Override
    public Object convertToTable(AbstractXYItemLabelGenerator value, TableFormat format)
    {
        // As in the XY converter, the format argument is ignored and a null value only sets
        // isNull. The cast requires a BubbleXYItemLabelGenerator. No Y type is written because
        // that field is no longer in the format.
        DataRecord rec = new DataRecord(FORMAT_NULLABLE);

        if (value == null)
        {
            rec.setValue("isNull", true);
        }
        else
        {
            BubbleXYItemLabelGenerator g = (BubbleXYItemLabelGenerator) value;

            // The date branch is taken when a Z date formatter exists; in that case the X and Y
            // date formatters are expected to be set too.
            if (g.getZDateFormat() != null)            
            {
                rec.setValue(FCXYItemLabelGenerator.VF_X_FORMAT_TYPE, FCXYItemLabelGenerator.DATE_FORMATTER);
                rec.setValue(FCXYItemLabelGenerator.VF_X_FORMAT, ((SimpleDateFormat) g.getXDateFormat()).toPattern());
                rec.setValue(FCXYItemLabelGenerator.VF_Y_FORMAT, ((SimpleDateFormat) g.getYDateFormat()).toPattern());
                rec.setValue(VF_Z_FORMAT, ((SimpleDateFormat) g.getZDateFormat()).toPattern());
            } else
            { 
                rec.setValue(FCXYItemLabelGenerator.VF_X_FORMAT_TYPE, FCXYItemLabelGenerator.NUMBER_FORMATTER);
                rec.setValue(FCXYItemLabelGenerator.VF_X_FORMAT, FCNumberFormat.toPattern((DecimalFormat) g.getXFormat()));
                rec.setValue(FCXYItemLabelGenerator.VF_Y_FORMAT, FCNumberFormat.toPattern((DecimalFormat) g.getYFormat()));
                rec.setValue(VF_Z_FORMAT, FCNumberFormat.toPattern((DecimalFormat) g.getZFormat()));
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

        if (rec.hasField("isNull") && rec.getBoolean("isNull"))
        {
            return null;
        }
        String formatString = rec.getString(FCXYItemLabelGenerator.VF_FORMAT_STRING);
        // Only the X type field is read.
        Integer formatType = rec.getInt(FCXYItemLabelGenerator.VF_X_FORMAT_TYPE);
        
        // 0 selects number parsing for all three patterns, and any other stored type selects date
        // parsing, so an unexpected type lands in the date branch instead of throwing.
        if(formatType == FCXYItemLabelGenerator.NUMBER_FORMATTER)
        {
            return new BubbleXYItemLabelGenerator(formatString, 
                    FCNumberFormat.toBean(rec.getString(FCXYItemLabelGenerator.VF_X_FORMAT)),
                    FCNumberFormat.toBean(rec.getString(FCXYItemLabelGenerator.VF_Y_FORMAT)), 
                    FCNumberFormat.toBean(rec.getString(VF_Z_FORMAT)));
        } else
        {
            return new BubbleXYItemLabelGenerator(formatString,
                    FCDateFormat.toBean(rec.getString(FCXYItemLabelGenerator.VF_X_FORMAT)),
                    FCDateFormat.toBean(rec.getString(FCXYItemLabelGenerator.VF_Y_FORMAT)), 
                    FCDateFormat.toBean(rec.getString(VF_Z_FORMAT)));
        }
    }
}
