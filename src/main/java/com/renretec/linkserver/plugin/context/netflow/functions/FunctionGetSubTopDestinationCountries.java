/*
 * Ranks destination countries by traffic for the requested time range and direction. execute
 * builds one query that groups flows by destination country, starting from the endpoint clause and
 * excluding rows whose source address is "0". It copies each returned row (country id, bytes,
 * packets) into the output table. The overridden postProcessor flattens partial results, merges
 * rows that share a country id by summing bytes and packets, sorts them by bytes descending and
 * keeps at most maxCount. FunctionGetSubTopDestinationCountriesData calls this function by NAME to
 * choose which countries get a time series.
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

/**
 * Implementation of the function that gets top of destination countries.
 */
public class FunctionGetSubTopDestinationCountries extends NetFlowFunctionDefinition {

  /**
   * FunctionGetSubTopDestinationCountriesData invokes this function through callFunction with this
   * name.
   */
  public static final String NAME = "getSubTopDestinationCountries";

  public static final String DESCRIPTION = "getSubTopDestinationCountries";

  /**
   * The data function reads the country column from this output using its own constant with the
   * same value, so the two constants must stay equal.
   */
  public static final String FOF_DST_COUNTRY = "dstCountry";

  public static TableFormat makeInputDataFormat() {
    return NetFlowFunctionDefinition.getFunctionInputDataFormat();
  }

  public static TableFormat makeOutputDataFormat() {
    TableFormat outputDataTableFormat = new TableFormat();

    outputDataTableFormat.addField(FieldFormat.create(FOF_DST_COUNTRY, 'I', Lres.get().getString("country")).
        setSelectionValues(NetFlowHelper.getCountriesMap()).
        setExtendableSelectionValues(true).
        setReadonly(true));
    outputDataTableFormat.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).
        setEditor("bytes").
        setReadonly(true));
    outputDataTableFormat.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).
        setReadonly(true));
    return outputDataTableFormat;
  }

  public FunctionGetSubTopDestinationCountries() {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    setImplementation(new FunctionImplementation() {

      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
        Integer maxCount = parameters.rec().getInt("maxResults");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        parameters.rec().getString("sensor");
        parameters.rec().getInt("interface");
        String endpoint = parameters.rec().getString("endpoint");

        final String totalName = "total";
        final String key = NetFlowHelper.prefixKey("dstcountry");

        String query = makeSubTopSelectQuery(direction, totalName, key);

        // Starts from the endpoint clause, adds a condition that the source address is not "0",
        // and ends with SQL_AND so the conditions makeQueryWhere adds from the parameters are
        // joined with AND.
        String where = makeWhereForEndpoint(endpoint);
        where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("srcaddr") + " <> ", "0") + " " + NetFlowHelper.SQL_AND;

        where = NetFlowHelper.makeQueryWhere(where, parameters);

        // Groups per destination country and sorts by the summed total alias, giving GROUP BY
        // <country key> ORDER BY total DESC.
        String suffix = "GROUP BY " + key + " ORDER BY " + totalName + " DESC";

        List multiRes = executeMultiQuery(query, startTime, stopTime, maxCount, where, suffix);

        DataTable result = new DataTable(getOutputFormat());

        // A null result from executeMultiQuery yields an empty table in the output format.
        if (multiRes == null) {
          return result;
        }

        for (Object o : multiRes) {
          Object[] keys = (Object[]) o;
          // Index 0 is the country id, 1 is bytes and 2 is packets, matching the three output
          // columns.
          result.addRecord(new Object[]{keys[0], keys[1], keys[2]});
        }

        return result;
      }
    });
  }

  @Override
  protected List postProcessor(List<List> multiRes, Integer maxCount) {
    // Passes no limit to the base step, so truncation to maxCount happens only after rows for the
    // same country are merged.
    List list = super.postProcessor(multiRes, null);

    if (list.size() == 1) {
      return list;
    }

    List<QueryResult> queryResults = new ArrayList<QueryResult>();

    for (Object o : list) {
      QueryResult point = new QueryResult(o);

      // Equality is by country id alone. For example, id 7 with 100 bytes and 2 packets, then
      // again with 250 bytes and 3 packets, merges into one entry of 350 and 5.
      if (queryResults.contains(point)) {
        QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
        old.setPackets(old.getPackets() + point.getPackets());
      } else {
        queryResults.add(point);
      }
    }

    // Sorts descending by bytes; the stable sort keeps merge order among equal totals.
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

    // With maxCount null the whole merged list is kept.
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

    private final Integer countryId;

    private Long bytes;

    private Long packets;

    /**
     * keys[0] must be an Integer or null, and keys[1] and keys[2] must be Long. Because equals
     * treats two null ids as equal, all null-id rows merge into one entry.
     */
    public QueryResult(Object o) {
      Object[] keys = (Object[]) o;
      countryId = (Integer) keys[0];
      bytes = (Long) keys[1];
      packets = (Long) keys[2];
    }

    /**
     * Returns Object[] {countryId, bytes, packets}, the row shape that execute casts to.
     */
    public Object toObject() {
      List<Object> list = new ArrayList<Object>();
      list.add(countryId);
      list.add(bytes);
      list.add(packets);

      return list.toArray();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((countryId == null) ? 0 : countryId.hashCode());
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
      if (countryId == null) {
        if (other.countryId != null) {
          return false;
        }
      } else if (!countryId.equals(other.countryId)) {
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

    private FunctionGetSubTopDestinationCountries getOuterType() {
      return FunctionGetSubTopDestinationCountries.this;
    }

  }
}
