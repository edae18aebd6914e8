/*
 * Ranks autonomous systems by traffic over a time range, optionally limited to one endpoint. One
 * grouped query totals traffic per source AS and a second per destination AS, using the same WHERE
 * clause. The two row lists are concatenated, and the overridden postProcessor merges rows with
 * the same AS number by summing bytes and packets, sorts them by bytes descending and cuts the
 * list to maxResults. Rows travel as Object[] {as, bytes, packets} from the queries through
 * QueryResult and back to the output table.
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

public class FunctionGetSubTopAS extends NetFlowFunctionDefinition
{
  public static final String NAME = "getSubTopAS";

  public static final String DESCRIPTION = "getSubTopAS";

  public FunctionGetSubTopAS() {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    setImplementation(new FunctionImplementation()
    {
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        //@formatter:off
        NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
        Integer maxCount = parameters.rec().getInt("maxResults");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        String endpoint = parameters.rec().getString("endpoint");
        String total = "total";
        String key = NetFlowHelper.prefixKey("srcas");
        String query = makeSubTopSelectQuery(direction, total, key);
        // Built once and shared by both queries, so the source-AS and destination-AS totals use
        // identical filters.
        String where = makeWhereForEndpoint(endpoint);
        where = NetFlowHelper.makeQueryWhere(where,parameters);
        // Positional arguments swap the order, e.g. "GROUP BY " + source-AS key + " ORDER BY total
        // DESC".
        String suffix = String.format("GROUP BY %2$s ORDER BY %1$s DESC",total, key);
        List multiResSrc = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where, suffix);

        key = NetFlowHelper.prefixKey("dstas");
        query = makeSubTopSelectQuery(direction, total, key);
        suffix = String.format("GROUP BY %2$s ORDER BY %1$s DESC",total, key);
        List multiResDst = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where, suffix);

        DataTable result = new DataTable(getOutputFormat());
        // When either side returns null, the whole result is empty, even if the other side had
        // rows.
        if (multiResSrc == null || multiResDst == null) {
          return result;
        }
        // Concatenation modifies the source-side list in place; duplicate AS numbers across the
        // two lists are resolved in postProcessor.
        multiResSrc.addAll(multiResDst);
        List multiRes = postProcessor(multiResSrc, maxCount);
        for (Object o : multiRes) {
          Object[] keys = (Object[]) o;
          // The first element must be an Integer AS number; any other type causes a
          // ClassCastException here.
          Integer as = (Integer) keys[0];
          result.addRecord(new Object[] { as, keys[1], keys[2] });
        }
        return result;
        //@formatter:on
      }
    });
  }

  public static TableFormat makeInputDataFormat() {
    return getFunctionInputDataFormat();
  }

  public static TableFormat makeOutputDataFormat() {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create("as", 'I', Lres.get().getString("autonomousSystem"))
        .setReadonly(true).setSelectionValues(NetFlowHelper.getASMap())

        .setExtendableSelectionValues(true));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
    return format;
  }

  /**
   * Merges rows that share an AS number, then ranks and limits them; execute calls this with the
   * source and destination rows already concatenated.
   */
  @Override
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    // Passes null rather than maxCount so the limit is applied here only after merging, which
    // keeps an AS whose combined total ranks high from being cut early.
    List list = super.postProcessor(multiRes, null);
    // A single row needs no merging or sorting and is returned as it is.
    if (list.size() == 1) {
      return list;
    }
    List<FunctionGetSubTopAS.QueryResult> queryResults = new ArrayList<FunctionGetSubTopAS.QueryResult>();
    for (Object o : list) {
      FunctionGetSubTopAS.QueryResult point = new FunctionGetSubTopAS.QueryResult(o);
      // contains and indexOf compare by AS number only and scan the list, so merging is quadratic
      // in the row count. For example, {7, 100, 2} and {7, 40, 1} become {7, 140, 3}.
      if (queryResults.contains(point)) {
        FunctionGetSubTopAS.QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
        old.setPackets(old.getPackets() + point.getPackets());
      } else {
        queryResults.add(point);
      }
    }

    // Sorts by bytes, highest first; Collections.sort is stable, so equal byte counts keep their
    // merged order.
    Collections.sort(queryResults, new Comparator<FunctionGetSubTopAS.QueryResult>() {

      @Override
      public int compare(QueryResult p1, QueryResult p2)
      {
        Long b1 = p1.getBytes();
        Long b2 = p2.getBytes();
        if (b2 > b1) {
          return 1;
        }
        if (b2 < b1) {
          return -1;
        }
        return 0;
      }
    });

    if (maxCount != null && queryResults.size() > maxCount) {
      // Returns a view of the first maxCount entries; for example, maxCount 10 over 25 merged rows
      // keeps the top 10.
      queryResults = queryResults.subList(0, maxCount);
    }

    List<Object> res = new ArrayList<Object>();

    for (FunctionGetSubTopAS.QueryResult queryResult : queryResults) {
      res.add(queryResult.toObject());
    }
    return res;
  }

  /**
   * Mutable wrapper around one Object[] {as, bytes, packets} row; its identity for equals and
   * hashCode is the AS number alone, and bytes and packets are excluded so that rows accumulate.
   */
  private class QueryResult
  {
    private final Integer as;

    private Long bytes;

    private Long packets;

    public QueryResult(Object o) {
      Object[] keys = (Object[]) o;
      this.as = (Integer) keys[0];
      this.bytes = (Long) keys[1];
      this.packets = (Long) keys[2];
    }

    /**
     * Rebuilds an Object[] in the same {as, bytes, packets} layout the constructor read, which
     * execute casts back when filling the table.
     */
    public Object toObject() {
      List<Object> list = new ArrayList<>();
      list.add(this.as);
      list.add(this.bytes);
      list.add(this.packets);
      return list.toArray();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Includes the outer instance, matching equals. Every QueryResult is created inside one
      // postProcessor call on the same outer object, so only the AS number separates entries in
      // practice.
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((this.as == null) ? 0 : this.as.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      QueryResult other = (QueryResult) obj;
      if (!getOuterType().equals(other.getOuterType()))
        return false;
      if (this.as == null) {
        if (other.as != null)
          return false;
      } else if (!this.as.equals(other.as))
        return false;
      return true;
    }

    Long getBytes() {
      return this.bytes;
    }

    void setBytes(Long bytes) {
      this.bytes = bytes;
    }

    Long getPackets() {
      return this.packets;
    }

    void setPackets(Long packets) {
      this.packets = packets;
    }

    private FunctionGetSubTopAS getOuterType() {
      return FunctionGetSubTopAS.this;
    }

  }
}
