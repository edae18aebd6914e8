/*
 * Produces per-country traffic time series for the top destination countries. execute first calls
 * FunctionGetSubTopDestinationCountries with the same parameters to pick the countries. For each
 * country it runs a query restricted to that country, grouped and ordered by creationtime, and
 * passes the rows to aggregateChartData with the aggregation period, the asSpeed flag and the
 * configured maximum number of points. Each resulting point becomes a record of country, date and
 * bytes. The output therefore holds one series per country, concatenated in the order of the
 * ranking.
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
import java.util.Date;
import java.util.List;

/**
 * Implementation of the function that generates sub widget data for top
 * destination country.
 */
public class FunctionGetSubTopDestinationCountriesData extends NetFlowFunctionDefinition {

  public static final String NAME = "getSubTopDestinationCountriesData";

  public static final String DESCRIPTION = "getSubTopDestinationCountriesData";

  /**
   * This extra input is nullable, so aggPeriod may reach aggregateChartData as null.
   */
  public static final String FIF_AGGREGATION_PERIOD = "aggregationPeriod";

  /**
   * Must equal FunctionGetSubTopDestinationCountries.FOF_DST_COUNTRY, because execute reads that
   * function's rows by this name.
   */
  public static final String FOF_DST_COUNTRY = "dstCountry";

  public static TableFormat makeInputDataFormat() {
    // The aggregationPeriod field is added to the object returned by clone(), not to the format
    // returned by getFunctionInputDataFormat().
    TableFormat inputDataFormat = NetFlowFunctionDefinition.getFunctionInputDataFormat().clone();

    inputDataFormat.addField(FieldFormat.create(FIF_AGGREGATION_PERIOD, 'L', Lres.get().getString("aggregationPeriod")).
        setReadonly(true).
        setNullable(true));

    return inputDataFormat;
  }

  public static TableFormat makeOutputDataFormat() {
    TableFormat outputDataTableFormat = new TableFormat();

    outputDataTableFormat.addField(FieldFormat.create(FOF_DST_COUNTRY, 'I', Lres.get().getString("country")).
        setSelectionValues(NetFlowHelper.getCountriesMap()).
        setExtendableSelectionValues(true).
        setReadonly(true));
    outputDataTableFormat.addField(FieldFormat.create("date", 'D', Lres.get().getString("date")).
        setReadonly(true));
    outputDataTableFormat.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).
        setEditor("bytes").
        setReadonly(true));
    return outputDataTableFormat;
  }

  public FunctionGetSubTopDestinationCountriesData() {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
    setImplementation(new FunctionImplementation() {

      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
        Boolean asSpeed = parameters.rec().getBoolean("asSpeed");
        Date startTime = parameters.rec().getDate("startTime");
        Date stopTime = parameters.rec().getDate("endTime");
        Integer direction = parameters.rec().getInt("direction");
        String endpoint = parameters.rec().getString("endpoint");

        Long aggPeriod = parameters.rec().getLong(FIF_AGGREGATION_PERIOD);
        // The parameter table is forwarded unchanged, so maxResults, the time range, direction and
        // endpoint decide which countries get a series.
        DataTable topCountries = con.callFunction(FunctionGetSubTopDestinationCountries.NAME, caller, parameters);

        DataTable result = new DataTable(getOutputFormat());

        for (DataRecord appRec : topCountries.getRecords()) {
          Integer dstCountryId = appRec.getInt(FOF_DST_COUNTRY);

          final String key = NetFlowHelper.prefixKey("dstcountry");

          String query = makeSubTopDataSelectQuery(direction, key);

          // The clause is rebuilt for each country: the endpoint clause, then destination country
          // equal to the current id, then the parameter conditions after SQL_AND.
          String where = makeWhereForEndpoint(endpoint);
          where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("dstcountry") + "=", dstCountryId) + " "
                  + NetFlowHelper.SQL_AND;

          where = NetFlowHelper.makeQueryWhere(where, parameters);

          String suffix = "GROUP BY creationtime ORDER BY creationtime ASC";

          // No row limit is applied here, so the whole time range for the country is fetched in
          // creationtime order.
          List multiRes = executeMultiQuery(query, startTime, stopTime, null, where, suffix);

          multiRes = aggregateChartData(multiRes, aggPeriod, asSpeed, NetFlowConfigurations.getSpeedSubWidgetMaxPoint());

          // A null series ends the loop early and returns the records gathered for earlier
          // countries.
          if (multiRes == null) {
            return result;
          }

          for (Object o : multiRes) {
            Object[] keys = (Object[]) o;
            // Rows are {country id, Timestamp, bytes}; the Timestamp is converted to
            // java.util.Date for the 'D' date column.
            Timestamp ts = (Timestamp) keys[1];
            Date d = new Date(ts.getTime());
            result.addRecord(new Object[]{keys[0], d, keys[2]});
          }
        }

        return result;
      }
    });
  }
}
