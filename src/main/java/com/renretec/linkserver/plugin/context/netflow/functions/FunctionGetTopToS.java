/*
 * Builds the getTopTos function, which returns the highest-traffic ToS values from two grouped
 * queries over the same time range. One query groups by the srctos column. The other groups by
 * dsttos and is limited to rows where the two columns differ. The raw lists are joined, and
 * postProcessor merges rows by ToS value, sorts them by bytes descending and applies maxResults.
 * Each remaining row becomes a record labelled by the helper's ToS description, and its ToS value
 * is written into the parameter record before addValuesToRecord runs.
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

public class FunctionGetTopToS extends NetFlowFunctionDefinition
{
  public static final String NAME = "getTopTos";
  
  public static final String DESCRIPTION = "getTopTos";
  
  // --------------------
  // Constants FOR OUTPUT
  // --------------------
  public static final String FOF_TOS_NAME = "tosName";
  
  public static TableFormat makeInputDataFormat()
  {
    return getFunctionInputDataFormat();
  }
  
  /**
   * The field order here (name, bytes, packets) matches the three values execute passes to
   * addRecord, and these fields are added before fillFormat is called. The options binding on the
   * name field uses a reference expression built from the dashboards endpoint path.
   */
  public static TableFormat makeOutputDataFormat()
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create(FOF_TOS_NAME, 'S', Lres.get().getString("typeOfService")).setReadonly(true).setEditor("reference"));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
    fillFormat(format);
    String context = makeDashboardsContextPath("endpoint");
    Binding b = new Binding(FOF_TOS_NAME + "#options", getReferenceExpression(context));
    format.addBinding(b);
    return format;
  }
  
  public FunctionGetTopToS()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    
    setImplementation(new FunctionImplementation()
    {
      @Override
      @SuppressWarnings({"unchecked", "rawtypes"})
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function getTopTos");
        
        Integer maxCount = parameters.rec().getInt("maxResults");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        
        // "total" is passed to makeTopSelectQuery and is also named in ORDER BY, so the two uses
        // must stay the same string.
        String total = "total";
        String key_src = NetFlowHelper.prefixKey("srctos");
        String querySelect = makeTopSelectQuery(direction, total, key_src);
        String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key_src, total);
        
        String where = NetFlowHelper.makeQueryWhere(null, parameters);
        
        // The WithoutPostProcessor variant returns each query's raw rows, so the two lists can be
        // joined and merged once by this class's postProcessor.
        List multiResSrc = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
        
        // The dsttos query excludes rows whose srctos equals dsttos. The inequality and SQL_AND
        // are built first, then passed as the starting text to makeQueryWhere together with the
        // parameter filters.
        String key_dst = NetFlowHelper.prefixKey("dsttos");
        querySelect = makeTopSelectQuery(direction, total, key_dst);
        suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key_dst, total);
        
        where = NetFlowHelper.makeQueryWhere(null, key_src + " <> " + key_dst) + " " + NetFlowHelper.SQL_AND;
        where = NetFlowHelper.makeQueryWhere(where, parameters);
        
        List multiResDst = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
        
        DataTable result = new DataTable(getOutputFormat());
        // If either query returns null, the result is an empty table; otherwise the dsttos rows
        // are appended to the srctos list in place.
        if (multiResSrc == null || multiResDst == null)
        {
          return result;
        }
        multiResSrc.addAll(multiResDst);
        
        // Example: a row [8, 300, 5] from the srctos query and a row [8, 200, 4] from the dsttos
        // query become [8, 500, 9] before sorting and the cut.
        List multiRes = postProcessor(multiResSrc, maxCount);
        
        NetFlowHelper.getApplicationTypesFromCommonTablesMap();
        
        for (Object o : multiRes)
        {
          Object[] keys = (Object[]) o;
          Integer tos = (Integer) keys[0];
          // The label comes entirely from NetFlowHelper.getTosDescription; the raw Integer is kept
          // separately for the parameter record.
          String strTos = NetFlowHelper.getTosDescription(tos);
          
          // The shared parameter record is overwritten for each row so addValuesToRecord sees the
          // current ToS; after the loop it keeps the last value.
          parameters.rec().setValue("tos", tos);
          addValuesToRecord(result.addRecord(new Object[]
          {
              strTos, keys[1], keys[2]
          }), parameters);
        }
        
        return result;
      }
    });
  }
  
  // Merges rows with the same ToS, sorts them by traffic descending and trims to maxCount
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    // null replaces maxCount in the base call, and this method applies maxCount only after
    // merging, so a ToS present in both queries is summed before any rows are cut.
    List list = super.postProcessor(multiRes, null);
    // A single row is returned as is, without applying maxCount.
    if (list.size() == 1)
    {
      return list;
    }
    List<QueryResult> queryResults = new ArrayList<QueryResult>();
    
    for (Object o : list)
    {
      // equals compares only the ToS key, so contains and indexOf find the existing entry, and the
      // new row's bytes and packets are added to it. Each lookup scans the whole list.
      QueryResult point = new QueryResult(o);
      if (queryResults.contains(point))
      {
        QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
        old.setPackets(old.getPackets() + point.getPackets());
        continue;
      }
      queryResults.add(point);
    }
    
    Collections.sort(queryResults, new Comparator<QueryResult>()
    {
      @Override
      public int compare(QueryResult p1, QueryResult p2)
      {
        // Sorting is by bytes, descending: with b1 = 200 and b2 = 500, compare returns 1 and p2
        // goes first. Equal byte counts keep their order because Collections.sort is stable. Both
        // values must be non-null to unbox.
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
    
    // subList is a view that is copied into res next; a maxCount of 0 gives an empty list.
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
   * Merge holder for one ToS value with running byte and packet totals. It is read from, and
   * written back to, the same three-value array layout.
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
    
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // hashCode and equals both include the enclosing instance and the key, so they stay
      // consistent. A null key hashes to 0 and equals only another null key.
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((tos == null) ? 0 : tos.hashCode());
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
      if (tos == null)
      {
        if (other.tos != null)
        {
          return false;
        }
      }
      else if (!tos.equals(other.tos))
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
    
    Long getPackets()
    {
      return packets;
    }
    
    void setPackets(Long packets)
    {
      this.packets = packets;
    }
    
    private FunctionGetTopToS getOuterType()
    {
      return FunctionGetTopToS.this;
    }
  }
}
