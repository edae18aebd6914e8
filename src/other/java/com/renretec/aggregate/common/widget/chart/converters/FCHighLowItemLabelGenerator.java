/*
 * Converts JFreeChart HighLowItemLabelGenerator objects to and from a one-row table that holds a
 * number pattern and a date pattern as strings. Writing reads the generator's private
 * numberFormatter and dateFormatter fields through reflection and stores their patterns. Reading
 * builds a new generator from those patterns. One instance, bound to the nullable layout, is
 * registered at class initialization.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.jfree.chart.labels.HighLowItemLabelGenerator;

public class FCHighLowItemLabelGenerator extends AbstractFormatConverter<HighLowItemLabelGenerator> {

  //
  // 	Variable fields keys
  //
  public static final String VF_NUMBER_FORMATTER = "numberFormatter";
  public static final String VF_DATE_FORMATTER = "dateFormatter";

  public static final TableFormat FORMAT_NULLABLE;

  static {
    TableFormat format = new TableFormat(1, 1);
    // The defaults come from the default locale's NumberFormat, converted to table form, and from
    // FCDateFormat.DEF.
    format.addField('S', VF_NUMBER_FORMATTER, Res.get().getString("chNumberFormatter"), FCNumberFormat.toTable(NumberFormat.getInstance()));
    format.addField('S', VF_DATE_FORMATTER, Res.get().getString("chDateFormatter"), FCDateFormat.DEF);
    FORMAT_NULLABLE = deriveNullable(format);
    DataTableConversion.registerFormatConverter(new FCHighLowItemLabelGenerator());
  }
  
  public FCHighLowItemLabelGenerator() {
    super(HighLowItemLabelGenerator.class, FORMAT_NULLABLE);
  }

  @Override
  public Object convertToTable(HighLowItemLabelGenerator highLowItemLabelGenerator, TableFormat format) {
    // Always uses FORMAT_NULLABLE, whatever format is passed in.
    DataRecord rec = new DataRecord(FORMAT_NULLABLE);
    if (highLowItemLabelGenerator == null) {
      rec.setValue("isNull",true);
    } else {
      // The casts require the generator's formatters to be a DecimalFormat and a SimpleDateFormat;
      // other NumberFormat or DateFormat kinds fail with a ClassCastException.
      rec.setValue(VF_NUMBER_FORMATTER, ((DecimalFormat) ReflectUtils.getPrivateField(highLowItemLabelGenerator, "numberFormatter")).toPattern());
      rec.setValue(VF_DATE_FORMATTER, ((SimpleDateFormat)ReflectUtils.getPrivateField(highLowItemLabelGenerator, "dateFormatter")).toPattern());
    }
    return rec.wrap();
  }

  @Override
  public HighLowItemLabelGenerator convertToBean(Object value, HighLowItemLabelGenerator highLowItemLabelGenerator) {
    DataRecord rec = ((DataTable) value).rec();
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
      return null;
    } else {
      // The JFreeChart constructor takes the date format first and the number format second, the
      // reverse of the field order.
      return new HighLowItemLabelGenerator(FCDateFormat.toBean(rec.getString(VF_DATE_FORMATTER)),FCNumberFormat.toBean(rec.getString(VF_NUMBER_FORMATTER)));
    }
  }
  
}
