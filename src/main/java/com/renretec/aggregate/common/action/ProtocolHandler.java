/*
 * Converts action identifiers, commands and responses to one-record data tables and back with
 * static, paired methods: the ToDataTable methods write the fields named by the FIELD_ constants
 * into the FORMAT_ tables, and the FromDataTable methods read them back by name. Request ids
 * travel as plain strings and are wrapped in RequestIdentifier again on reading. The three formats
 * are built once, in static initializers, and are shared by every caller.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Turns action identifiers, commands and responses into data tables and back, so actions can be
 * stepped through the initAction and stepAction functions of a context. A missing command or
 * response is an empty table.
 */
public class ProtocolHandler
{
  public static final String FIELD_ACTION_ID = "actionId";
  
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_TITLE = "title";
  public static final String FIELD_REQUEST_ID = "requestId";
  public static final String FIELD_PARAMETERS = "parameters";
  public static final String FIELD_LAST = "last";
  public static final String FIELD_BATCH_ENTRY = "batchEntry";
  public static final String FIELD_INTERACTIVE = "interactive";
  public static final String FIELD_REMEMBER = "remember";
  
  public static final TableFormat FORMAT_ACTION_ID = new TableFormat(1, 1, "<" + FIELD_ACTION_ID + "><S>");
  
  public static final TableFormat FORMAT_ACTION_COMMAND = new TableFormat(0, 1);
  static
  {
    FORMAT_ACTION_COMMAND.addField("<" + FIELD_TYPE + "><S>");
    FORMAT_ACTION_COMMAND.addField("<" + FIELD_TITLE + "><S><F=N>");
    FORMAT_ACTION_COMMAND.addField("<" + FIELD_REQUEST_ID + "><S><F=N>");
    FORMAT_ACTION_COMMAND.addField("<" + FIELD_PARAMETERS + "><T><F=N>");
    FORMAT_ACTION_COMMAND.addField("<" + FIELD_LAST + "><B>");
    FORMAT_ACTION_COMMAND.addField("<" + FIELD_BATCH_ENTRY + "><B>");
    FORMAT_ACTION_COMMAND.addField("<" + FIELD_INTERACTIVE + "><B><A=1>");
  }
  
  public static final TableFormat FORMAT_ACTION_RESPONSE = new TableFormat(0, 1);
  static
  {
    FORMAT_ACTION_RESPONSE.addField("<" + FIELD_REQUEST_ID + "><S><F=N>");
    FORMAT_ACTION_RESPONSE.addField("<" + FIELD_REMEMBER + "><B>");
    FORMAT_ACTION_RESPONSE.addField("<" + FIELD_PARAMETERS + "><T><F=N>");
  }
  
  public static DataTable actionIdToDataTable(ActionIdentifier actionId)
  {
    // A null id still produces one record holding a null value, so this table never comes back
    // empty.
    return new SimpleDataTable(FORMAT_ACTION_ID, new Object[] { actionId != null ? actionId.toString() : null });
  }
  
  /**
   * Reads the "actionId" field of the first record; null when there is none.
   */
  public static ActionIdentifier actionIdFromDataTable(DataTable table)
  {
    // The field check means a table of some other format reads as having no id instead of raising
    // an error.
    if (table == null || table.getRecordCount() == 0 || !table.getFormat().hasField(FIELD_ACTION_ID))
    {
      return null;
    }
    String id = table.rec().getString(FIELD_ACTION_ID);
    return id != null ? new ActionIdentifier(id) : null;
  }
  
  public static DataTable actionCommandToDataTable(GenericActionCommand command)
  {
    DataTable table = new SimpleDataTable(FORMAT_ACTION_COMMAND);
    // A null command leaves the table with no records, which actionCommandFromDataTable reads back
    // as a null command.
    if (command != null)
    {
      DataRecord rec = table.addRecord();
      rec.setValue(FIELD_TYPE, command.getType());
      rec.setValue(FIELD_TITLE, command.getTitle());
      // The request id is stored as its string form, so the reading side rebuilds the identifier
      // from that text.
      rec.setValue(FIELD_REQUEST_ID, command.getRequestId() != null ? command.getRequestId().toString() : null);
      rec.setValue(FIELD_PARAMETERS, command.getParameters());
      rec.setValue(FIELD_LAST, command.isLast());
      rec.setValue(FIELD_BATCH_ENTRY, command.isBatchEntry());
      rec.setValue(FIELD_INTERACTIVE, command.isInteractive());
    }
    return table;
  }
  
  public static GenericActionCommand actionCommandFromDataTable(DataTable table)
  {
    // No table or no record means no command; otherwise only the first record is used.
    if (table == null || table.getRecordCount() == 0)
    {
      return null;
    }
    DataRecord rec = table.rec();
    String requestId = rec.getString(FIELD_REQUEST_ID);
    // Title, parameters and request id may each be null; a request id is only wrapped when its
    // string is present.
    GenericActionCommand command = new GenericActionCommand(rec.getString(FIELD_TYPE), rec.getString(FIELD_TITLE), rec.getDataTable(FIELD_PARAMETERS),
        requestId != null ? new RequestIdentifier(requestId) : null);
    command.setLast(rec.getBoolean(FIELD_LAST));
    command.setBatchEntry(rec.getBoolean(FIELD_BATCH_ENTRY));
    command.setInteractive(rec.getBoolean(FIELD_INTERACTIVE));
    return command;
  }
  
  public static DataTable actionResponseToDataTable(GenericActionResponse response)
  {
    DataTable table = new SimpleDataTable(FORMAT_ACTION_RESPONSE);
    // A null response is written as an empty table, the same convention as for commands.
    if (response != null)
    {
      DataRecord rec = table.addRecord();
      rec.setValue(FIELD_REQUEST_ID, response.getRequestId() != null ? response.getRequestId().toString() : null);
      rec.setValue(FIELD_REMEMBER, response.isRemember());
      rec.setValue(FIELD_PARAMETERS, response.getParameters());
    }
    return table;
  }
  
  public static GenericActionResponse actionResponseFromDataTable(DataTable table)
  {
    if (table == null || table.getRecordCount() == 0)
    {
      return null;
    }
    DataRecord rec = table.rec();
    String requestId = rec.getString(FIELD_REQUEST_ID);
    // The remember flag is carried over, so an answer read from a table keeps its batch-wide reuse
    // setting.
    return new GenericActionResponse(rec.getDataTable(FIELD_PARAMETERS), rec.getBoolean(FIELD_REMEMBER), requestId != null ? new RequestIdentifier(requestId) : null);
  }
}
