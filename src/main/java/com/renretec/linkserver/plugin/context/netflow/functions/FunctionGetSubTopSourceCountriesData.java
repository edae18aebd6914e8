/*
 * Implements the getSubTopSourceCountriesData function, which turns the top source country ranking
 * into one traffic time series per country. It calls getSubTopSourceCountries with the same caller
 * and parameters, then takes each country id from that result. For each id it queries rows for
 * that country grouped by creation time and passes them through aggregateChartData. Every point
 * becomes a record of country, date and the third aggregated column. Series follow the order of
 * the ranking, each in ascending time.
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

public class FunctionGetSubTopSourceCountriesData extends NetFlowFunctionDefinition
{
    public static final String NAME = "getSubTopSourceCountriesData";
    public static final String DESCRIPTION = "getSubTopSourceCountriesData";
    public static final String FIF_AGGREGATION_PERIOD = "aggregationPeriod";

    public static final String FOF_SRC_COUNTRY = "srcCountry";

    public static TableFormat makeInputDataFormat()
    {
        // Cloned, so that adding aggregationPeriod does not change the format returned by
        // getFunctionInputDataFormat.
        final TableFormat result = getFunctionInputDataFormat().clone();

        // aggregationPeriod may be null; it is read as a Long and given to aggregateChartData
        // unchanged.
        result.addField(FieldFormat.create(FIF_AGGREGATION_PERIOD, 'L', Lres.get().getString("aggregationPeriod")).
                        setReadonly(true).setNullable(true));
        return result;
    }

    public static TableFormat makeOutputDataFormat()
    {
        TableFormat result = new TableFormat();

        // Countries carry the same field name and label map as in getSubTopSourceCountries, so ids
        // read from there show the same way here.
        result.addField(FieldFormat.create(FOF_SRC_COUNTRY, 'I', Lres.get().getString("country")).
                setSelectionValues(NetFlowHelper.getCountriesMap()).
                setExtendableSelectionValues(true).setReadonly(true));
        result.addField(FieldFormat.create("date", 'D', Lres.get().getString("date")).setReadonly(true));
        result.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));

        return result;
    }

    public FunctionGetSubTopSourceCountriesData()
    {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

        setImplementation(new FunctionImplementation()
        {
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller,
                                     RequestController request, DataTable parameters) throws ContextException
            {
                NetFlowContextPlugin.LOGGER.debug("Start Function getSubTopSourceCountriesData");

                Boolean asSpeed = parameters.rec().getBoolean("asSpeed");
                Date startTime = parameters.rec().getDate("startTime");
                Date stopTime = parameters.rec().getDate("endTime");
                Integer direction = parameters.rec().getInt("direction");
                String endpoint = parameters.rec().getString("endpoint");
                Long aggPeriod = parameters.rec().getLong(FIF_AGGREGATION_PERIOD);
                parameters.rec().getString("sensor");
                parameters.rec().getInt("interface");

                // The same parameters reach getSubTopSourceCountries, so the ranking uses the same
                // window, direction, endpoint and limit as this function.
                DataTable topCountries = con.callFunction(FunctionGetSubTopSourceCountries.NAME, caller, parameters);

                DataTable result = new DataTable(getOutputFormat());

                for (DataRecord appRec : topCountries.getRecords())
                {
                    // Read through the constant of getSubTopSourceCountries, so this lookup stays
                    // tied to that function's output field name.
                    Integer srcCountryId = appRec.getInt(FunctionGetSubTopSourceCountries.FOF_SRC_COUNTRY);

                    // Lower-case srccountry is the query column; srcCountry is the table field
                    // name.
                    final String key = NetFlowHelper.prefixKey("srccountry");
                    final String query = makeSubTopDataSelectQuery(direction, key);
                    // The country condition is added to the endpoint condition and ended with
                    // SQL_AND, and the parameter conditions then follow it.
                    String where = makeWhereForEndpoint(endpoint);

                    where = NetFlowHelper.makeQueryWhere(where,
                            NetFlowHelper.prefixKey("srccountry") + "=", srcCountryId) + " " + NetFlowHelper.SQL_AND;

                    where = NetFlowHelper.makeQueryWhere(where, parameters);

                    // Returns this country's points in ascending time.
                    final String suffix = "GROUP BY creationtime ORDER BY creationtime ASC";

                    // No row limit goes to the query; the configured maximum point count for
                    // sub-widgets is passed to aggregateChartData.
                    List multiRes = executeMultiQuery(query, startTime, stopTime, null, where, suffix);
                    multiRes = aggregateChartData(multiRes, aggPeriod, asSpeed,NetFlowConfigurations.getSpeedSubWidgetMaxPoint());

                    // A null result ends the whole function with the records collected so far, so
                    // the remaining countries get no series.
                    if (multiRes == null)
                        return result;

                    for (Object it : multiRes) {
                        Object[] keys = (Object[]) it;
                        // Index 1 must hold a java.sql.Timestamp; it becomes a plain Date with the
                        // same milliseconds.
                        final Timestamp ts = (Timestamp)keys[1];
                        Date d = new Date(ts.getTime());
                        result.addRecord(new Object[]{keys[0], d, keys[2]});
                    }
                }
                return result;
            }
        });
    }
}
