/*
 * Stores a JFreeChart NumberTickUnit as a one-record table of size, minor tick count and number
 * format pattern, and rebuilds the unit from such a record. The static block fills the shared
 * FORMAT and then registers an instance with DataTableConversion, so registration happens when the
 * class is first initialised. The instance overrides only delegate to the static toTable and
 * toBean.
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

  public static Object toTable(NumberTickUnit value)
  {
    DataRecord rec = new DataRecord(FORMAT);

    // The double size is narrowed to float, so a size such as 0.1 comes back from toBean as the
    // nearest float widened to double, not exactly 0.1.
    rec.setValue(VF_SIZE, (float) value.getSize());
    rec.setValue(VF_MINOR_TICK_COUNT, value.getMinorTickCount());
    // The formatter is read from the private field named by FORMATTER_FIELD_NAME and must be a
    // DecimalFormat, or the cast fails.
    rec.setValue(VF_FORMAT_STRING, ((DecimalFormat) ReflectUtils.getPrivateField(value, FORMATTER_FIELD_NAME)).toPattern());

    return rec.wrap();
  }

  public static NumberTickUnit toBean(Object value)
  {
    // Only the record returned by rec() is read, and the value must be a DataTable with FORMAT's
    // fields. The pattern is parsed into a new DecimalFormat, so a bad pattern raises
    // IllegalArgumentException.
    DataRecord rec = ((DataTable) value).rec();

    return new NumberTickUnit(rec.getFloat(VF_SIZE), new DecimalFormat(rec.getString(VF_FORMAT_STRING)), rec.getInt(VF_MINOR_TICK_COUNT));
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
}
