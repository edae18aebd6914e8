/*
 * Returns one total packet count for an endpoint and direction over the requested time window.
 * execute picks the packet column expression by direction and joins the endpoint condition with
 * the shared request filters. It runs an ungrouped SUM through executeMultiQuery with no row cap
 * or suffix, then adds every non-null value it gets back into a single output record.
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

import java.util.Date;
import java.util.List;

public class FunctionGetSubTotalPacketsTransferred extends NetFlowFunctionDefinition {
	public static final String NAME = "getSubTotalPacketsTransferred";
	public static final String DESCRIPTION = "getSubTotalPacketsTransferred";

	/**
	 * Uses the shared function input format unchanged, so no aggregation period is accepted here.
	 */
	public static TableFormat makeInputDataFormat() {
        return getFunctionInputDataFormat();
    }
    
    /**
     * The single output record holds the direction and the total packets.
     */
    public static TableFormat makeOutputDataFormat() {
    	TableFormat format = new TableFormat();
        format.addField(FieldFormat.create("direction", 'I', Lres.get().getString("direction")).setSelectionValues(getDirectionMap()).setReadonly(true));
        format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
    	return format;
    }
    
    public FunctionGetSubTotalPacketsTransferred() {
    	super(FunctionGetSubTotalPacketsTransferred.NAME, makeInputDataFormat(), makeOutputDataFormat(), FunctionGetSubTotalPacketsTransferred.DESCRIPTION);
    	
    	setImplementation(new FunctionImplementation() {
			@Override
			public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
				NetFlowContextPlugin.LOGGER.debug("Start Function getSubTotalPacketsTransferred");

				parameters.rec().getInt("maxResults");
				final Date startTime = parameters.rec().getDate("startTime");
				final Date stopTime = parameters.rec().getDate("endTime");
				final Integer direction = parameters.rec().getInt("direction");
				final String endpoint = parameters.rec().getString("endpoint");
				
				final String total = "total";

				String query = null;
		    	// Direction 0 sums inbound packets, 1 outbound, and 2 both; the select has only
		    	// the SUM, so each result element is a bare value, not an array.
		    	if(direction == 0) query = String.format("SELECT SUM(%1$s)", NetFlowHelper.prefixKey("inpackets"));
		    	else if(direction == 1) query = String.format("SELECT SUM(%1$s)", NetFlowHelper.prefixKey("outpackets"));
		    	else if(direction == 2) query = String.format("SELECT SUM(%1$s + %2$s)", NetFlowHelper.prefixKey("inpackets"), NetFlowHelper.prefixKey("outpackets"));

		    	String where = makeWhereForEndpoint(endpoint);
				where = NetFlowHelper.makeQueryWhere(where, parameters);

		    	// The null limit and null suffix mean no row cap and no GROUP BY or ORDER BY
		    	// clause are supplied.
		    	List multiRes = executeMultiQuery(query, startTime, stopTime, null, where, null);
		    	DataTable result = new DataTable(getOutputFormat());

		    	if (multiRes == null){
		    		return result;
		    	}
		    	
		    	// Elements are cast straight to Long and nulls are skipped, because SQL SUM over
		    	// no matching rows is NULL; results [120, null, 30] give 150.
		    	Long max = 0L;
		    	for(Object o : multiRes){
		    		if (o != null) {
		    			max += (Long)o;
		    		}
		    	}

		    	// Exactly one record is added, even when the total is 0.
		    	result.addRecord(new Object[]{ direction, max });
				
				return result;
			}
			
		});
    }
}
