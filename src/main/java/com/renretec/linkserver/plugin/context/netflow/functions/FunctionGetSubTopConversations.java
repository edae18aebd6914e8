/*
 * Ranks the hosts that exchange traffic with an optional endpoint by combining two grouped
 * queries. One query totals traffic per source address among flows whose destination is the
 * endpoint, and the other totals traffic per destination address among flows whose source is the
 * endpoint. execute concatenates both result lists and hands them to the overridden postProcessor.
 * That method merges rows for the same host by summing bytes and packets, sorts by bytes
 * descending and trims the list to maxResults. Each remaining host is passed through
 * DnsHostResolver and written as a hostName, bytes, packets record.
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
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implementation of the function that gets top of source and dest of
 * conversations between hosts.
 */
public class FunctionGetSubTopConversations extends NetFlowFunctionDefinition {

  public static final String NAME = "getSubTopConversations";

  public static final String DESCRIPTION = "getSubTopConversations";

  public static TableFormat makeInputDataFormat() {
    return NetFlowFunctionDefinition.getFunctionInputDataFormat();
  }

  /**
   * Column order hostName, bytes, packets must match the three-element arrays added in execute;
   * bytes and packets are Long so they can hold summed totals.
   */
  public static TableFormat makeOutputDataFormat() {
    TableFormat outputDataTableFormat = new TableFormat();
    outputDataTableFormat.addField(FieldFormat.create("hostName", 'S', Lres.get().getString("hostName")).
        setReadonly(true));
    outputDataTableFormat.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).
        setEditor("bytes").
        setReadonly(true));
    outputDataTableFormat.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).
        setReadonly(true));
    return outputDataTableFormat;
  }

  public FunctionGetSubTopConversations() {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    setImplementation(new FunctionImplementation() {

      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
        // A null maxResults becomes a null maxCount, which postProcessor treats as no limit.
        Integer maxCount = parameters.rec().getInt("maxResults");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        String endpoint = parameters.rec().getString("endpoint");

        // The same alias goes into both select queries and both ORDER BY suffixes, so each sort
        // refers to the computed total column.
        final String totalName = "total";
        final String keySrc = NetFlowHelper.prefixKey("srcaddr");
        final String keyDst = NetFlowHelper.prefixKey("dstaddr");

        // The first pass groups by source address. When an endpoint is given, only flows whose
        // destination equals it are counted, and the trailing SQL_AND leaves the clause open for
        // the conditions makeQueryWhere adds from the parameters.
        String query = makeSubTopSelectQuery(direction, totalName, keySrc);
        String where = "";
        if (endpoint != null) {
          where = NetFlowHelper.makeQueryWhere("", keyDst + "=", endpoint) + " " + NetFlowHelper.SQL_AND;
        }
        where = NetFlowHelper.makeQueryWhere(where, parameters);
        String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", keySrc, totalName);

        List multiResSrc = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where, suffix);

        // The second pass mirrors the first with the roles swapped: it groups by destination
        // address, restricted to flows whose source is the endpoint.
        query = makeSubTopSelectQuery(direction, totalName, keyDst);
        where = "";
        if (endpoint != null) {
          where = NetFlowHelper.makeQueryWhere("", keySrc + "=", endpoint) + " " + NetFlowHelper.SQL_AND;
        }
        where = NetFlowHelper.makeQueryWhere(where, parameters);
        suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", keyDst, totalName);

        List multiResDst = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where, suffix);

        DataTable result = new DataTable(getOutputFormat());
        // If either pass yields null, an empty table in the output format is returned instead of a
        // one-sided ranking.
        if (multiResSrc == null || multiResDst == null) {
          return result;
        }

        // Appends the destination rows onto the source list, so a host seen on both sides appears
        // twice until postProcessor merges it.
        multiResSrc.addAll(multiResDst);
        List multiRes = postProcessor(multiResSrc, maxCount);
        for (Object o : multiRes) {
          Object[] keys = (Object[]) o;
          String hostName = (String) keys[0];
          // get name or widget
          hostName = DnsHostResolver.get().getHostNameWithWidgets(hostName);
          result.addRecord(new Object[]{hostName, keys[1], keys[2]});
        }
        return result;
      }
    });
  }

  @Override
  protected List postProcessor(List<List> multiRes, Integer maxCount) {
    // Flattens the partial results with no count limit, so truncation happens only after merging
    // and a host whose total is split across the two passes is ranked on its full sum.
    List list = super.postProcessor(multiRes, null);

    // A single row needs no merging or sorting and is returned as is.
    if (list.size() == 1) {
      return list;
    }

    List<QueryResult> queryResults = new ArrayList<QueryResult>();

    for (Object o : list) {
      QueryResult point = new QueryResult(o);

      if (queryResults.contains(point)) {
        QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
        old.setPackets(old.getPackets() + point.getPackets());
      } else {
        queryResults.add(point);
      }
    }

    // Orders by bytes descending; Collections.sort is stable, so hosts with equal bytes keep their
    // merge order.
    Collections.sort(queryResults, new Comparator<QueryResult>() {

      @Override
      public int compare(QueryResult p1, QueryResult p2) {
        Long b1 = p1.getBytes();
        Long b2 = p2.getBytes();
        if (b2 > b1) {
          return 1;
        } else if (b2 < b1) {
          return -1;
        }
        return 0;
      }
    });

    // Keeps the first maxCount entries, e.g. 7 merged hosts with maxCount 5 leave the top 5.
    if (maxCount != null && queryResults.size() > maxCount) {
      queryResults = queryResults.subList(0, maxCount);
    }

    List<Object> res = new ArrayList<Object>();
    for (QueryResult queryResult : queryResults) {
      res.add(queryResult.toObject());
    }

    return res;
  }

  private class QueryResult {

    private final String host;

    private Long bytes;

    private Long packets;

    public QueryResult(Object o) {
      Object[] keys = (Object[]) o;
      // String.valueOf turns a null address into the string "null"; bytes and packets must be Long
      // objects for the casts to succeed.
      host = String.valueOf(keys[0]);
      bytes = (Long) keys[1];
      packets = (Long) keys[2];
    }

    /**
     * Rebuilds the row as an Object[] {host, bytes, packets}, the shape that execute casts each
     * element to.
     */
    public Object toObject() {
      List<Object> list = new ArrayList<Object>();
      list.add(host);
      list.add(bytes);
      list.add(packets);

      return list.toArray();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((host == null) ? 0 : host.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      QueryResult other = (QueryResult) obj;
      if (!getOuterType().equals(other.getOuterType())) {
        return false;
      }
      if (host == null) {
        if (other.host != null) {
          return false;
        }
      } else if (!host.equals(other.host)) {
        return false;
      }
      return true;
    }

    Long getBytes() {
      return bytes;
    }

    void setBytes(Long bytes) {
      this.bytes = bytes;
    }

    Long getPackets() {
      return packets;
    }

    void setPackets(Long packets) {
      this.packets = packets;
    }

    private FunctionGetSubTopConversations getOuterType() {
      return FunctionGetSubTopConversations.this;
    }

  }
}
