/*
 * Holds what an action starts from and looks up prepared tables by field name, searching the
 * initial parameters first and the prepared answers second. The initial parameters are fixed when
 * the object is built and are never null. The prepared answers and the environment are set later
 * through setters and may stay null.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;

import java.util.Map;

/**
 * What an action is started with: its initial parameters (e.g. the dropped contexts, or prepared
 * settings), the answers prepared for its commands, each in a field named after the request id of
 * the command, and the environment of expressions it evaluates.
 */
public class ServerActionInput
{
  /**
   * Never null, because the constructor puts an empty SimpleDataTable in place of a null argument.
   */
  private final DataTable data;
  /**
   * Stays null until setInputData is called, and getPreparedData then finds nothing here.
   */
  private DataTable inputData;
  private Map<String, Object> environment;
  
  /**
   * Empty initial parameters.
   */
  public ServerActionInput()
  {
    this(null);
  }
  
  public ServerActionInput(DataTable data)
  {
    this.data = data != null ? data : new SimpleDataTable();
  }
  
  public DataTable getData()
  {
    return data;
  }
  
  public DataTable getInputData()
  {
    return inputData;
  }
  
  public void setInputData(DataTable inputData)
  {
    this.inputData = inputData;
  }
  
  public Map<String, Object> getEnvironment()
  {
    return environment;
  }
  
  public void setEnvironment(Map<String, Object> environment)
  {
    this.environment = environment;
  }
  
  /**
   * The table in the field named id, looked up in the initial parameters first and in the prepared
   * answers then; null when neither has it.
   */
  public DataTable getPreparedData(String id)
  {
    // A field in the initial parameters shadows a field of the same name in the prepared answers:
    // with "r1" present in both, the table from the initial parameters is returned.
    DataTable res = findTable(data, id);
    return res != null ? res : findTable(inputData, id);
  }
  
  private static DataTable findTable(DataTable table, String field)
  {
    // A null table, a table with no records, or a table without the field all give null rather
    // than an error.
    if (table == null || table.getRecordCount() == 0 || !table.getFormat().hasField(field))
    {
      return null;
    }
    // A field that exists but whose type isn't 'T' is treated as absent too, so getDataTable is
    // only called on table fields.
    if (table.getFormat().getField(field).getType() != 'T')
    {
      return null;
    }
    return table.rec().getDataTable(field);
  }
  
  @Override
  public String toString()
  {
    return "Action input: " + data;
  }
}
