/*
 * Builds a table format field by field, shows it for editing through a command processor and then
 * reads the edited values. Fields and bindings must be added before execute. isFieldEnabled and
 * getRecord need execute to have returned true, since data stays null before that or when editing
 * returns nothing.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class EditDataHelper {

  private TableFormat format = new TableFormat(1, 1);
  private DataTable data;

  public TableFormat getFormat() {
    return format;
  }

  public void addField(String fieldFormat) {
    format.addField(FieldFormat.create(fieldFormat));
  }

  public void addField(FieldFormat fieldFormat) {
    format.addField(fieldFormat);
  }

  public void addBinding(String target, String expression) {
    format.addBinding(target, expression);
  }

  public boolean execute(String title, ServerActionCommandProcessor processor) {
    data = new DataTable(format, true);
    data = processor.editData(title, data);

    if (data != null) {
      return true;
    }

    return false;
  }

  /**
   * True only for a field that exists and holds true, so a missing field reads as disabled rather
   * than failing.
   */
  public boolean isFieldEnabled(String name) {
    if (!data.getFormat().hasField(name) || !data.rec().getBoolean(name)) {
      return false;
    }

    return true;
  }

  public DataRecord getRecord() {
    return data.rec();
  }
}
