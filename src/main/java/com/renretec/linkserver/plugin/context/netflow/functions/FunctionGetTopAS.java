/*
 * Ranks autonomous systems by traffic over the requested window. execute runs two grouped queries,
 * one keyed by source AS and one by destination AS, and concatenates their rows. The overridden
 * postProcessor merges rows that share an AS, sorts them by bytes in descending order and cuts the
 * list to maxResults. Each merged row is labelled from NetFlowHelper.getASMap, falling back to the
 * number, before being passed with parameters to addValuesToRecord.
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
import java.util.Map;

public class FunctionGetTopAS extends NetFlowFunctionDefinition {
	public static final String NAME = "getTopAS";
	public static final String DESCRIPTION = "getTopAS";
	public static final String FOF_AS_NAME = "countryName";

    public static TableFormat makeInputDataFormat() {
        return getFunctionInputDataFormat();
    }
    
    /**
     * The first three fields hold the AS label, bytes and packets in the order execute writes
     * them. fillFormat extends the format afterwards, and a binding fills the AS field's options
     * from a reference expression over the dashboards endpoint path.
     */
    public static TableFormat makeOutputDataFormat() {
    	TableFormat format = new TableFormat();
        format.addField(FieldFormat.create(FOF_AS_NAME, 'S', Lres.get().getString("autonomousSystem")).setEditor("reference").setReadonly(true));
        format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
        format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
        fillFormat(format);

		String context = makeDashboardsContextPath("endpoint");
		Binding b = new Binding(FOF_AS_NAME + "#options", getReferenceExpression(context));
		format.addBinding(b);
        
    	return format;
    }
    
    public FunctionGetTopAS() {
    	super(FunctionGetTopAS.NAME, makeInputDataFormat(), makeOutputDataFormat(), FunctionGetTopAS.DESCRIPTION);
    	
    	setImplementation(new FunctionImplementation() {
			@Override
			public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
				NetFlowContextPlugin.LOGGER.debug("Start Function getTopAS");
				
				final Integer maxCount = parameters.rec().getInt("maxResults");
				final Date startTime = parameters.rec().getDate("startTime");
				final Date stopTime = parameters.rec().getDate("endTime");
				final Integer direction = parameters.rec().getInt("direction");
				final String total = "total";
				final String FOF_COMPUTED_FIELD = total;
				
				// The source pass groups rows by source AS, orders them by the computed total and
				// caps them at maxCount.
				String key_src = NetFlowHelper.prefixKey("srcas");
				String querySelect = makeTopSelectQuery(direction, FOF_COMPUTED_FIELD, key_src);
				String where = NetFlowHelper.makeQueryWhere(null, parameters);
				String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key_src, FOF_COMPUTED_FIELD);
		    	List multiResSrc = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
		    	
		    	String key_dst = NetFlowHelper.prefixKey("dstas");
		    	// The destination pass drops rows with a destination AS of 0 and rows whose source
		    	// and destination AS match. A flow inside one AS is therefore not added to that AS
		    	// a second time when the passes merge.
		    	querySelect = makeTopSelectQuery(direction, FOF_COMPUTED_FIELD, key_dst);
		    	where = NetFlowHelper.makeQueryWhere(null, key_dst + "<> ", "0") + " " + NetFlowHelper.SQL_AND;
		    	where = NetFlowHelper.makeQueryWhere(where, key_src + " <> " + key_dst) + " " + NetFlowHelper.SQL_AND; 
		    	where = NetFlowHelper.makeQueryWhere(where, parameters);
		    	suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key_dst, FOF_COMPUTED_FIELD);
		    	List multiResDst = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
		    	
				DataTable result = new DataTable(getOutputFormat());
				
				// If either pass returns null, the result is empty even when the other pass had
				// rows.
				if (multiResSrc == null || multiResDst == null)
		        	return result;
				
				// The destination rows are appended into the source list itself, which then goes
				// to the merge step.
				multiResSrc.addAll(multiResDst);
				List multiRes = postProcessor(multiResSrc, maxCount);
		    	Map<Object, String> autonomousSystems = NetFlowHelper.getASMap();
				
				for (Object o : multiRes) {
					Object[] keys = (Object[]) o;
					// keys[0] is the AS number; the map supplies a name when it has one, otherwise
					// the number's string is shown.
					Integer as = (Integer) keys[0];
					String strAS = as.toString();
					if(autonomousSystems.containsKey(as)) {
						strAS = autonomousSystems.get(as);
					}
					// The current AS is written into parameters before they reach
					// addValuesToRecord, so each call sees this row's AS.
					parameters.rec().setValue("as", as);
					
				   addValuesToRecord(result.addRecord(new Object[] { strAS, keys[1], keys[2] }), parameters);
					
				}
				return result;
			}
			
		});
    }

    @Override
	protected List postProcessor(List<List> multiRes, Integer maxCount) {
        // No limit goes to the base step; truncation waits until after merging, since a cut taken
        // earlier could drop part of an AS's traffic.
        multiRes = super.postProcessor(multiRes, null);

    	// A single row needs no merging or sorting.
    	if(multiRes.size() == 1)
    		return multiRes;
    	
        // Merge source and destination rows that belong to the same AS
        List<QueryResult> queryResults = new ArrayList<QueryResult>(); 
        // Rows are matched by AS through QueryResult.equals, and a repeat adds its counts to the
        // first row seen, so (7, 100, 2) and (7, 50, 1) become (7, 150, 3).
        for(Object o: multiRes){
        	QueryResult point = new QueryResult(o);

            if(queryResults.contains(point)){
            	QueryResult old = queryResults.get(queryResults.indexOf(point));
            	old.setBytes(old.getBytes() + point.getBytes());
            	old.setPackets(old.getPackets() + point.getPackets());
            } else {
				queryResults.add(point);
            }
        }       

        // Largest byte count first, because compare returns 1 when the second row has more bytes;
        // packets do not affect the order.
        Collections.sort(queryResults, new Comparator<QueryResult>() {
			@Override
			public int compare(QueryResult p1, QueryResult p2) {
				Long b1 = p1.getBytes();
				Long b2 = p2.getBytes();
				
				if(b2 > b1){
					return 1;
				}
				
				if(b2 < b1){
					return -1;
				}
				
				return 0;
			}
		});
        
        if (maxCount != null && queryResults.size() > maxCount)
        	queryResults = queryResults.subList(0, maxCount);

		List<Object> res = new ArrayList<Object>();
		for(QueryResult queryResult: queryResults){
			res.add(queryResult.toObject());
		}
		
		return res;
		
	}
    
    /**
     * Holds one merged row: as is fixed, while bytes and packets grow as duplicates are folded in.
     */
    private class QueryResult{
		private final Integer as;
		private Long bytes;
		private Long packets;

		/**
		 * Expects an Object array of Integer AS, Long bytes and Long packets, the same shape
		 * toObject returns.
		 */
		public QueryResult(Object o){
			Object[] keys = (Object[]) o;
			this.as = (Integer)keys[0];
			this.bytes = (Long)keys[1];
			this.packets = (Long)keys[2];
		}

		public Object toObject(){
			List<Object> list = new ArrayList<Object>();
			list.add(as);
			list.add(bytes);
			list.add(packets);
			return list.toArray();
		}
        /**
         * Hashes and compares only by AS and the enclosing instance, ignoring counts, which lets
         * contains and indexOf find the earlier row for the same AS.
         */
        @Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((as == null) ? 0 : as.hashCode());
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
			if (as == null) {
				if (other.as != null)
					return false;
			} else if (!as.equals(other.as))
				return false;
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

		private FunctionGetTopAS getOuterType() {
			return FunctionGetTopAS.this;
		}
    }
        
}
