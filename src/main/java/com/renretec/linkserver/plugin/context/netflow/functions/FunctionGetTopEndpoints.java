/*
 * Ranks network endpoints by traffic over a time window, counting each address both as a sender
 * and as a receiver. execute runs one grouped query keyed on source address and a second keyed on
 * destination address, then joins the two row lists. postProcessor merges rows for the same
 * endpoint, sorts them by bytes in descending order and trims the list to maxResults. Each
 * remaining row becomes an output record with a DNS-resolved host name. The endpoint and parser
 * are written into the parameters record first, so addValuesToRecord can copy them with the other
 * filter values.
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
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FunctionGetTopEndpoints extends NetFlowFunctionDefinition
{
  public static final String NAME = "getTopEndpoints";
  public static final String DESCRIPTION = "getTopEndpoints";
  
  private static final String FOF_COUNTRY_ID = "countryId";
  
  public FunctionGetTopEndpoints()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    setImplementation(new FunctionImplementation()
    {
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
        
        // The same limit goes to both queries and again to postProcessor, because merging can
        // change which endpoints end up on top.
        Integer maxCount = parameters.rec().getInt("maxResults");
        
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        // One alias names the summed byte column in the SELECT and orders it in the suffix, so
        // both strings must use the same value.
        String total = "total";
        String key_src = NetFlowHelper.prefixKey("srcaddr");
        String keyCountryId = NetFlowHelper.prefixKey("srccountry");
        String keyParser = NetFlowHelper.prefixKey("parser");
        String query = makeTopSelectQuery(direction, total, key_src, keyCountryId);
        String where = NetFlowHelper.makeQueryWhere(null, parameters);
        // Grouping by parser as well as address means one endpoint can come back as several rows,
        // one per parser; postProcessor later folds them together.
        String suffix = String.format("GROUP BY %1$s,%3$s ORDER BY %2$s DESC", key_src, total, keyParser);
        
        List multiResSrc = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where, suffix);
        
        // The second pass repeats the query shape keyed on destination address and destination
        // country.
        String key_dst = NetFlowHelper.prefixKey("dstaddr");
        keyCountryId = NetFlowHelper.prefixKey("dstcountry");
        
        query = makeTopSelectQuery(direction, total, key_dst, keyCountryId);
        suffix = String.format("GROUP BY %1$s,%3$s ORDER BY %2$s DESC", key_dst, total, keyParser);
        
        where = NetFlowHelper.makeQueryWhere(null, key_src + " <> " + key_dst) + " " + NetFlowHelper.SQL_AND;
        where = NetFlowHelper.makeQueryWhere(where, parameters);
        // The destination query also excludes flows whose source equals their destination, because
        // the source query already counted those bytes.
        List multiResDst = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where, suffix);
        
        DataTable result = new DataTable(getOutputFormat());
        // If either query yields null, the table is returned empty rather than showing only one
        // direction.
        if (multiResSrc == null || multiResDst == null)
          return result;
        
        // addAll changes multiResSrc in place, so it now holds the source rows followed by the
        // destination rows.
        multiResSrc.addAll(multiResDst);
        List multiRes = postProcessor(multiResSrc, maxCount);
        
        for (Object o : multiRes)
        {
          // Column order follows the SELECT: address, country, bytes, packets, parser.
          Object[] keys = (Object[]) o;
          String endpoint = (String) keys[0];
          String hostName = DnsHostResolver.get().getHostNameWithWidgets(endpoint);
          Integer parserId = (Integer) keys[4];
          // The shared parameters record is overwritten on each pass, so every output row picks up
          // its own endpoint and parser.
          parameters.rec().setValue("endpoint", endpoint);
          parameters.rec().setValue("parser", parserId);
          NetFlowFunctionDefinition.addValuesToRecord(result.addRecord(hostName, keys[1], keys[2], keys[3]), parameters);
        }
        
        return result;
      }
      
      // Builds the SELECT for one key column; the direction chooses inbound counters, outbound
      // counters or the sum of both.
      private String makeTopSelectQuery(Integer direction, String total, String key, String countryKey)
      {
        String inBytes = NetFlowHelper.prefixKey("inbytes");
        String outBytes = NetFlowHelper.prefixKey("outbytes");
        String inPackets = NetFlowHelper.prefixKey("inpackets");
        String outPackets = NetFlowHelper.prefixKey("outpackets");
        String parser = NetFlowHelper.prefixKey("parser");
        
        // Direction 0 means inbound, 1 means outbound and 2 means both; with 2, an inbound 300
        // plus an outbound 200 sums to 500.
        if (direction == 0)
          return String.format("SELECT %1$s, MIN(%2$s), SUM(%3$s) as %4$s, SUM(%5$s), MIN(%6$s)", key, countryKey, inBytes, total, inPackets, parser);
        else if (direction == 1)
          return String.format("SELECT %1$s, MIN(%2$s), SUM(%3$s) as %4$s, SUM(%5$s), MIN(%6$s)", key, countryKey, outBytes, total, outPackets, parser);
        else if (direction == 2)
          return String.format("SELECT %1$s, MIN(%2$s), SUM(%3$s + %4$s) as %5$s, SUM(%6$s + %7$s), MIN(%8$s)", key, countryKey, inBytes, outBytes, total, inPackets, outPackets, parser);
        else
        {
          // Any other direction value is logged as an error and yields no query text.
          NetFlowContextPlugin.LOGGER.error("Unknown direction type");
          return null;
        }
      }
      
    });
  }
  
  /**
   * Merges source-side and destination-side rows by endpoint, then reapplies ordering and the
   * limit. For example, endpoint A with 500 bytes under parser 3 and 200 bytes under parser 4
   * becomes one row with 700 bytes and a null parser.
   */
  @Override
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    
    // The base step gets null instead of maxCount, so rows are limited only after merging, further
    // down.
    List list = super.postProcessor(multiRes, null);
    // A single row has nothing to merge or reorder.
    if (list.size() == 1)
      return list;
    List<QueryResult> queryResults = new ArrayList<>();
    
    for (Object o : list)
    {
      QueryResult point = new QueryResult(o);
      // Rows match on endpoint alone; the country and parser of the first row seen are kept.
      if (queryResults.contains(point))
      {
        QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
        old.setPackets(old.getPackets() + point.getPackets());
        // Conflicting parsers clear the value, and once it is null it stays null for later
        // duplicates.
        if (old.getParser() != null && !old.getParser().equals(point.getParser()))
          old.setParser(null);
        continue;
      }
      queryResults.add(point);
    }
    // Sorts in descending order of merged bytes.
    Collections.sort(queryResults, new Comparator<QueryResult>()
    {
      @Override
      public int compare(QueryResult p1, QueryResult p2)
      {
        Long b1 = p1.getBytes();
        Long b2 = p2.getBytes();
        if (b2 > b1)
          return 1;
        if (b2 < b1)
          return -1;
        else
          return 0;
      }
    });
    
    // subList is only a view, so the rows are copied into a fresh list below.
    if (maxCount != null && queryResults.size() > maxCount)
      queryResults = queryResults.subList(0, maxCount);
    List<Object> res = new ArrayList<>();
    for (QueryResult queryResult : queryResults)
      res.add(queryResult.toObject());
    
    return res;
  }
  
  /**
   * Mutable holder for one result row, whose bytes, packets and parser can be accumulated while
   * merging.
   */
  private class QueryResult
  {
    private final String endpoint;
    private final Integer countryId;
    private Long bytes;
    private Long packets;
    private Integer parser;
    
    public QueryResult(Object o)
    {
      Object[] keys = (Object[]) o;
      this.endpoint = (String) keys[0];
      this.countryId = (Integer) keys[1];
      bytes = (Long) keys[2];
      packets = (Long) keys[3];
      parser = (Integer) keys[4];
    }
    
    public Object toObject()
    {
      List<Object> list = new ArrayList<>();
      list.add(endpoint);
      list.add(countryId);
      list.add(bytes);
      list.add(packets);
      list.add(parser);
      return list.toArray();
    }
    
    /**
     * Hashing and equality use only the enclosing instance and the endpoint, which matches the key
     * postProcessor merges on.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((endpoint == null) ? 0 : endpoint.hashCode());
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
      if (endpoint == null)
      {
        if (other.endpoint != null)
          return false;
      }
      else if (!endpoint.equals(other.endpoint))
        return false;
      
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
    
    Integer getParser()
    {
      return parser;
    }
    
    void setParser(Integer parser)
    {
      this.parser = parser;
    }
    
    private FunctionGetTopEndpoints getOuterType()
    {
      return FunctionGetTopEndpoints.this;
    }
    
  }
  
  public static TableFormat makeInputDataFormat()
  {
    return getFunctionInputDataFormat();
  }
  
  /**
   * Builds four read-only columns: host name, country, bytes and packets. fillFormat then adds
   * fields, and the host name column gets options that link to the endpoint dashboard.
   */
  public static TableFormat makeOutputDataFormat()
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create("hostName", 'S', Lres.get().getString("hostName")).setEditor("reference").setReadonly(true));
    // Country IDs are shown through the country selection map, and values outside that map are
    // still accepted.
    format.addField(FieldFormat.create(FOF_COUNTRY_ID, 'I', Lres.get().getString("country")).setSelectionValues(NetFlowHelper.getCountriesMap()).setExtendableSelectionValues(true).setReadonly(true));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
    
    fillFormat(format);
    String context = makeDashboardsContextPath("endpoint");
    Binding b = new Binding("hostName" + "#options", getReferenceExpression(context));
    format.addBinding(b);
    
    return format;
  }
}
