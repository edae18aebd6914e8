/*
 * Converts a BACnet DailySchedule to and from a table with one record for each time-value pair,
 * kept in sequence order. Each record holds the time as a nested FCTime table, the text of the
 * value and the encoded value. sToTable and sToBean do this work on a bare SequenceOf<TimeValue>,
 * and toTable and toBean only wrap them.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.DailySchedule;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.TimeValue;
import com.serotonin.bacnet4j.type.primitive.Primitive;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCDailySchedule extends BacnetFormatConverter<DailySchedule> {

  public static final String V_TIME = "time";
  public static final String V_PROPERTY_VALUE = "propertyValue";
  
  public static TableFormat FORMAT = new TableFormat(true);
  static {
    // A zero time, 0:0:0.0, is the default for a new record.
    FORMAT.addField('T', V_TIME, desc(V_TIME), FCTime.INSTANCE.toTable(new Time(0, 0, 0, 0)));
    FORMAT.addField('S', V_PROPERTY_VALUE, desc(V_PROPERTY_VALUE));
    addEncodableFieldSet(FORMAT);
  }
  
  public static final FCDailySchedule INSTANCE = new FCDailySchedule();
  
  public static DataTable sToTable(SequenceOf<TimeValue> timeValuesSequence, TableFormat format) {
    DataTable table = new DataTable(format);
    
    for (TimeValue tv : timeValuesSequence) {
      Primitive primitive = tv.getValue();

      DataRecord rec = table.addRecord();
      rec.setValue(V_TIME, FCTime.INSTANCE.toTable(tv.getTime()));
      // Text form of the value. sToBean does not read it itself and rebuilds the value from the
      // encoded fields instead.
      rec.setValue(V_PROPERTY_VALUE, primitive.toString());
      BacnetFormatConverter.encodeToRecord(rec, primitive);
    }
    
    return table;
  }

  /**
   * An empty table gives an empty sequence, and an empty sequence in sToTable gives a table with
   * no records. Each record must carry the encoded fields that encodeToRecord wrote.
   */
  public static SequenceOf<TimeValue> sToBean(DataTable table) {
    SequenceOf<TimeValue> timeValues = new SequenceOf<TimeValue>();
    
    for (DataRecord rec : table) {
      Time time = FCTime.INSTANCE.toBean(rec.getDataTable(V_TIME));
      Primitive value = (Primitive)BacnetFormatConverter.decodeFromRecord(rec);
      timeValues.add(new TimeValue(time, value));
    }

    return timeValues;
  }
  
  public FCDailySchedule() {
    super(DailySchedule.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends DailySchedule> valueClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(DailySchedule value, TableFormat format) {
    return sToTable(value.getDaySchedule(), format);
  }

  @Override
  public DailySchedule toBean(DataTable table) {
    return new DailySchedule(sToBean(table));
  }

}
