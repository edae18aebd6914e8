/*
 * Converts JFreeChart HighLowItemLabelGenerator values to and from a one-record table holding a
 * number pattern and a date pattern. A static block builds the layout, derives a nullable version
 * with an isNull flag, and registers an instance with DataTableConversion. convertToTable reads
 * the generator's private formatter fields reflectively and stores their patterns. convertToBean
 * rebuilds a generator from those patterns, or returns null when isNull is set.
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

public class FCHighLowItemLabelGenerator extends AbstractFormatConverter<HighLowItemLabelGenerator>
{
  public static final TableFormat FORMAT_NULLABLE;
  
  public static final String VF_NUMBER_FORMATTER = "numberFormatter";
  public static final String VF_DATE_FORMATTER = "dateFormatter";
  
  static
  {
    TableFormat format = new TableFormat(1, 1);
    format.addField('S', VF_NUMBER_FORMATTER, Res.get().getString("chNumberFormatter"), FCNumberFormat.toTable(NumberFormat.getInstance()));
    format.addField(FCDateFormat.format(VF_DATE_FORMATTER, Res.get().getString("chDateFormatter")));
    FORMAT_NULLABLE = deriveNullable(format);
    
    DataTableConversion.registerFormatConverter(new FCHighLowItemLabelGenerator());
  }


  public FCHighLowItemLabelGenerator()
  {
    super(HighLowItemLabelGenerator.class, FORMAT_NULLABLE);
  }
  
  @Override
  public Object convertToTable(HighLowItemLabelGenerator generator, TableFormat format)
  {
    DataRecord rec = new DataRecord(FORMAT_NULLABLE);
    // A null generator is stored as a record with the isNull flag set; this method sets none of
    // the other fields.
    if (generator == null)
    {
      rec.setValue("isNull", true);
    }
    else
    {
      // The formatters are private fields, so ReflectUtils fetches them; the casts require the
      // generator to hold a DecimalFormat and a SimpleDateFormat.
      rec.setValue(VF_NUMBER_FORMATTER, FCNumberFormat.toPattern((DecimalFormat) ReflectUtils.getPrivateField(generator,
          "numberFormatter")));
      rec.setValue(VF_DATE_FORMATTER, ((SimpleDateFormat) ReflectUtils.getPrivateField(generator, "dateFormatter")).toPattern());
    }
    return rec.wrap();
  }
  
  @Override
  public HighLowItemLabelGenerator convertToBean(Object value, HighLowItemLabelGenerator originalValue)
  {
    DataRecord rec = ((DataTable) value).rec();
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) return null;
    
    // The constructor takes the date format first and the number format second; both patterns are
    // turned back into format objects by the helper converters.
    return new HighLowItemLabelGenerator(FCDateFormat.toBean(rec.getString(VF_DATE_FORMATTER)),
        FCNumberFormat.toBean(rec.getString(VF_NUMBER_FORMATTER)));
  }
}
