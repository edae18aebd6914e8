/*
 * Produces a traffic time series for each top type-of-service value. execute first calls the
 * getSubTopToS function with the same parameters to choose which ToS values to chart. For each of
 * those values it runs a source-ToS query and a destination-ToS query, both grouped by creation
 * time. The overridden postProcessor merges the two row sets, adding the bytes of rows that share
 * both ToS and timestamp and ordering them by time. The result passes through aggregateChartData,
 * and every point is appended to one table as a record of name, date, bytes and ToS.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FunctionGetSubTopToSData extends NetFlowFunctionDefinition
{
  
  public static final String NAME = "getSubTopToSData";
  
  public static final String DESCRIPTION = "getSubTopToSData";
  
  /**
   * Optional input field holding the aggregation period handed to aggregateChartData; it may be
   * null.
   */
  public static final String FIF_AGGREGATION_PERIOD = "aggregationPeriod";
  
  
  
  public static TableFormat makeInputDataFormat()
  {
    TableFormat format = getFunctionInputDataFormat().clone();
    format.addField(FieldFormat.create(FIF_AGGREGATION_PERIOD, 'L', Lres.get().getString("aggregationPeriod")).setReadonly(true).setNullable(true));
    return format;
  }
  
  
  
  public static TableFormat makeOutputDataFormat()
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create("tosName", 'S', Lres.get().getString("typeOfService")).setReadonly(true));
    format.addField(FieldFormat.create("date", 'D', Lres.get().getString("date")).setReadonly(true));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    format.addField(FieldFormat.create("tos", 'I', Lres.get().getString("typeOfService")).setHidden(true));
    return format;
  }
  
  
  
  public FunctionGetSubTopToSData()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    
    setImplementation(new FunctionImplementation()
    {
      
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
          throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function getSubTopToSData");
        
        // asSpeed and aggPeriod are used only by aggregateChartData; the other values shape the
        // queries.
        Boolean asSpeed = parameters.rec().getBoolean("asSpeed");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        String endpoint = parameters.rec().getString("endpoint");
        Long aggPeriod = parameters.rec().getLong(FIF_AGGREGATION_PERIOD);
        
        // Ranking is delegated to getSubTopToS, so the ToS values charted here are the ones that
        // function returns for the same parameters, in its order of bytes descending.
        DataTable topTos = con.callFunction(FunctionGetSubTopToS.NAME, caller, parameters);
        
        DataTable result = new DataTable(getOutputFormat());
        // Each top ToS gets its own pair of queries, so records are appended in ranking order as
        // one block of points per ToS.
        for (DataRecord appRec : topTos.getRecords())
        {
          Integer tos = appRec.getInt("tos");
          
          String queryKey = NetFlowHelper.prefixKey("srctos");
          
          String query = makeSubTopDataSelectQuery(direction, queryKey);
          // The WHERE clause is rebuilt for each side because it filters on that side's ToS
          // column. The appended SQL_AND links the ToS filter to the conditions the following
          // makeQueryWhere call adds from parameters.
          String where = makeWhereForEndpoint(endpoint);
          where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("srctos") + "=", tos) + " " + NetFlowHelper.SQL_AND;
          where = NetFlowHelper.makeQueryWhere(where, parameters);
          // Grouping by creationtime yields one row per time slot, and the same suffix is reused
          // for the destination query.
          String suffix = "GROUP BY creationtime ORDER BY creationtime ASC";
          
          // No result limit is passed, since every time slot is needed for the chart.
          List multiResSrc = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, null, where, suffix);
          
          queryKey = NetFlowHelper.prefixKey("dsttos");
          query = makeSubTopDataSelectQuery(direction, queryKey);
          where = makeWhereForEndpoint(endpoint);
          where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("dsttos") + "=", tos) + " " + NetFlowHelper.SQL_AND;
          where = NetFlowHelper.makeQueryWhere(where, parameters);
          
          List multiResDst = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, null, where, suffix);
          
          // A null from either query ends the whole function and returns only the records already
          // added for earlier ToS values.
          if (multiResSrc == null || multiResDst == null)
            return result;
          
          multiResSrc.addAll(multiResDst);
          // Merges the source and destination points for this ToS into one time-ordered series
          // before chart aggregation.
          List multiRes = postProcessor(multiResSrc, null);
          // The maximum point count comes from NetFlowConfigurations and is passed along with
          // aggPeriod and asSpeed.
          multiRes = aggregateChartData(multiRes, aggPeriod, asSpeed, NetFlowConfigurations.getSpeedSubWidgetMaxPoint());
          
          // A null here also returns early with the records built so far.
          if (multiRes == null)
            return result;
          for (Object o : multiRes)
          {
            // Each row is [tos, timestamp, bytes], the order used by QueryResult.toObject.
            Object[] keys = (Object[]) o;
            
            // Get main fields
            Integer localTos = (Integer) keys[0];
            String tosName = NetFlowHelper.getTosDescription(localTos);
            Timestamp ts = (Timestamp) keys[1];
            // The SQL Timestamp is converted to a plain Date to fit the output field of type 'D'.
            Date d = new Date(ts.getTime());
            
            result.addRecord(tosName, d, keys[2], localTos);
          }
        }
        
        return result;
      }
      
    });
  }
  
  
  
  /**
   * Merges rows that share both ToS and timestamp by summing bytes, then sorts them by time in
   * ascending order; maxCount is not used. Example: source (0, t=1000, 40) and destination (0,
   * t=1000, 60) become one row (0, t=1000, 100), placed before any row with t=2000.
   */
  @Override
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    List list = super.postProcessor(multiRes, null);
    List<FunctionGetSubTopToSData.QueryResult> queryResults = new ArrayList<FunctionGetSubTopToSData.QueryResult>();
    for (Object o : list)
    {
      FunctionGetSubTopToSData.QueryResult point = this.new QueryResult(o);
      if (queryResults.contains(point))
      {
        FunctionGetSubTopToSData.QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
      }
      else
      {
        queryResults.add(point);
      }
    }
    // The comparator returns -1 when p1 is earlier, which gives oldest-first order.
    Collections.sort(queryResults, new Comparator<FunctionGetSubTopToSData.QueryResult>()
    {
      
      @Override
      public int compare(FunctionGetSubTopToSData.QueryResult p1, FunctionGetSubTopToSData.QueryResult p2)
      {
        Long t1 = p1.getTimestamp().getTime();
        Long t2 = p2.getTimestamp().getTime();
        
        if (t2 > t1)
          return -1;
        else if (t2 < t1)
          return 1;
        else
          return 0;
      }
    });
    
    List<Object> res = new ArrayList<Object>();
    for (FunctionGetSubTopToSData.QueryResult queryResult : queryResults)
    {
      res.add(queryResult.toObject());
    }
    return res;
  }
  
  /**
   * Accumulator for one point of one ToS series; tos and timestamp identify the point, and only
   * bytes changes.
   */
  private class QueryResult
  {
    
    private final Integer tos;
    
    private final Timestamp timestamp;
    
    private Long bytes;
    
    
    
    public QueryResult(Object o)
    {
      Object[] keys = (Object[]) o;
      tos = (Integer) keys[0];
      timestamp = (Timestamp) keys[1];
      bytes = (Long) keys[2];
    }
    
    
    
    public Object toObject()
    {
      List<Object> list = new ArrayList<Object>();
      list.add(tos);
      list.add(timestamp);
      list.add(bytes);
      return list.toArray();
    }
    
    
    
    /**
     * Hash and equality use the enclosing instance, tos and timestamp, so postProcessor merges
     * only points for the same ToS at the same moment.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((tos == null) ? 0 : tos.hashCode());
      result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
      return result;
    }
    
    
    
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      FunctionGetSubTopToSData.QueryResult other = (FunctionGetSubTopToSData.QueryResult) obj;
      if (!getOuterType().equals(other.getOuterType()))
        return false;
      if (tos == null)
      {
        if (other.tos != null)
          return false;
      }
      else if (!tos.equals(other.tos))
        return false;
      if (timestamp == null)
      {
        if (other.timestamp != null)
          return false;
      }
      else if (!timestamp.equals(other.timestamp))
        return false;
      return true;
    }
    
    
    
    /**
     * @return the bytes
     */
    Long getBytes()
    {
      return bytes;
    }
    
    
    
    /**
     * @param bytes
     *          the bytes to set
     */
    void setBytes(Long bytes)
    {
      this.bytes = bytes;
    }
    
    
    
    /**
     * @return the timestamp
     */
    Timestamp getTimestamp()
    {
      return timestamp;
    }
    
    
    
    private FunctionGetSubTopToSData getOuterType()
    {
      return FunctionGetSubTopToSData.this;
    }
    
  }
}
