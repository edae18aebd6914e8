/*
 * Reports the total traffic of an endpoint over a time range for one direction. execute chooses
 * which byte column to sum from the direction value, then runs the query through executeMultiQuery
 * with endpoint and parameter conditions. It adds up the non-null values returned and writes a
 * single record holding the direction and the total.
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
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

import java.util.Date;
import java.util.List;

public class FunctionGetSubTotalBytesTransferred extends NetFlowFunctionDefinition
{
  
  public static final String NAME = "getSubTotalBytesTransferred";
  
  public static final String DESCRIPTION = "getSubTotalBytesTransferred";
  
  
  
  public static TableFormat makeInputDataFormat()
  {
    return getFunctionInputDataFormat();
  }
  
  
  
  public static TableFormat makeOutputDataFormat()
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create("direction", 'I', Lres.get().getString("direction")).setSelectionValues(getDirectionMap()).setReadonly(true));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    
    return format;
  }
  
  
  
  public FunctionGetSubTotalBytesTransferred()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    
    setImplementation(new FunctionImplementation()
    {
      
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
          throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function getSubTotalBytesTransferred");
        
        Integer maxCount = parameters.rec().getInt("maxResults");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        String endpoint = parameters.rec().getString("endpoint");
        
        String groupByKey = "total";
        
        String query = null;
        
        // Direction 0 sums inbytes, 1 sums outbytes and 2 sums both; any other value leaves query
        // null.
        if (direction == 0)
        {
          query = "SELECT SUM(" + NetFlowHelper.prefixKey("inbytes") + ")";
        }
        else if (direction == 1)
        {
          query = "SELECT SUM(" + NetFlowHelper.prefixKey("outbytes") + ")";
        }
        else if (direction == 2)
        {
          query = "SELECT SUM(" + NetFlowHelper.prefixKey("inbytes") + " + " + NetFlowHelper.prefixKey("outbytes") + ")";
        }
        
        String where = makeWhereForEndpoint(endpoint);
        where = NetFlowHelper.makeQueryWhere(where, parameters);
        
        // executeMultiQuery is called with its post processor and no suffix, and each returned
        // element is read as a Long partial sum.
        List multiRes = executeMultiQuery(query, startTime, stopTime, maxCount, where, null);
        
        DataTable result = new DataTable(getOutputFormat());
        
        // A null result yields a table with no records rather than a zero total.
        if (multiRes == null)
          return result;
        
        Long max = 0L;
        
        // Null entries are skipped, so [500, null, 250] gives 750; if every entry is null, the
        // record carries 0.
        for (Object o : multiRes)
        {
          if (o != null)
            max += (Long) o;
        }
        
        // The output holds exactly one record, echoing the requested direction next to its total.
        result.addRecord(direction, max);
        
        return result;
      }
    });
    
  }
}
