/*
 * Builds the getTypesOfServices function, which returns a fixed one-row table of value and
 * description. It takes the shared input format, but its implementation reads no parameters and
 * runs no query. Every call produces only the "all" entry with a localized description.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.Lres;

public class FunctionGetTypesOfServices extends NetFlowFunctionDefinition
{
  public static final String NAME = "getTypesOfServices";
  
  public static final String DESCRIPTION = "getTypesOfServices";
  
  public static TableFormat makeInputDataFormat()
  {
    return getFunctionInputDataFormat();
  }
  
  /**
   * The two string fields match the two values added to the record in execute; unlike the top
   * functions, this format gets no fillFormat call and no binding.
   */
  public static TableFormat makeOutputDataFormat()
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create("value", 'S', "type"));
    format.addField(FieldFormat.create("description", 'S', "description"));
    return format;
  }
  
  public FunctionGetTypesOfServices()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    
    setImplementation(new FunctionImplementation()
    {
      // The method is synchronized, so calls on the same implementation object run one at a time.
      // Each call builds a new table, so no result is shared between calls.
      @Override
      public synchronized DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        DataTable result = new DataTable(getOutputFormat());
        result.addRecord(new Object[]
        {
            "all", Lres.get().getString("allTypesOfService")
        });
        
        return result;
      }
    });
  }
}
