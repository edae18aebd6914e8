/*
 * Ranks input interfaces by the bytes seen on them over a time window. execute runs one grouped
 * query keyed on the input interface, ordered by total bytes, and turns each returned row into a
 * record with the interface's full description for the requested sensor. The postProcessor
 * override joins rows that share an interface by adding their bytes, sorts them from most to least
 * traffic and cuts the list to the limit. QueryResult is the mutable per-row holder used for that
 * merge.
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

public class FunctionGetTopInterfaces extends NetFlowFunctionDefinition
{
  
  public static final String NAME = "getTopInterfaces";
  public static final String DESCRIPTION = "getTopInterfaces";

  public static final String FOF_INTERFACE_DESCR = "interfaceDescr";

  public FunctionGetTopInterfaces()
  {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    setImplementation(new FunctionImplementation()
    {
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);

        Integer maxCount = parameters.rec().getInt("maxResults");

        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        String sensor = parameters.rec().getString("sensor");
        String total = "total";
        // The interface key is the flow's input interface, so traffic is counted against the
        // interface it entered on.
        String key = NetFlowHelper.prefixKey("inif");
        String query = makeTopSelectQuery(direction, total, key);
        String where = NetFlowHelper.makeQueryWhere(null, parameters);
        // The alias "total" must be the same in the SELECT and in the ORDER BY clause.
        String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key, total);

        List multiRes = executeMultiQuery(query, startTime, stopTime, maxCount, where, suffix);

        DataTable result = new DataTable(getOutputFormat());

        // A null result yields an empty table with the output format.
        if (multiRes == null)
          return result;
        for (Object o : multiRes)
        {
          // Row layout is [interface id, summed bytes], matching QueryResult's constructor and
          // toObject.
          Object[] keys = (Object[]) o;
          Integer interf = (Integer) keys[0];

          // The description needs the sensor, because an interface number alone does not identify
          // it across sensors.
          String interfaceDescr = NetFlowHelper.getFullInterfaceDescription(sensor, interf);

          // The parameters record is overwritten for each row so addValuesToRecord copies this
          // interface into the record.
          parameters.rec().setValue("interface", interf);

          NetFlowFunctionDefinition.addValuesToRecord(result.addRecord(interfaceDescr, keys[1]), parameters);
        }

        return result;
      }

    });
  }

  public static TableFormat makeInputDataFormat()
  {
    return getFunctionInputDataFormat();
  }

  public static TableFormat makeOutputDataFormat()
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create(FOF_INTERFACE_DESCR, 'S', Lres.get().getString("interface")).setEditor("reference").setReadonly(true));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));

    // fillFormat adds fields after the interface and bytes columns, and the interface column then
    // gets reference options to the endpoint dashboard path.
    fillFormat(format);

    String context = makeDashboardsContextPath("endpoint");
    Binding b = new Binding(FOF_INTERFACE_DESCR + "#options", getReferenceExpression(context));
    format.addBinding(b);

    return format;
  }

  /**
   * Merges duplicate interface rows and reapplies ordering and the limit. For example, rows (5,
   * 100) and (5, 40) become one row (5, 140) before sorting.
   */
  @Override
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    // The base step gets no limit, so truncation happens only after merging, where it cannot drop
    // part of an interface's traffic.
    List list = super.postProcessor(multiRes, null);
    // A single row is returned as it is, since there is nothing to merge or sort.
    if (list.size() == 1)
      return list;
    List<QueryResult> queryResults = new ArrayList<>();

    for (Object o : list)
    {
      QueryResult point = new QueryResult(o);
      // contains and indexOf rely on equals below, which compares only the interface id.
      if (queryResults.contains(point))
      {
        QueryResult old = queryResults.get(queryResults.indexOf(point));
        old.setBytes(old.getBytes() + point.getBytes());
        continue;
      }
      queryResults.add(point);
    }
    // Sorts in descending order of summed bytes, so the busiest interface comes first.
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

    // Applies maxResults after merging; a null limit keeps every row.
    if (maxCount != null && queryResults.size() > maxCount)
      queryResults = queryResults.subList(0, maxCount);
    // The rows are copied out of the subList view into a new list of Object[] rows.
    List<Object> res = new ArrayList<>();
    for (QueryResult queryResult : queryResults)
      res.add(queryResult.toObject());

    return res;
  }


  /**
   * Holds one interface and its byte count; only bytes changes during merging.
   */
  private class QueryResult
  {
    private final Integer interf;
    private Long bytes;

    public QueryResult(Object o)
    {
      Object[] keys = (Object[]) o;
      this.interf = (Integer) keys[0];
      bytes = (Long) keys[1];

    }

    public Object toObject()
    {
      List<Object> list = new ArrayList<>();
      list.add(interf);
      list.add(bytes);

      return list.toArray();
    }

    /**
     * The hash combines the enclosing instance with the interface id, matching the fields equals
     * compares.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((interf == null) ? 0 : interf.hashCode());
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
      // Instances from different enclosing function objects are never equal, even for the same
      // interface.
      if (!getOuterType().equals(other.getOuterType()))
        return false;
      if (interf == null)
      {
        if (other.interf != null)
          return false;
      }
      else if (!interf.equals(other.interf))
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

    private FunctionGetTopInterfaces getOuterType()
    {
      return FunctionGetTopInterfaces.this;
    }

  }

}
