/*
 * Converts JFreeChart date tick units to and from one-record data tables holding the unit type,
 * the multiple and a date pattern. The static block fills the unit type choices before the field
 * format is built from them, adds the three fields and then registers a converter. toTable and
 * toBean do the work, and the overridden converter methods delegate to them, ignoring the original
 * bean and the requested format.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import java.text.SimpleDateFormat;

import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;

public class FCDateTickUnit extends AbstractFormatConverter<DateTickUnit>{
  public static final String VF_MULTIPLE = "multiple";
  public static final String VF_UNIT_TYPE = "unitType";
  public static final String VF_FORMAT_STRING = "formatString";
  public static final String FORMATTER_FIELD_NAME = "formatter";

  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  /**
   * Maps each DateTickUnitType constant, from year down to millisecond, to a name and a localized
   * label for the unitType field.
   */
  public static final ChoicesConverter CC_DATE_TICK_UNIT_TYPE = new ChoicesConverter(DateTickUnitType.class);

  static{
    CC_DATE_TICK_UNIT_TYPE.add("YEAR", Cres.get().getString("tuYear"), DateTickUnitType.YEAR);
    CC_DATE_TICK_UNIT_TYPE.add("MONTH", Cres.get().getString("tuMonth"), DateTickUnitType.MONTH);
    CC_DATE_TICK_UNIT_TYPE.add("DAY", Cres.get().getString("tuDay"), DateTickUnitType.DAY);
    CC_DATE_TICK_UNIT_TYPE.add("HOUR", Cres.get().getString("tuHour"), DateTickUnitType.HOUR);
    CC_DATE_TICK_UNIT_TYPE.add("MINUTE", Cres.get().getString("tuMinute"), DateTickUnitType.MINUTE);
    CC_DATE_TICK_UNIT_TYPE.add("SECOND", Cres.get().getString("tuSecond"), DateTickUnitType.SECOND);
    CC_DATE_TICK_UNIT_TYPE.add("MILLISECOND", Cres.get().getString("tuMillisecond"), DateTickUnitType.MILLISECOND);

    FORMAT.addField(CC_DATE_TICK_UNIT_TYPE.createFieldFormat(VF_UNIT_TYPE, Res.get().getString("chUnitType")));
    FORMAT.addField('I', VF_MULTIPLE, Res.get().getString("chMultiple"));
    FORMAT.addField('S', VF_FORMAT_STRING, Res.get().getString("chFormatString"));
    DataTableConversion.registerFormatConverter(new FCDateTickUnit());
  }
  
  public FCDateTickUnit() {
    super(DateTickUnit.class, FORMAT);
  }

  public static Object toTable(DateTickUnit value){
    DataRecord rec = new DataRecord(FORMAT);
    rec.setValue(VF_UNIT_TYPE, CC_DATE_TICK_UNIT_TYPE.convertToTable(value.getUnitType()));
    rec.setValue(VF_MULTIPLE, value.getMultiple());
    // The formatter is read from the private formatter field by reflection and cast to
    // SimpleDateFormat, so a tick unit with any other formatter fails here with a
    // ClassCastException.
    rec.setValue(VF_FORMAT_STRING, ((SimpleDateFormat)ReflectUtils.getPrivateField(value, FORMATTER_FIELD_NAME)).toPattern());
    return rec.wrap();
  }
  
  public static DateTickUnit toBean(Object value) {
    DataRecord rec = ((DataTable)value).rec();
    // Rebuilds the unit with a fresh SimpleDateFormat made from the stored pattern; for example, a
    // record with DAY, multiple 7 and pattern dd-MMM gives a seven-day tick unit using that
    // pattern.
    return new DateTickUnit((DateTickUnitType)CC_DATE_TICK_UNIT_TYPE.convertToBean(rec.getValue(VF_UNIT_TYPE), null), rec.getInt(VF_MULTIPLE), new SimpleDateFormat(rec.getString(VF_FORMAT_STRING)));
  }

  @Override
  public Object convertToTable(DateTickUnit value, TableFormat format) {
    return toTable(value);
  }

  @Override
  public DateTickUnit convertToBean(Object value, DateTickUnit originalValue) {
    return toBean(value);
  }

}
