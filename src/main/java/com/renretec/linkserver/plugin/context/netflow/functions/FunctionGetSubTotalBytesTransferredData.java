/*
 * Builds a time series of byte traffic for one endpoint and direction, with one output row per
 * time bucket. execute reads the request record and picks a byte column expression by direction.
 * It joins the endpoint condition with the shared request filters and runs a query grouped by
 * creationtime. The raw rows then pass through aggregateChartData with the optional aggregation
 * period and the speed flag before being copied into the output table.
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
import com.renretec.linkserver.plugin.context.netflow.processors.QueryParameters;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class FunctionGetSubTotalBytesTransferredData extends NetFlowFunctionDefinition {
	public static final String NAME = "getSubTotalBytesTransferredData";
	public static final String DESCRIPTION = "getSubTotalBytesTransferredData";

	public static final String FIF_AGGREGATION_PERIOD = "aggregationPeriod";

	/**
	 * Takes the clone returned for the shared input format and adds aggregationPeriod as a
	 * nullable long, so callers may leave it out.
	 */
	public static TableFormat makeInputDataFormat() {
        final TableFormat format = getFunctionInputDataFormat().clone();
        format.addField(FieldFormat.create("aggregationPeriod", 'L', Lres.get().getString("aggregationPeriod")).setReadonly(true).setNullable(true));
        return format;
    }
    
    /**
     * Field order is direction, date, bytes, which is the order execute fills each Object array.
     */
    public static TableFormat makeOutputDataFormat() {
    	TableFormat format = new TableFormat();
        format.addField(FieldFormat.create("direction", 'I', Lres.get().getString("direction")).setSelectionValues(getDirectionMap()).setReadonly(true));
        format.addField(FieldFormat.create("date", 'D', Lres.get().getString("date")).setReadonly(true));
        format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    	return format;
    }
    
    public FunctionGetSubTotalBytesTransferredData() {
    	super(FunctionGetSubTotalBytesTransferredData.NAME, makeInputDataFormat(), makeOutputDataFormat(), FunctionGetSubTotalBytesTransferredData.DESCRIPTION);
    	
    	setImplementation(new FunctionImplementation() {
			@Override
			public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
				NetFlowContextPlugin.LOGGER.debug("Start Function getSubTotalBytesTransferredData");
				
				final Integer maxCount = parameters.rec().getInt("maxResults");
				final Boolean asSpeed = parameters.rec().getBoolean("asSpeed");
				final Date startTime = parameters.rec().getDate("startTime");
				final Date stopTime = parameters.rec().getDate("endTime");
				final Integer direction = parameters.rec().getInt("direction");
				final String endpoint = parameters.rec().getString("endpoint");
				// Reads the field added in makeInputDataFormat; it may be null because that field
				// is nullable.
				final Long aggPeriod = parameters.rec().getLong(FIF_AGGREGATION_PERIOD);
				
		        final DataTable result = new DataTable(getOutputFormat());

				String query = null;
		    	// Direction 0 sums inbound bytes, 1 sums outbound bytes, and 2 sums both per row;
		    	// MIN(creationtime) gives each row its time.
		    	if(direction == 0) query = String.format("SELECT MIN(creationtime), SUM(%1$s)", NetFlowHelper.prefixKey("inbytes"));
		    	else if(direction == 1) query = String.format("SELECT MIN(creationtime), SUM(%1$s)", NetFlowHelper.prefixKey("outbytes"));
		    	else if(direction == 2) query = String.format("SELECT MIN(creationtime), SUM(%1$s + %2$s)", NetFlowHelper.prefixKey("inbytes"), NetFlowHelper.prefixKey("outbytes"));

		    	// The endpoint condition is built first, then extended with the common filters
		    	// taken from parameters.
		    	String where = makeWhereForEndpoint(endpoint);
				where = NetFlowHelper.makeQueryWhere(where, parameters);

				// Grouping by creationtime itself makes MIN(creationtime) equal to each group's
				// time, and ascending order keeps the series chronological.
				final String suffix = "GROUP BY creationtime ORDER BY creationtime ASC";
		    	QueryParameters queryParameters = new QueryParameters(query, startTime, stopTime, maxCount, where, suffix);
		    	List multiRes = executeMultiQuery(queryParameters);
		    	multiRes = aggregateChartData(multiRes, aggPeriod, asSpeed);

		    	// A null list yields an empty table in the output format rather than an error.
		    	if (multiRes == null)
		        	return result;
		    	
		    	for (Object o : multiRes) {
		            Object[] keys = (Object[]) o;
		            // Each row is an Object array with the Timestamp in slot 0 and the byte sum in
		            // slot 1. The milliseconds are copied into a plain Date for the 'D' field, so
		            // row (ts, 2048) becomes (direction, date, 2048).
		            Timestamp ts = (Timestamp) keys[0];
		            Date d = new Date(ts.getTime());
		            result.addRecord(new Object[] { direction, d, keys[1] });
		        }
				
				return result;
			}
			
		});
    }
}
