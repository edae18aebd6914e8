/*
 * Converts XY item label generators to and from a one-record data table. The table holds a format
 * string and, for each of the X and Y axes, a formatter type (number or date) with its pattern.
 * The static block builds the table format, binds each pattern to a default that follows its type,
 * derives the nullable variant that every conversion uses, and registers an instance.
 * convertToTable inspects which formatters the generator carries. convertToBean rebuilds a
 * StandardXYItemLabelGenerator from the stored types and patterns, or returns null when the record
 * is marked null.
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
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;

public class FCXYItemLabelGenerator<T> extends AbstractFormatConverter<T>
{
    /**
     * Values stored in the xFormatType and yFormatType selection fields.
     */
    public static final int NUMBER_FORMATTER = 0;
    public static final int DATE_FORMATTER = 1;

    public static final TableFormat FORMAT_NULLABLE;

    public static final String VF_X_FORMAT = "xFormat";
    public static final String VF_Y_FORMAT = "yFormat";
    public static final String VF_X_FORMAT_TYPE = "xFormatType";
    public static final String VF_Y_FORMAT_TYPE = "yFormatType";
    public static final String VF_FORMAT_STRING = "formatString";

    static
    {
        // A default generator supplies the default format string and the default X and Y number
        // patterns.
        StandardXYItemLabelGenerator def = new StandardXYItemLabelGenerator();
        Object defFormat = FCNumberFormat.toTable(def.getXFormat());

        TableFormat FORMAT = new TableFormat(1, 1);

        FieldFormat<Integer> type = FieldFormat.create(VF_X_FORMAT_TYPE, 'I', Res.get().getString("chXFormatterType"));
        type.addSelectionValue(NUMBER_FORMATTER, Res.get().getString("chNumberFormatter"));
        type.addSelectionValue(DATE_FORMATTER, Res.get().getString("chDateFormatter"));
        
        FORMAT.addField('S', VF_FORMAT_STRING, Res.get().getString("chFormatString"), def.getFormatString());
        FORMAT.addField(type);
        FORMAT.addField('S', VF_X_FORMAT, Res.get().getString("chXFormat"), defFormat);
        // Template shared by both pattern bindings and filled in with the type field's name. When
        // the type equals NUMBER_FORMATTER, the pattern switches to the default number pattern;
        // otherwise it switches to FCDateFormat.DEFAULT.
        String defaultDateOrNumberFormats = "{%s} == " + NUMBER_FORMATTER + " ? '" + defFormat + "' : '" + FCDateFormat.DEFAULT + "'";
        FORMAT.addBinding(VF_X_FORMAT, String.format(defaultDateOrNumberFormats, VF_X_FORMAT_TYPE));
        
        // The Y type field is a copy of the X one, with the same two selection values, under a new
        // name and description.
        FORMAT.addField(type.clone().setName(VF_Y_FORMAT_TYPE).setDescription(Res.get().getString("chYFormatterType")));
        FORMAT.addField('S', VF_Y_FORMAT, Res.get().getString("chYFormat"), FCNumberFormat.toTable(def.getYFormat()));
        FORMAT.addBinding(VF_Y_FORMAT, String.format(defaultDateOrNumberFormats, VF_Y_FORMAT_TYPE));
        
        // Every conversion uses this nullable variant, whose isNull field marks a missing
        // generator.
        FORMAT_NULLABLE = deriveNullable(FORMAT);

        DataTableConversion.registerFormatConverter(new FCXYItemLabelGenerator<>());
    }

    public FCXYItemLabelGenerator()
    {
        super(XYItemLabelGenerator.class, FORMAT_NULLABLE);
    }
    
    /**
     * Accepts another bean class and table format in place of the ones fixed by the no-argument
     * constructor.
     */
    public FCXYItemLabelGenerator(Class clazz, TableFormat format)
    {
        super(clazz, format);
    }

    @Override
    public Object convertToTable(T value, TableFormat format)
    {
        // The format argument is ignored, and the record always follows FORMAT_NULLABLE. A null
        // value only sets isNull. A value that is not an AbstractXYItemLabelGenerator keeps the
        // format's defaults.
        DataRecord rec = new DataRecord(FORMAT_NULLABLE);

        if (value == null)
        {
            rec.setValue("isNull", true);
        } else if (value instanceof AbstractXYItemLabelGenerator)
        {
            AbstractXYItemLabelGenerator generator = (AbstractXYItemLabelGenerator) value;

            // An axis counts as date-based when its date formatter is set. Only patterns are
            // stored, so the casts expect a SimpleDateFormat for dates and a DecimalFormat for
            // numbers.
            if (generator.getXDateFormat() != null)
            {
                rec.setValue(VF_X_FORMAT_TYPE, DATE_FORMATTER);
                rec.setValue(VF_X_FORMAT, ((SimpleDateFormat) generator.getXDateFormat()).toPattern());
            } else
            {
                rec.setValue(VF_X_FORMAT_TYPE, NUMBER_FORMATTER);
                rec.setValue(VF_X_FORMAT, FCNumberFormat.toPattern((DecimalFormat) generator.getXFormat()));
            }

            if (generator.getYDateFormat() != null)
            {
                rec.setValue(VF_Y_FORMAT_TYPE, DATE_FORMATTER);
                rec.setValue(VF_Y_FORMAT, ((SimpleDateFormat) generator.getYDateFormat()).toPattern());
            } else
            {
                rec.setValue(VF_Y_FORMAT_TYPE, NUMBER_FORMATTER);
                rec.setValue(VF_Y_FORMAT, FCNumberFormat.toPattern((DecimalFormat) generator.getYFormat()));
            }

            rec.setValue(VF_FORMAT_STRING, generator.getFormatString());
        }

        return rec.wrap();
    }

    @Override
    public T convertToBean(Object value, T originalValue)
    {
        // value must be a DataTable. The hasField check lets tables in a format without an isNull
        // field skip the null test.
        DataRecord rec = ((DataTable) value).rec();

        if (rec.hasField("isNull") && rec.getBoolean("isNull"))
        {
            return null;
        }

        String formatString = rec.getString(VF_FORMAT_STRING);
        Integer yFormat = rec.getInt(VF_Y_FORMAT_TYPE);
        Integer xFormat = rec.getInt(VF_X_FORMAT_TYPE);
        
        // Each of the four type combinations picks the matching StandardXYItemLabelGenerator
        // constructor. For example, xFormatType 1 with yFormatType 0 takes the last branch: the X
        // pattern is parsed with FCDateFormat and the Y pattern with FCNumberFormat.
        if (xFormat == NUMBER_FORMATTER && yFormat == NUMBER_FORMATTER)
        {
            return (T) new StandardXYItemLabelGenerator(formatString, 
                    FCNumberFormat.toBean(rec.getString(VF_X_FORMAT)), 
                    FCNumberFormat.toBean(rec.getString(VF_Y_FORMAT)));
        } else if (xFormat == DATE_FORMATTER && yFormat == DATE_FORMATTER)
        {
            return (T) new StandardXYItemLabelGenerator(formatString, 
                    FCDateFormat.toBean(rec.getString(VF_X_FORMAT)), 
                    FCDateFormat.toBean(rec.getString(VF_Y_FORMAT)));
        } else if (xFormat == NUMBER_FORMATTER && yFormat == DATE_FORMATTER)
        {
            return (T) new StandardXYItemLabelGenerator(formatString, 
                    FCNumberFormat.toBean(rec.getString(VF_X_FORMAT)), 
                    FCDateFormat.toBean(rec.getString(VF_Y_FORMAT)));
        } else if (xFormat == DATE_FORMATTER && yFormat == NUMBER_FORMATTER)
        {
            return (T) new StandardXYItemLabelGenerator(formatString, 
                    FCDateFormat.toBean(rec.getString(VF_X_FORMAT)), 
                    FCNumberFormat.toBean(rec.getString(VF_Y_FORMAT)));
        }
        // Reached only when a type is neither NUMBER_FORMATTER nor DATE_FORMATTER.
        throw new IllegalStateException("Conversion error");
    }
}
