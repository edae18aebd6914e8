/*
 * Converts JFreeChart XY item label generators to and from a nullable one-record table. The table
 * holds a format string and, for each axis, a formatter type plus a pattern. The static block
 * takes defaults from a new StandardXYItemLabelGenerator, binds each pattern to a default chosen
 * by its type, derives the nullable format and registers one converter. convertToTable reads the
 * patterns from the generator's date or number formats. convertToBean picks one of four
 * StandardXYItemLabelGenerator constructions from the two type values. The second constructor lets
 * a subclass reuse this logic with its own class and format.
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

public class FCXYItemLabelGenerator<T> extends AbstractFormatConverter<T> {
  /**
   * These are the stored values of both type fields; convertToBean accepts only these two.
   */
  public static final int NUMBER_FORMATTER = 0;
  public static final int DATE_FORMATTER = 1;

  public static final TableFormat FORMAT_NULLABLE;

  public static final String VF_X_FORMAT = "xFormat";
  public static final String VF_Y_FORMAT = "yFormat";
  public static final String VF_X_FORMAT_TYPE = "xFormatType";
  public static final String VF_Y_FORMAT_TYPE = "yFormatType";
  public static final String VF_FORMAT_STRING = "formatString";

  static {
    StandardXYItemLabelGenerator def = new StandardXYItemLabelGenerator();
    Object defFormat = FCNumberFormat.toTable(def.getXFormat());

    TableFormat format = new TableFormat(1, 1);
    FieldFormat<Integer> type = FieldFormat.create(VF_X_FORMAT_TYPE, 'I', Res.get().getString("chXFormatterType"));
    type.addSelectionValue(NUMBER_FORMATTER, Res.get().getString("chNumberFormatter"));
    type.addSelectionValue(DATE_FORMATTER, Res.get().getString("chDateFormatter"));

    format.addField('S', VF_FORMAT_STRING, Res.get().getString("chFormatString"), def.getFormatString());
    format.addField(type);
    format.addField('S', VF_X_FORMAT, Res.get().getString("chXFormat"), defFormat);
    // Both pattern bindings use this template, with %s replaced by the type field's name. A type
    // of NUMBER_FORMATTER yields the default X number pattern, and DATE_FORMATTER yields
    // FCDateFormat.DEF. The Y binding also uses the X number default.
    String defaultDateOrNumberFormats = "{%s} == " + NUMBER_FORMATTER + " ? '" + defFormat + "' : '" + FCDateFormat.DEF + "'";

    format.addBinding(VF_X_FORMAT, String.format(defaultDateOrNumberFormats, VF_X_FORMAT_TYPE));

    // The Y type field is a clone of the X type field with a new name and description, so it
    // carries the same two selection values.
    format.addField(type.clone().setName(VF_Y_FORMAT_TYPE).setDescription(Res.get().getString("chYFormatterType")));
    format.addField('S', VF_Y_FORMAT, Res.get().getString("chYFormat"), FCNumberFormat.toTable(def.getYFormat()));
    format.addBinding(VF_Y_FORMAT, String.format(defaultDateOrNumberFormats, VF_Y_FORMAT_TYPE));

    FORMAT_NULLABLE = deriveNullable(format);

    DataTableConversion.registerFormatConverter(new FCXYItemLabelGenerator());
  }

  public FCXYItemLabelGenerator() {
    // Registered under the XYItemLabelGenerator interface, with the nullable format.
    super((Class<T>) XYItemLabelGenerator.class, FORMAT_NULLABLE);
  }

  public FCXYItemLabelGenerator(Class clazz, TableFormat format) {
    super(clazz, format);
  }

  public Object convertToTable(final T value, final TableFormat format) {
    DataRecord rec = new DataRecord(FORMAT_NULLABLE);

    // A null generator sets only the null flag. A generator that does not extend
    // AbstractXYItemLabelGenerator is written with every field at its default.
    if (value == null) {
      rec.setValue(VF_IS_NULL, true);
    } else if (value instanceof AbstractXYItemLabelGenerator) {
      AbstractXYItemLabelGenerator generator = (AbstractXYItemLabelGenerator) value;
      // An axis date format takes precedence over its number format. The casts require a
      // SimpleDateFormat or a DecimalFormat, whose toPattern gives the stored string; any other
      // Format subclass would throw ClassCastException.
      if (generator.getXDateFormat() != null) {
        rec.setValue(VF_X_FORMAT_TYPE, DATE_FORMATTER);
        rec.setValue(VF_X_FORMAT, ((SimpleDateFormat) generator.getXDateFormat()).toPattern());
      } else {
        rec.setValue(VF_X_FORMAT_TYPE, NUMBER_FORMATTER);
        rec.setValue(VF_X_FORMAT, ((DecimalFormat) generator.getXFormat()).toPattern());
      }
      if (generator.getYDateFormat() != null) {
        rec.setValue(VF_Y_FORMAT_TYPE, DATE_FORMATTER);
        rec.setValue(VF_Y_FORMAT, ((SimpleDateFormat) generator.getYDateFormat()).toPattern());
      } else {
        rec.setValue(VF_Y_FORMAT_TYPE, NUMBER_FORMATTER);
        rec.setValue(VF_Y_FORMAT, ((DecimalFormat) generator.getYFormat()).toPattern());
      }
      rec.setValue(VF_FORMAT_STRING, generator.getFormatString());
    }

    return rec.wrap();
  }

  public T convertToBean(final Object value, T originalValue) {
    DataRecord rec = ((DataTable) value).rec();

    // The flag is checked before any other field, so a null record returns null whatever the
    // pattern fields hold.
    if (rec.hasField(VF_IS_NULL) && rec.getBoolean(VF_IS_NULL))
      return null;

    String formatString = rec.getString(VF_FORMAT_STRING);
    Integer yFormat = rec.getInt(VF_Y_FORMAT_TYPE);
    Integer xFormat = rec.getInt(VF_X_FORMAT_TYPE);
    // For example, xFormatType 1 with yFormatType 0 reaches the date-then-number branch, which
    // parses the X pattern with FCDateFormat and the Y pattern with FCNumberFormat. Any other
    // pair, such as a type of 2, ends in IllegalStateException.
    if ((xFormat == NUMBER_FORMATTER) && (yFormat == NUMBER_FORMATTER)) {
      return (T) new StandardXYItemLabelGenerator(formatString, FCNumberFormat.toBean(rec.getString(VF_X_FORMAT)),
          FCNumberFormat.toBean(rec.getString(VF_Y_FORMAT)));

    } else if ((xFormat == DATE_FORMATTER) && (yFormat == DATE_FORMATTER)) {
      return (T) new StandardXYItemLabelGenerator(formatString, FCDateFormat.toBean(rec.getString(VF_X_FORMAT)),
          FCDateFormat.toBean(rec.getString(VF_Y_FORMAT)));

    } else if ((xFormat == NUMBER_FORMATTER) && (yFormat == DATE_FORMATTER)) {
      return (T) new StandardXYItemLabelGenerator(formatString, FCNumberFormat.toBean(rec.getString(VF_X_FORMAT)),
          FCDateFormat.toBean(rec.getString(VF_Y_FORMAT)));

    } else if ((xFormat == DATE_FORMATTER) && (yFormat == NUMBER_FORMATTER)) {
      return (T) new StandardXYItemLabelGenerator(formatString, FCDateFormat.toBean(rec.getString(VF_X_FORMAT)),
          FCNumberFormat.toBean(rec.getString(VF_Y_FORMAT)));
    } else {
      throw new IllegalStateException("Conversion error");
    }
  }

}
