/*
 * Implements the getSubTopProtocolsData function, which turns the top protocol ranking into one
 * traffic time series per protocol. Its implementation first calls getSubTopProtocols on the same
 * context, with the same caller and parameters. For each protocol returned, it runs a query
 * limited to that protocol and grouped by creation time. The rows then pass through
 * aggregateChartData, and one record is appended for each resulting point. Series appear in the
 * order of the ranking, and each series is in ascending time.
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

public class FunctionGetSubTopProtocolsData extends NetFlowFunctionDefinition
{
    public static final String NAME = "getSubTopProtocolsData";
    public static final String DESCRIPTION = "getSubTopProtocolsData";

    public static final String FIF_AGGREGATION_PERIOD = "aggregationPeriod";
    public static final String FOF_PROTOCOL = "protocol";

    public static TableFormat makeInputDataFormat()
    {
        // Cloned first, so that adding aggregationPeriod leaves the format returned by
        // getFunctionInputDataFormat unchanged.
        TableFormat result = getFunctionInputDataFormat().clone();

        // The field is nullable and read as a Long, and it is passed straight to
        // aggregateChartData.
        result.addField(FieldFormat.create(FIF_AGGREGATION_PERIOD, 'L', Lres.get().getString("aggregationPeriod")).
                        setReadonly(true).setNullable(true));

        return result;
    }

    /**
     * Each output record is one point: the protocol, the time of the point, and the third column
     * of the aggregated row.
     */
    public static TableFormat makeOutputDataFormat()
    {
        TableFormat result = new TableFormat();

        result.addField(FieldFormat.create(FOF_PROTOCOL, 'I', Lres.get().getString("protocol")).
                setSelectionValues(NetFlowHelper.getTransportProtocolsMap()).
                setExtendableSelectionValues(true).setReadonly(true));
        result.addField(FieldFormat.create("date", 'D', Lres.get().getString("date")).setReadonly(true));
        result.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));

        return result;
    }

    public FunctionGetSubTopProtocolsData()
    {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

        setImplementation(new FunctionImplementation()
        {
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller,
                                     RequestController request, DataTable parameters) throws ContextException
            {
                NetFlowContextPlugin.LOGGER.debug("Start Function getSubTopProtocolsData");

                Boolean asSpeed = parameters.rec().getBoolean("asSpeed");
                Date startTime = parameters.rec().getDate("startTime");
                Date stopTime = parameters.rec().getDate("endTime");
                Integer direction = parameters.rec().getInt("direction");
                String endpoint = parameters.rec().getString("endpoint");
                Long aggPeriod = parameters.rec().getLong(FIF_AGGREGATION_PERIOD);

                // The same parameter table goes to getSubTopProtocols, so both functions share the
                // window, direction, endpoint and limit; its rows decide which protocols get a
                // series.
                DataTable topAppl = con.callFunction(FunctionGetSubTopProtocols.NAME, caller, parameters);

                DataTable result = new DataTable(getOutputFormat());

                for (DataRecord appRec : topAppl.getRecords())
                {
                    // FOF_PROTOCOL must equal the protocol field name in the getSubTopProtocols
                    // output format, which is also "protocol".
                    Integer protocol = appRec.getInt(FOF_PROTOCOL);

                    String key = NetFlowHelper.prefixKey(FOF_PROTOCOL);
                    String query = makeSubTopDataSelectQuery(direction, key);

                    // The protocol condition is added to the endpoint condition and followed by
                    // SQL_AND, and the parameter conditions are then added after it.
                    String where = makeWhereForEndpoint(endpoint);
                    where = NetFlowHelper.makeQueryWhere(where,
                            NetFlowHelper.prefixKey(FOF_PROTOCOL) + "=", protocol) + " " + NetFlowHelper.SQL_AND;

                    where = NetFlowHelper.makeQueryWhere(where, parameters);

                    // Returns every point of this protocol's series, in time order.
                    final String suffix = "GROUP BY creationtime ORDER BY creationtime ASC";

                    // No row limit is passed here; the configured maximum point count for
                    // sub-widgets goes to aggregateChartData instead.
                    List multiRes = executeMultiQuery(query, startTime, stopTime, null, where, suffix);
                    multiRes = aggregateChartData(multiRes, aggPeriod, asSpeed,NetFlowConfigurations.getSpeedSubWidgetMaxPoint());

                    // A null result for any protocol ends the function at once with the records
                    // gathered so far, and later protocols are not queried.
                    if (multiRes == null)
                        return result;

                    for (Object it : multiRes) {
                        Object[] keys = (Object[]) it;
                        // The second column must be a java.sql.Timestamp; it is copied into a
                        // plain Date with the same millisecond value.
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
