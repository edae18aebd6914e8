/*
 * Builds the getTopSensors function, which runs one grouped query over the chosen time range,
 * grouped by the sensor column and ordered by total traffic. It returns one output record per
 * sensor with its byte count. Unlike the protocol and ToS functions, it calls executeMultiQuery
 * rather than the WithoutPostProcessor variant and makes no second query. The postProcessor
 * override merges rows with the same sensor string, sorts them by bytes descending and cuts them
 * to a count. QueryResult carries the sensor and its byte total during that merge.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.binding.Binding;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FunctionGetTopSensors extends NetFlowFunctionDefinition
{
  public static final String NAME = "getTopSensors";
  
  public static final String DESCRIPTION = "getTopSensors";
  
  // --------------------
  // Constants FOR OUTPUT
  // --------------------
  public static final String FOF_SENSOR_DESCR = "sensorDescr";
  
  public static TableFormat makeInputDataFormat()
  {
    return getFunctionInputDataFormat();
  }
  
  /**
   * The sensor and bytes fields are added before fillFormat is called, in the same order as the
   * two values execute passes to addRecord. The options binding on the sensor field uses a
   * reference expression built from the dashboards endpoint path.
   */
  public static TableFormat makeOutputDataFormat()
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create(FOF_SENSOR_DESCR, 'S', Lres.get().getString("sensor")).setEditor("reference").setReadonly(true));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    fillFormat(format);
    String context = makeDashboardsContextPath("endpoint");
    Binding b = new Binding(FOF_SENSOR_DESCR + "#options", getReferenceExpression(context));
    format.addBinding(b);
    return format;
  }
  
  public FunctionGetTopSensors()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    
    setImplementation(new FunctionImplementation()
    {
      @Override
      @SuppressWarnings({"unchecked", "rawtypes"})
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function getTopSensors");
        
        Integer maxCount = parameters.rec().getInt("maxResults");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        
        // "total" is passed to makeTopSelectQuery and is also named in the ORDER BY suffix below,
        // so both must stay the same string.
        String total = "total";
        String key = NetFlowHelper.prefixKey("sensor");
        String query = makeTopSelectQuery(direction, total, key);
        
        // Only the filters taken from the parameters restrict this query.
        String where = NetFlowHelper.makeQueryWhere(null, parameters);
        
        String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key, total);
        
        // maxCount goes to the query as well, and a null result gives the empty table built below.
        List multiRes = executeMultiQuery(query, startTime, stopTime, maxCount, where, suffix);
        
        DataTable result = new DataTable(getOutputFormat());
        if (multiRes == null)
        {
          return result;
        }
        
        for (Object o : multiRes)
        {
          // Each row is read as [sensor string, bytes]. The sensor string serves both as the
          // record label and as the value written into the parameter record.
          Object[] keys = (Object[]) o;
          String sensor = (String) keys[0];
          // The shared parameter record is overwritten for each row so addValuesToRecord sees the
          // current sensor; after the loop it holds the last sensor.
          parameters.rec().setValue("sensor", sensor);
          addValuesToRecord(result.addRecord(new Object[]
          {
              sensor, keys[1]
          }), parameters);
        }
        return result;
      }
    });
  }
  
  // Merges rows with the same sensor, sorts them by traffic descending and trims to maxCount
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    // null replaces maxCount in the base call, and the cut is made here after merging, so traffic
    // for one sensor spread over several rows is summed first.
    List list = super.postProcessor(multiRes, null);
    // A single row is returned unchanged, without applying maxCount.
    if (list.size() == 1)
    {
      return list;
    }
    List<QueryResult> queryResults = new ArrayList<QueryResult>();
    
    for (Object o : list)
    {
      // Rows are matched by sensor string through QueryResult.equals, so rows ["s1", 100] and
      // ["s1", 40] become one entry ["s1", 140]. The match uses String.equals, so case matters.
      QueryResult point = new QueryResult(o);
      if (queryResults.contains(point))
      {
        QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
        continue;
      }
      queryResults.add(point);
    }
    
    Collections.sort(queryResults, new Comparator<QueryResult>()
    {
      @Override
      public int compare(QueryResult p1, QueryResult p2)
      {
        // Sorting is descending: for b1 = 40 and b2 = 140, compare returns 1 and p2 goes first.
        // Ties keep their prior order because Collections.sort is stable. Both byte totals must be
        // non-null to unbox.
        Long b1 = p1.getBytes();
        Long b2 = p2.getBytes();
        
        if (b2 > b1)
        {
          return 1;
        }
        if (b2 < b1)
        {
          return -1;
        }
        return 0;
      }
    });
    
    // subList is a view of the sorted list and is copied into res below; a maxCount of 0 yields no
    // rows.
    if ((maxCount != null) && queryResults.size() > maxCount)
    {
      queryResults = queryResults.subList(0, maxCount);
    }
    List res = new ArrayList();
    for (QueryResult queryResult : queryResults)
    {
      res.add(queryResult.toObject());
    }
    return res;
  }
  
  /**
   * Merge holder for one sensor: the key from position 0 and the byte total from position 1,
   * written back as a two-value array by toObject.
   */
  private class QueryResult
  {
    private final String sensor;
    private Long bytes;
    
    public QueryResult(Object o)
    {
      Object[] keys = (Object[]) o;
      sensor = (String) keys[0];
      bytes = (Long) keys[1];
    }
    
    public Object toObject()
    {
      List<Object> list = new ArrayList<Object>();
      list.add(sensor);
      list.add(bytes);
      return list.toArray();
    }
    
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // The enclosing instance is part of both hashCode and equals, so results from different
      // function objects never match. A null sensor hashes to 0 and equals only another null
      // sensor.
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((sensor == null) ? 0 : sensor.hashCode());
      return result;
    }
    
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      QueryResult other = (QueryResult) obj;
      if (!getOuterType().equals(other.getOuterType()))
      {
        return false;
      }
      if (sensor == null)
      {
        if (other.sensor != null)
        {
          return false;
        }
      }
      else if (!sensor.equals(other.sensor))
      {
        return false;
      }
      return true;
    }
    
    Long getBytes()
    {
      return bytes;
    }
    
    void setBytes(Long bytes)
    {
      this.bytes = bytes;
    }
    
    private FunctionGetTopSensors getOuterType()
    {
      return FunctionGetTopSensors.this;
    }
  }
}
