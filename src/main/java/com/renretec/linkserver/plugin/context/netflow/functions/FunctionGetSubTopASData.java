/*
 * Builds a traffic time series for each autonomous system that the getSubTopAS function returns.
 * For each system it runs two time-grouped queries, one matching the source AS column and one
 * matching the destination AS column, and joins their rows. postProcessor then adds bytes for rows
 * that share a system and timestamp, and sorts them by time. aggregateChartData processes the
 * merged series with the aggregation period and speed flag, and each resulting point becomes an
 * output record.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FunctionGetSubTopASData extends NetFlowFunctionDefinition
{
	public static final String NAME = "getSubTopASData";
	public static final String DESCRIPTION = "getSubTopASData";
	
	/**
	 * Name of the extra nullable input field that holds the aggregation period.
	 * FunctionGetSubTopApplicationsData also reads its parameter through this constant.
	 */
	public static final String FIF_AGGREGATION_PERIOD = "aggregationPeriod";
	
	/**
	 * Adds the aggregation field to a clone, so the shared format returned by
	 * getFunctionInputDataFormat is left unchanged.
	 */
	public static TableFormat makeInputDataFormat()
	{
		TableFormat format = getFunctionInputDataFormat().clone();
		format.addField(FieldFormat.create(FIF_AGGREGATION_PERIOD, 'L', Lres.get().getString("aggregationPeriod")).setReadonly(true).setNullable(true));
		
		return format;
	}
	
	/**
	 * Output rows are (as, date, bytes), in the order execute fills them.
	 */
	public static TableFormat makeOutputDataFormat()
	{
		TableFormat format = new TableFormat();
		
		format.addField(FieldFormat.create("as", 'I', Lres.get().getString("autonomousSystem")).setReadonly(true).setSelectionValues(NetFlowHelper.getASMap())
				.setExtendableSelectionValues(true));
		format.addField(FieldFormat.create("date", 'D', Lres.get().getString("date")).setReadonly(true));
		format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
		
		return format;
	}
	
	public FunctionGetSubTopASData()
	{
		super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
		
		setImplementation(new FunctionImplementation()
		{
			
			@Override
			public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
			{
				NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
				
				// asSpeed is unboxed later for aggregateChartData, so it must be present. The
				// aggregation period may be null because its field is nullable.
				Boolean asSpeed = parameters.rec().getBoolean("asSpeed");
				Date startTime = parameters.rec().getDate("startTime");
				Date stopTime = parameters.rec().getDate("endTime");
				Integer direction = parameters.rec().getInt("direction");
				String endpoint = parameters.rec().getString("endpoint");
				Long aggPeriod = parameters.rec().getLong(FIF_AGGREGATION_PERIOD);
				
				// The ranking function receives this call's full parameter table, so it works on
				// the same time range and filters as the queries below.
				DataTable topTos = con.callFunction("getSubTopAS", caller, parameters);
				DataTable result = new DataTable(getOutputFormat());
				
				for (DataRecord appRec : topTos.getRecords())
				{
					Integer as = appRec.getInt("as");
					String key = NetFlowHelper.prefixKey("srcas");
					String query = makeSubTopDataSelectQuery(direction, key);
					// The where clause is built in three steps: the endpoint filter, then the
					// srcas equality for this system followed by a trailing AND, then the generic
					// filters from the parameters.
					String where = makeWhereForEndpoint(endpoint);
					where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("srcas") + "=", as) + " " + NetFlowHelper.SQL_AND;	
					where = NetFlowHelper.makeQueryWhere(where, parameters);
					String suffix = "GROUP BY creationtime ORDER BY creationtime ASC";
					// No row limit is passed, so every point in the time range is fetched, grouped
					// and ordered by creationtime.
					List multiResSrc = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, null, where , suffix);
					
					// The destination side repeats the same steps with dstas and reuses the
					// suffix.
					key = NetFlowHelper.prefixKey("dstas");
					query = makeSubTopDataSelectQuery(direction, key);
					where = makeWhereForEndpoint(endpoint);
					where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("dstas") + "=", as) + " " + NetFlowHelper.SQL_AND;	
					where = NetFlowHelper.makeQueryWhere(where, parameters);
					List multiResDst = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, null, where, suffix);
					
					// A null from either query ends the whole call, which returns only the records
					// already added for earlier systems.
					if(multiResSrc == null || multiResDst == null)
					{
						return result;
					}
					
					// Joining both lists lets postProcessor add a system's source and destination
					// bytes at equal timestamps into one point.
					multiResSrc.addAll(multiResDst);
					
						List multiRes = postProcessor(multiResSrc, null);
						// A null from aggregateChartData also ends the call with the records
						// gathered so far.
						multiRes = aggregateChartData(multiRes, aggPeriod, asSpeed.booleanValue(), NetFlowConfigurations.getSpeedSubWidgetMaxPoint());
						if(multiRes == null)
						{
							return result;
						}	
						
						for(Object o : multiRes)
						{
							// Each row is read by position as [as, Timestamp, bytes], and the
							// timestamp is copied into a plain Date for the date column.
							Object[] keys = (Object[]) o;
							Integer localAs = (Integer)keys[0];
							Timestamp ts = (Timestamp)keys[1];
							Date d =  new Date(ts.getTime());
							result.addRecord(new Object[]{localAs, d, keys[2]});
						}
				}
				
				return result;
			}
		});
	}
	
	/**
	 * maxCount is ignored and null is given to the parent, so a series is never trimmed here. Rows
	 * are merged on (as, timestamp): for example, (65001, t1, 100) from the source query and
	 * (65001, t1, 50) from the destination query become (65001, t1, 150). contains and indexOf
	 * scan the list, so merging takes quadratic time in the number of rows.
	 */
	@Override
	protected List postProcessor(List<List> multiRes, Integer maxCount)
	{
		final List list = super.postProcessor(multiRes, null);
		
		List<QueryResult> queryResults = new ArrayList<>();
		
        
        for (Object o : list)
        {
            QueryResult point = new QueryResult(o);
            if (queryResults.contains(point))
            {
                QueryResult old = queryResults.get(queryResults.indexOf(point));
                
                old.setBytes(old.getBytes() +  point.getBytes());
            }
            else
            {
                queryResults.add(point);
            }
        }
        
        // Sorts by ascending time, which is needed because the destination rows were appended
        // after all the source rows.
        Collections.sort(queryResults, new Comparator<QueryResult>()
		{
			public int compare(QueryResult p1, QueryResult p2)
			{
				Long t1 = p1.getTimestamp().getTime(); 
	            Long t2 = p2.getTimestamp().getTime(); 
	            if(t2 > t1) return -1;
	            if(t2 < t1) return 1;
	            return 0;
			}
		});
        
        List<Object> res = new ArrayList<>();
        
        for (QueryResult queryResult : queryResults)
        {
            res.add(queryResult.toObject());
        }
        
        return res;

	}
	
	/**
	 * equals and hashCode cover the outer instance, as and timestamp but not bytes, so contains
	 * finds the earlier point to add into.
	 */
	private class QueryResult
    {
        
        private final Integer as;
        private final Timestamp timestamp;
        private Long bytes;
        
        
        /**
         * Expects Object[] {Integer, Timestamp, Long}; any other element types fail the casts.
         */
        public QueryResult(Object o)
        {
            Object[] keys = (Object[]) o;
            as = (Integer)keys[0];
            timestamp = (Timestamp)keys[1];
            bytes = (Long)keys[2];
        }
        
        public Object toObject()
        {
            List<Object> list = new ArrayList<>();
            list.add(as);
            list.add(timestamp);
            list.add(bytes);
            
            return list.toArray();
        }
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((as == null) ? 0 : as.hashCode());
            result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
            
            return result;
        }
        
        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final QueryResult other = (QueryResult) obj;
            if (!getOuterType().equals(other.getOuterType()))
            {
                return false;
            }
            if (as == null)
            {
                if (other.as != null)
                {
                    return false;
                }
            }
            else if (!as.equals(other.as))
            {
                return false;
            }
            if (timestamp == null)
            {
                if (other.timestamp != null)
                {
                    return false;
                }
            }
            else if (!timestamp.equals(other.timestamp))
            {
                return false;
            }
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
        
        Timestamp getTimestamp()
        {
            return timestamp;
        }
        
        private FunctionGetSubTopASData getOuterType()
        {
            return FunctionGetSubTopASData.this;
        }
        
    }
}
