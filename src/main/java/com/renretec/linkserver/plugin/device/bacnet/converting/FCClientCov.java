/*
 * Converts a BACnet ClientCov, which holds either a default marker or a real increment, to and
 * from a one-record table with a single float field. A null in that field stands for the default.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.ClientCov;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCClientCov extends BacnetFormatConverter<ClientCov> {

  public static final String V_INCREMENT = "increment";

  public static final TableFormat FORMAT = new TableFormat(1, 1);
  static {
    FORMAT.addField(FieldFormat.create(V_INCREMENT, 'F', desc(V_INCREMENT), 0f, true));
    // Names the record 'Default' when the increment is null, and by the number otherwise.
    FORMAT.setNamingExpression("{" + V_INCREMENT + "} == null ? 'Default' : {" + V_INCREMENT + "}");
  }

  public static final FCClientCov INSTANCE = new FCClientCov();

  public FCClientCov() {
    super(ClientCov.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends ClientCov> valueClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(ClientCov value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    // A null default increment means the real one is set, so its float is stored; otherwise null
    // is stored. A Real of 0.5 becomes 0.5f.
    rec.setValue(V_INCREMENT, value.getDefaultIncrement() == null ? value.getRealIncrement().floatValue() : null);
    return rec.wrap();
  }

  @Override
  public ClientCov toBean(DataTable table) {
    DataRecord rec = table.rec();
    Float increment = rec.getFloat(V_INCREMENT);
    // Reverses toTable: null builds the Null default form and any number builds a Real, so 0.5f
    // returns a Real of 0.5.
    if (increment == null)
      return new ClientCov(new Null());
    else 
      return new ClientCov(new Real(increment.floatValue()));
  }

}
