/*
 * Keeps a bean's execution parameters as a one-record table format. Each parameter is a
 * table-typed field, and the field's default value carries the parameter's data.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class ExecutionParametersStore extends AggreGateBean
{
  private TableFormat executionParameters;
  
  public ExecutionParametersStore(TableFormat format)
  {
    super(format);
  }
  
  public ExecutionParametersStore(TableFormat format, DataRecord data)
  {
    super(format, data);
  }
  
  /**
   * The values come only from the field defaults set by the two methods below.
   */
  public DataTable getExecutionParameters()
  {
    return new SimpleDataTable(executionParameters, true);
  }
  
  public void setExecutionParameters(DataTable parameters)
  {
    // Replaces any earlier parameters. Each field of the incoming table becomes a table-typed
    // field, with its value read as a table from the first record.
    executionParameters = new TableFormat(1, 1);
    
    for (FieldFormat ff : parameters.getFormat())
    {
      FieldFormat copy = FieldFormat.create(ff.getName(), 'T');
      copy.setDefault(parameters.rec().getDataTable(ff.getName()));
      executionParameters.addField(copy);
    }
  }
  
  public void addExecutionParameter(String name, DataTable value)
  {
    // The format is created lazily, so parameters can be added one at a time without calling
    // setExecutionParameters first.
    if (executionParameters == null)
      executionParameters = new TableFormat(1, 1);
    
    FieldFormat ff = FieldFormat.create(name, 'T');
    ff.setDefault(value);
    executionParameters.addField(ff);
  }
}
