/*
 * Builds a traffic time series for each application returned by getSubTopApplications. That
 * function is called with this function's own parameters, so its maxResults, time range and
 * filters decide which applications are included. For each application, identified by port, it
 * queries time-grouped rows once matching the source port and once matching the destination port,
 * then joins them. postProcessor adds bytes at equal timestamps and sorts by time, and
 * aggregateChartData processes the series with the aggregation period and speed flag before the
 * rows become output records.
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

public class FunctionGetSubTopApplicationsData extends NetFlowFunctionDefinition
{
	public static final String NAME = "getSubTopApplicationsData";
	public static final String DESCRIPTION = "getSubTopApplicationsData";
	
	/**
	 * Declared here, but execute reads the period through FunctionGetSubTopASData's constant,
	 * which holds the same field name.
	 */
	public static final String FIF_AGGREGATION_PERIOD = "aggregationPeriod";
	
	/**
	 * Adds the aggregation field to a clone, so the shared format stays unchanged;
	 * FunctionGetSubTopApplications uses that shared format directly.
	 */
	public static TableFormat makeInputDataFormat()
	{
		TableFormat format = getFunctionInputDataFormat().clone();
		format.addField(FieldFormat.create(FIF_AGGREGATION_PERIOD, 'L', Lres.get().getString("aggregationPeriod")).setReadonly(true).setNullable(true));
		
		return format;
	}
	
	public static TableFormat makeOutputDataFormat()
	{
		TableFormat format = new TableFormat();
		
		format.addField(FieldFormat.create("app", 'I', Lres.get().getString("application")).setSelectionValues(NetFlowHelper.getApplicationTypesFromCommonTablesMap())
				.setExtendableSelectionValues(true).setReadonly(true));
		format.addField(FieldFormat.create("date", 'D', Lres.get().getString("date")).setReadonly(true));
		format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
		
		return format;
	}
	
	public FunctionGetSubTopApplicationsData()
	{
		super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
		
		setImplementation(new FunctionImplementation()
		{
			
			@Override
			public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
			{
				NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
				
				// asSpeed is unboxed for aggregateChartData and must be present. The aggregation
				// period may be null, since its field is nullable.
				Boolean asSpeed = parameters.rec().getBoolean("asSpeed");
				Date startTime = parameters.rec().getDate("startTime");
				Date stopTime = parameters.rec().getDate("endTime");
				Integer direction = parameters.rec().getInt("direction");
				String endpoint = parameters.rec().getString("endpoint");
				Long aggPeriod = parameters.rec().getLong(FunctionGetSubTopASData.FIF_AGGREGATION_PERIOD);
				
				// The ranking call receives the full parameter table, including the aggregation
				// field, so the same maxResults, endpoint and filters decide which applications
				// appear.
				DataTable topAppl = con.callFunction(FunctionGetSubTopApplications.NAME, caller, parameters);
				DataTable result = new DataTable(getOutputFormat());
				
				for (DataRecord appRec : topAppl.getRecords())
				{
					// app is a port number taken from the ranking. It becomes an equality
					// condition on the source port column here and on the destination port column
					// below.
					Integer app = appRec.getInt("app");
					String key = NetFlowHelper.prefixKey("srcport");
					String query = makeSubTopDataSelectQuery(direction, key);
					// The order of steps matters: first the endpoint filter, then the port
					// equality followed by a trailing AND, then the generic parameter filters
					// appended after that AND.
					String where = makeWhereForEndpoint(endpoint);
					where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("srcport") + "=", app) + " " + NetFlowHelper.SQL_AND;	
					where = NetFlowHelper.makeQueryWhere(where, parameters);
					String suffix = "GROUP BY creationtime ORDER BY creationtime ASC";
					// No row limit is passed, so every time point in the range is fetched, grouped
					// and ordered by creationtime.
					List multiResSrc = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, null, where , suffix);
					
					key = NetFlowHelper.prefixKey("dstport");
					query = makeSubTopDataSelectQuery(direction, key);
					where = makeWhereForEndpoint(endpoint);
					where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("dstport") + "=", app) + " " + NetFlowHelper.SQL_AND;	
					where = NetFlowHelper.makeQueryWhere(where, parameters);
					List multiResDst = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, null, where, suffix);
					
					// A null from either query ends the call, which returns whatever records
					// earlier applications have already added.
					if(multiResSrc == null || multiResDst == null)
					{
						return result;
					}
					
					// Joining the lists puts both directions together, so postProcessor can add
					// the traffic for the same port and timestamp.
					multiResSrc.addAll(multiResDst);
					
					List multiRes = postProcessor(multiResSrc, null);
					// The point cap comes from NetFlowConfigurations. A null result here also ends
					// the call with the records collected so far.
					multiRes = aggregateChartData(multiRes, aggPeriod, asSpeed.booleanValue(), NetFlowConfigurations.getSpeedSubWidgetMaxPoint());
					if(multiRes == null)
					{
						return result;
					}	
					
					for(Object o : multiRes)
					{
						// Rows are Object[] {app, Timestamp, bytes}, and the timestamp is
						// converted to a java.util.Date for the date column.
						Object[] keys = (Object[]) o;
						Timestamp ts = (Timestamp)keys[1];
						Date d =  new Date(ts.getTime());
						result.addRecord(new Object[]{keys[0], d, keys[2]});
					}
				}
				
				return result;
			}
		});
	}
	
	/**
	 * maxCount is ignored and null is given to the parent, so a series is never trimmed. Rows are
	 * merged on (app, timestamp): for example, (80, t1, 300) from the source query and (80, t1,
	 * 200) from the destination query become (80, t1, 500). contains and indexOf scan the list, so
	 * merging takes quadratic time in the number of rows.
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
	 * equals and hashCode cover the outer instance, app and timestamp but not bytes, so a later
	 * row with the same key finds the earlier point and adds into it.
	 */
	private class QueryResult
    {
        
        private final Integer app;
        private final Timestamp timestamp;
        private Long bytes;
        
        
        /**
         * Expects Object[] {Integer, Timestamp, Long}; other element types fail the casts.
         */
        public QueryResult(Object o)
        {
            Object[] keys = (Object[]) o;
            app = (Integer)keys[0];
            timestamp = (Timestamp)keys[1];
            bytes = (Long)keys[2];
        }
        
        /**
         * Returns an Object[] in constructor order, which execute reads by position.
         */
        public Object toObject()
        {
            List<Object> list = new ArrayList<>();
            list.add(app);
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
            result = prime * result + ((app == null) ? 0 : app.hashCode());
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
            if (app == null)
            {
                if (other.app != null)
                {
                    return false;
                }
            }
            else if (!app.equals(other.app))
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
        
        private FunctionGetSubTopApplicationsData getOuterType()
        {
            return FunctionGetSubTopApplicationsData.this;
        }
        
    }
}
