/*
 * Builds a ranked list of type-of-service (ToS) values by traffic for an endpoint and time range.
 * The execute implementation runs one grouped query keyed on source ToS and one keyed on
 * destination ToS, then joins their rows into one list. The overridden postProcessor merges rows
 * that share a ToS, sorts them by bytes in descending order and trims the list to maxResults. Each
 * remaining [tos, bytes, packets] row becomes an output record, with a readable ToS name placed in
 * front of the raw numeric value.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FunctionGetSubTopToS extends NetFlowFunctionDefinition
{
  
  public static final String NAME = "getSubTopToS";
  
  public static final String DESCRIPTION = "getSubTopToS";
  
  /**
   * Output field for the readable ToS description; the numeric code is kept separately in the
   * hidden "tos" field.
   */
  public static final String FOF_TOS_NAME = "tosName";
  
  
  
  public static TableFormat makeInputDataFormat()
  {
    return getFunctionInputDataFormat();
  }
  
  
  
  /**
   * Field order here is the order in which execute passes values to addRecord: name, bytes,
   * packets, tos.
   */
  public static TableFormat makeOutputDataFormat()
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create(FOF_TOS_NAME, 'S', Lres.get().getString("typeOfService")).setReadonly(true));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
    format.addField(FieldFormat.create("tos", 'I', Lres.get().getString("typeOfService")).setHidden(true));
    
    return format;
  }
  
  
  
  public FunctionGetSubTopToS()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    
    setImplementation(new FunctionImplementation()
    {
      
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
          throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function getSubTopToS");
        
        Integer maxCount = parameters.rec().getInt("maxResults");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        String endpoint = parameters.rec().getString("endpoint");
        
        // groupByKey is handed to the query builder and named again in the ORDER BY suffix, so
        // rows come back with the largest total first.
        String groupByKey = "total";
        String queryKey = NetFlowHelper.prefixKey("srctos");
        String query = makeSubTopSelectQuery(direction, groupByKey, queryKey);
        
        // The same WHERE clause serves both the source and the destination query, because it holds
        // only endpoint and parameter conditions and no ToS column.
        String where = makeWhereForEndpoint(endpoint);
        where = NetFlowHelper.makeQueryWhere(where, parameters);
        String suffix = "GROUP BY " + queryKey + " ORDER BY " + groupByKey + " DESC";
        
        // maxCount is passed to each query and applied once more in postProcessor after merging,
        // since one ToS can appear in both lists.
        List multiResSrc = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where, suffix);
        
        queryKey = NetFlowHelper.prefixKey("dsttos");
        query = makeSubTopSelectQuery(direction, groupByKey, queryKey);
        suffix = "GROUP BY " + queryKey + " ORDER BY " + groupByKey + " DESC";
        
        List multiResDst = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where, suffix);
        
        DataTable result = new DataTable(getOutputFormat());
        // If either query yields null, the empty table is returned, even when the other side had
        // rows.
        if (multiResSrc == null || multiResDst == null)
          return result;
        
        // Destination rows are appended to the source list so that postProcessor can add up
        // traffic per ToS across both directions.
        multiResSrc.addAll(multiResDst);
        List multiRes = postProcessor(multiResSrc, maxCount);
        for (Object o : multiRes)
        {
          // Each row is [tos, bytes, packets], the order produced by QueryResult.toObject.
          Object[] keys = (Object[]) o;
          
          // Get main fields
          Integer tos = (Integer) keys[0];
          String tosName = NetFlowHelper.getTosDescription(tos);
          
          result.addRecord(tosName, keys[1], keys[2], tos);
        }
        
        return result;
      }
    });
  }
  
  
  
  /**
   * Merges rows by ToS by summing bytes and packets, sorts by bytes in descending order and keeps
   * at most maxCount rows. Example: rows (0, 100, 2), (0, 50, 1) and (8, 120, 3) merge to (0, 150,
   * 3) and (8, 120, 3). After sorting, tos 0 comes first, and a maxCount of 1 keeps only that row.
   */
  @Override
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    // The base processing runs with no limit, so trimming happens only after merging. Trimming
    // earlier could drop a ToS whose total only grows once its row from the other direction is
    // added.
    List list = super.postProcessor(multiRes, null);
    List<QueryResult> queryResults = new ArrayList<QueryResult>();
    for (Object o : list)
    {
      QueryResult point = new QueryResult(o);
      // contains and indexOf rely on QueryResult.equals, which compares only tos, so a repeated
      // ToS is found even when its counts differ; each lookup scans the list.
      if (queryResults.contains(point))
      {
        QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
        old.setPackets(old.getPackets() + point.getPackets());
      }
      else
      {
        queryResults.add(point);
      }
    }
    // Larger byte counts come first; rows with equal counts keep their merged order because
    // Collections.sort is stable.
    Collections.sort(queryResults, new Comparator<QueryResult>()
    {
      
      @Override
      public int compare(QueryResult p1, QueryResult p2)
      {
        Long b1 = p1.getBytes();
        Long b2 = p2.getBytes();
        
        if (b2 > b1)
          return 1;
        else if (b2 < b1)
          return -1;
        else
          return 0;
      }
    });
    // A null maxCount leaves the list untrimmed.
    if ((maxCount != null) && (queryResults.size() > maxCount))
    {
      queryResults = queryResults.subList(0, maxCount);
    }
    
    List<Object> res = new ArrayList<Object>();
    for (QueryResult queryResult : queryResults)
    {
      res.add(queryResult.toObject());
    }
    return res;
  }
  
  /**
   * Mutable accumulator for one ToS row; bytes and packets grow as duplicates are merged, while
   * tos, which identifies the row, stays fixed.
   */
  private class QueryResult
  {
    
    private final Integer tos;
    
    private Long bytes;
    
    private Long packets;
    
    
    
    public QueryResult(Object o)
    {
      Object[] keys = (Object[]) o;
      tos = (Integer) keys[0];
      bytes = (Long) keys[1];
      packets = (Long) keys[2];
    }
    
    
    
    public Object toObject()
    {
      List<Object> list = new ArrayList<Object>();
      list.add(tos);
      list.add(bytes);
      list.add(packets);
      return list.toArray();
    }
    
    
    
    /**
     * Hash and equality use only the enclosing function instance and tos, which matches how
     * postProcessor detects duplicates.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((tos == null) ? 0 : tos.hashCode());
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
      QueryResult other = (QueryResult) obj;
      if (!getOuterType().equals(other.getOuterType()))
        return false;
      if (tos == null)
      {
        if (other.tos != null)
          return false;
      }
      else if (!tos.equals(other.tos))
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
     * @return the packets
     */
    Long getPackets()
    {
      return packets;
    }
    
    
    
    /**
     * @param packets
     *          the packets to set
     */
    void setPackets(Long packets)
    {
      this.packets = packets;
    }
    
    
    
    private FunctionGetSubTopToS getOuterType()
    {
      return FunctionGetSubTopToS.this;
    }
    
  }
}
