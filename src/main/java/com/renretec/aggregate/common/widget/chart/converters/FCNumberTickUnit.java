/*
 * Converts a JFreeChart NumberTickUnit to a table of size, minor tick count and format pattern,
 * and back. The static block fills the shared FORMAT and then registers an instance, and both
 * instance methods forward to the static helpers.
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

import org.jfree.chart.axis.NumberTickUnit;

public class FCNumberTickUnit extends AbstractFormatConverter<NumberTickUnit>
{
  public static final String VF_SIZE = "size";
  public static final String VF_MINOR_TICK_COUNT = "minorTickCount";
  public static final String VF_FORMAT_STRING = "formatString";
  
  /**
   * Name of the tick unit's private formatter field, which toTable reads by reflection; the lookup
   * depends on the field having exactly this name.
   */
  public static final String FORMATTER_FIELD_NAME = "formatter";

  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField('F', VF_SIZE, Res.get().getString("chSize"));
    FORMAT.addField('I', VF_MINOR_TICK_COUNT, Res.get().getString("chMinorTickCount"));
    FORMAT.addField('S', VF_FORMAT_STRING, Res.get().getString("chFormatString"));
    
    DataTableConversion.registerFormatConverter(new FCNumberTickUnit());
  }

  public FCNumberTickUnit()
  {
    super(NumberTickUnit.class, FORMAT);
  }

  @Override
  public Object convertToTable(NumberTickUnit value, TableFormat format)
  {
    return toTable(value);
  }

  @Override
  public NumberTickUnit convertToBean(Object value, NumberTickUnit originalValue)
  {
    return toBean(value);
  }

  /**
   * Requires a non-null value, and the formatter field must hold a DecimalFormat or the cast
   * fails; the size is narrowed to float to fit the 'F' field.
   */
  public static Object toTable(NumberTickUnit value)
  {
    DataRecord rec = new DataRecord(FORMAT);
    
    rec.setValue(VF_SIZE, (float) value.getSize());
    rec.setValue(VF_MINOR_TICK_COUNT, value.getMinorTickCount());
    rec.setValue(VF_FORMAT_STRING, FCNumberFormat.toPattern((DecimalFormat) ReflectUtils.getPrivateField(value, FORMATTER_FIELD_NAME)));
    
    return rec.wrap();
  }

  public static NumberTickUnit toBean(Object value)
  {
    // With size 5.0, minor count 4 and pattern "0.0", this builds a unit of 5 with a
    // DecimalFormat("0.0") formatter and 4 minor ticks; the constructor takes the formatter before
    // the count.
    DataRecord rec = ((DataTable) value).rec();
    
    return new NumberTickUnit(rec.getFloat(VF_SIZE), new DecimalFormat(rec.getString(VF_FORMAT_STRING)), rec.getInt(VF_MINOR_TICK_COUNT));
  }
}
