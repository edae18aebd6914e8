/*
 * Builds a one-record input form field by field, shows it through a command processor and reads
 * the edited values back. Fields and bindings must be added before execute. isFieldEnabled and
 * getRecord work only after execute returned true, because data is unset before then and null
 * after a cancelled edit.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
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
    // Every execute starts from a fresh table of the current format, so earlier edits are
    // discarded.
    data = new SimpleDataTable(format, true);
    data = processor.editData(title, data);
    return data != null;
  }

  public boolean isFieldEnabled(String name) {
    // A field missing from the format gives false instead of an error; otherwise the record's
    // boolean value decides.
    return data.getFormat().hasField(name) && data.rec().getBoolean(name);
  }

  public DataRecord getRecord() {
    return data.rec();
  }


}
