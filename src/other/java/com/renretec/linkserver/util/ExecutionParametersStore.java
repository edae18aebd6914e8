/*
 * Bean built on AggreGateBean that also holds named execution parameters. Each parameter is a
 * field of a TableFormat whose default value is a DataTable. Parameters are either replaced as a
 * whole from a table or added one at a time, and getExecutionParameters builds a new DataTable
 * from that format.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class ExecutionParametersStore extends AggreGateBean
{
  private TableFormat executionParameters;
  
  public ExecutionParametersStore(TableFormat format)
  {
    super(format);
  }
  
  public ExecutionParametersStore(DataRecord data)
  {
    super(data);
  }

  public DataTable getExecutionParameters()
  {
    return new DataTable(executionParameters, true);
  }

  public void setExecutionParameters(DataTable parameters)
  {
    // Discards earlier parameters and rebuilds the format from the table's columns; each field's
    // default is the nested table found in that column of parameters.rec().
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
    // The format is created on first use, so parameters can be added without a prior
    // setExecutionParameters call.
    if (executionParameters == null)
    {
      executionParameters = new TableFormat(1, 1);
    }
    
    FieldFormat ff = FieldFormat.create(name, 'T');
    ff.setDefault(value);
    executionParameters.addField(ff);
  }
}
