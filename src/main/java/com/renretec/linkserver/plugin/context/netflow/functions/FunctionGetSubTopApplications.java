/*
 * Ranks applications, identified by port number, by traffic within the requested time range and
 * filters. It runs two grouped queries, one keyed on the source port and one on the destination
 * port, each ordered by the total column in descending order. The two sets of rows are joined, and
 * postProcessor adds bytes and packets per application, sorts by bytes in descending order and
 * trims the list to maxResults. FunctionGetSubTopApplicationsData calls this function by NAME to
 * choose which applications get a time series.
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

public class FunctionGetSubTopApplications extends NetFlowFunctionDefinition
{
	public static final String NAME = "getSubTopApplications";
	public static final String DESCRIPTION = "getSubTopApplications";
	
	/**
	 * Returns the shared input format itself, without adding any field of its own.
	 */
	public static TableFormat makeInputDataFormat()
	{
		return getFunctionInputDataFormat();
	}
	
	/**
	 * Output rows are (app, bytes, packets), the order in which postProcessor returns them and
	 * execute copies them.
	 */
	public static TableFormat makeOutputDataFormat()
	{
		TableFormat format = new TableFormat();
		
		format.addField(FieldFormat.create("app", 'I', Lres.get().getString("application")).setSelectionValues(NetFlowHelper.getApplicationTypesFromCommonTablesMap())
				.setExtendableSelectionValues(true).setReadonly(true));
		format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
		format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
		
		return format;
	}
	
	public FunctionGetSubTopApplications()
	{
		super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
		
		setImplementation(new FunctionImplementation()
		{
			
			@Override
			public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
			{
				NetFlowContextPlugin.LOGGER.debug("Start Function " + NAME);
				
				// maxResults may be null, in which case postProcessor skips trimming.
				Integer maxCount = parameters.rec().getInt("maxResults");
				Date startTime = parameters.rec().getDate("startTime");
				Date stopTime = parameters.rec().getDate("endTime");
				Integer direction = parameters.rec().getInt("direction");
				String endpoint = parameters.rec().getString("endpoint");
				
				// This alias is passed to makeSubTopSelectQuery and reused in ORDER BY, so each
				// query sorts its groups by that column, largest first.
				String total = "total";
				String key = NetFlowHelper.prefixKey("srcport");
				String query = makeSubTopSelectQuery(direction, total , key);
				// The where clause has no port condition, so it is built once and reused for the
				// destination query.
				String where = makeWhereForEndpoint(endpoint);	
				where = NetFlowHelper.makeQueryWhere(where, parameters);
				String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", key , total );
				
				// maxCount is passed to each query as well as to postProcessor, which trims the
				// merged list again after both directions are added together.
				List multiResSrc = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where , suffix);

				key = NetFlowHelper.prefixKey("dstport");
				query = makeSubTopSelectQuery(direction, total , key);
				suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC",  key , total );
				List multiResDst = executeMultiQueryWithoutPostProcessor(query, startTime, stopTime, maxCount, where , suffix);
				
				
				DataTable result = new DataTable(getOutputFormat());
				
				// If either query returns null, the result is an empty table rather than a ranking
				// from one side only.
				if(multiResSrc == null || multiResDst == null)
					return result;
				
				multiResSrc.addAll(multiResDst);
				
				// A port found in both lists is counted once, with its totals added together.
				List multiRes = postProcessor(multiResSrc, maxCount);
					
				for(Object o : multiRes)
				{
					// Rows are Object[] {app, bytes, packets} and are copied field by field into
					// the output table.
					Object[] keys = (Object[]) o;
					result.addRecord(new Object[]{keys[0], keys[1], keys[2]});
				}
				
				return result;
			}
		});
	}
	/**
	 * Example: source rows (80, 1000, 10) and (443, 700, 7) plus destination row (80, 500, 5)
	 * become (80, 1500, 15) followed by (443, 700, 7). A single row from the parent is returned as
	 * it is, skipping the merge, sort and trim.
	 */
	@Override
	protected List postProcessor(List<List> multiRes, Integer maxCount)
	{
		final List list = super.postProcessor(multiRes, null);
		
        if (list.size() == 1)
        {
            return list;
        }
		
		List<QueryResult> queryResults = new ArrayList<>();
		
        
        for (Object o : list)
        {
            QueryResult point = new QueryResult(o);
            if (queryResults.contains(point))
            {
                QueryResult old = queryResults.get(queryResults.indexOf(point));
                
                old.setBytes(old.getBytes() +  point.getBytes());
                old.setPackets(old.getPackets() + point.getPackets());
            }
            else
            {
                queryResults.add(point);
            }
        }
        
        // Orders by bytes, largest first: the comparator returns 1 when the second item has more
        // bytes.
        Collections.sort(queryResults, new Comparator<QueryResult>()
        {
			
			@Override
			public int compare(QueryResult p1, QueryResult p2)
			{
				Long b1 = p1.getBytes(); 
	            Long b2 = p2.getBytes(); 
	            if(b2 > b1) return 1;
	            if(b2 < b1) return -1;
	            return 0;
			}
		});
        
        // subList gives a view over the sorted list, so only the first maxCount entries are
        // converted below.
        if (maxCount != null && queryResults.size() > maxCount)
        {
            queryResults = queryResults.subList(0, maxCount);
        }
        
        List<Object> res = new ArrayList<>();
        
        for (QueryResult queryResult : queryResults)
        {
            res.add(queryResult.toObject());
        }
        
        return res;

	}
	
	/**
	 * Equality uses only the outer instance and app, which leaves bytes and packets free to be
	 * added into the first point found.
	 */
	private class QueryResult
    {
        
        private final Integer app;
        private Long bytes;
        private Long packets;
        
        
        /**
         * Expects Object[] {Integer, Long, Long}; other element types fail the casts.
         */
        public QueryResult(Object o)
        {
            Object[] keys = (Object[]) o;
            app = (Integer)keys[0];
            bytes = (Long)keys[1];
            packets = (Long)keys[2];
        }
        
        public Object toObject()
        {
            List<Object> list = new ArrayList<>();
            list.add(app);
            list.add(bytes);
            list.add(packets);
            
            return list.toArray();
        }
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((app == null) ? 0 : app.hashCode());
            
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
        
        Long getPackets()
        {
            return packets;
        }
        
        void setPackets(Long packets)
        {
            this.packets = packets;
        }
        
        private FunctionGetSubTopApplications getOuterType()
        {
            return FunctionGetSubTopApplications.this;
        }
        
    }
    
	
}
