/*
 * Builds the getTopProtocols function, which returns the highest-traffic keys from two grouped
 * queries over the same time range. One query groups by the protocol column. The other groups by
 * the dstport column and is limited to rows where the two columns differ. The two raw result lists
 * are joined, then postProcessor merges rows with the same first value, sorts them by bytes
 * descending and cuts them to maxResults. Each remaining row becomes an output record labelled
 * from the transport protocol map, with its numeric key also written into the parameter record
 * before addValuesToRecord runs. QueryResult holds the merge key and running totals inside
 * postProcessor.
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
import java.util.Map;

public class FunctionGetTopProtocols extends NetFlowFunctionDefinition
{
  public static final String NAME = "getTopProtocols";
  
  public static final String DESCRIPTION = "getTopProtocols";
  
  // --------------------
  // Constants FOR OUTPUT
  // --------------------
  public static final String FOF_PROTOCOL_NAME = "protocolName";
  
  public static TableFormat makeInputDataFormat()
  {
    return getFunctionInputDataFormat();
  }
  
  /**
   * The protocol, bytes and packets fields are added before fillFormat is called, in the same
   * order as the three values execute passes to addRecord. The options binding on the protocol
   * name field uses a reference expression built from the dashboards endpoint path.
   */
  public static TableFormat makeOutputDataFormat()
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create(FOF_PROTOCOL_NAME, 'S', Lres.get().getString("protocol")).setReadonly(true).setEditor("reference"));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
    fillFormat(format);
    String context = makeDashboardsContextPath("endpoint");
    Binding b = new Binding(FOF_PROTOCOL_NAME + "#options", getReferenceExpression(context));
    format.addBinding(b);
    return format;
  }
  
  /**
   * Both formats are built once here, at construction, and handed to the base definition; the
   * implementation set below reads the output format back through getOutputFormat.
   */
  public FunctionGetTopProtocols()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    
    setImplementation(new FunctionImplementation()
    {
      @Override
      @SuppressWarnings({"unchecked", "rawtypes"})
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function getTopProtocols");
        
        Integer maxCount = parameters.rec().getInt("maxResults");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        
        // "total" is passed to makeTopSelectQuery and is also named in the ORDER BY suffix, so the
        // two uses must stay the same string.
        String total = "total";
        String key_src = NetFlowHelper.prefixKey("protocol");
        String querySelect = makeTopSelectQuery(direction, total, key_src);
        String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key_src, total);
        
        // The first query is restricted only by the filters taken from the parameters; the second
        // query also adds the column inequality built below.
        String where = NetFlowHelper.makeQueryWhere(null, parameters);
        
        // Both queries use the WithoutPostProcessor variant so their raw lists can be joined and
        // then merged once by this class's postProcessor; maxCount is still passed to each query.
        List multiResSrc = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
        
        // The second query groups by dstport and excludes rows whose protocol equals dstport. The
        // inequality and SQL_AND are built first, and makeQueryWhere then receives that text as
        // the starting point for the parameter filters.
        String key_dst = NetFlowHelper.prefixKey("dstport");
        querySelect = makeTopSelectQuery(direction, total, key_dst);
        suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key_dst, total);
        
        where = NetFlowHelper.makeQueryWhere(null, key_src + " <> " + key_dst) + " " + NetFlowHelper.SQL_AND;
        where = NetFlowHelper.makeQueryWhere(where, parameters);
        
        List multiResDst = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
        
        DataTable result = new DataTable(getOutputFormat());
        // A null first result gives the empty table; otherwise the second list's rows are appended
        // to the first list in place.
        if (multiResSrc == null)
        {
          return result;
        }
        multiResSrc.addAll(multiResDst);
        
        // Example: a row [6, 100, 2] from the first query and a row [6, 50, 1] from the second
        // merge into [6, 150, 3] before sorting and the maxCount cut.
        List multiRes = postProcessor(multiResSrc, maxCount);
        
        Map<Object, String> protocols = NetFlowHelper.getTransportProtocolsMap();
        
        for (Object o : multiRes)
        {
          Object[] keys = (Object[]) o;
          Integer protocol = (Integer) keys[0];
          // A number absent from the transport protocol map is shown as its decimal text, so 250
          // becomes "250".
          String strProtocol = protocol.toString();
          if (protocols.containsKey(protocol))
          {
            strProtocol = protocols.get(protocol);
          }
          
          // The current key is written into the shared parameter record so that addValuesToRecord,
          // which receives parameters, sees this row's value; after the loop the record keeps the
          // last row's key.
          parameters.rec().setValue("protocol", protocol);
          addValuesToRecord(result.addRecord(new Object[]
          {
              strProtocol, keys[1], keys[2]
          }), parameters);
        }
        
        return result;
      }
    });
  }
  
  // Merges rows with the same protocol, sorts them by traffic descending and trims to maxCount
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    // null is passed to the base call instead of maxCount, and the count is applied here only
    // after merging. This way a key split across the two queries is summed before any row is
    // dropped.
    List list = super.postProcessor(multiRes, null);
    if (list.size() == 1)
    {
      return list;
    }
    List<QueryResult> queryResults = new ArrayList<QueryResult>();
    
    for (Object o : list)
    {
      // contains and indexOf scan the list with QueryResult.equals, which compares only the key.
      // Each key therefore keeps one entry, and the bytes and packets of any later row with that
      // key are added to it. Each lookup is a linear scan.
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
        // Sorting is by bytes, descending: for b1 = 100 and b2 = 150, compare returns 1 and p2
        // goes first. Equal byte counts keep their earlier order because Collections.sort is
        // stable. Both byte values must be non-null for the unboxed comparisons.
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
    
    // subList gives a view of the sorted list, which is copied into res below; a maxCount of 0
    // gives an empty result.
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
   * Holds one merged row: the Integer key from position 0 and the running byte and packet totals
   * from positions 1 and 2. toObject rebuilds the same three-value array layout that execute
   * reads.
   */
  private class QueryResult
  {
    private final Integer port;
    private Long bytes;
    private Long packets;
    
    public QueryResult(Object o)
    {
      Object[] keys = (Object[]) o;
      port = (Integer) keys[0];
      bytes = (Long) keys[1];
      packets = (Long) keys[2];
    }
    
    public Object toObject()
    {
      List<Object> list = new ArrayList<Object>();
      list.add(port);
      list.add(bytes);
      list.add(packets);
      return list.toArray();
    }
    
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // hashCode and equals both use the enclosing instance and the key, so they stay consistent.
      // Results from different function objects never match, and a null key hashes to 0 and equals
      // only another null key.
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((port == null) ? 0 : port.hashCode());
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
      if (port == null)
      {
        if (other.port != null)
        {
          return false;
        }
      }
      else if (!port.equals(other.port))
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
    
    private FunctionGetTopProtocols getOuterType()
    {
      return FunctionGetTopProtocols.this;
    }
  }
}
