/*
 * Implements the getSubTopSourceCountries function, which ranks source countries by traffic for
 * one endpoint over a time window and gives the summed bytes and packets of each. The registered
 * implementation builds a select grouped by source country and ordered by its total. Rows whose
 * source address is 0 are left out, and the endpoint and parameter conditions also apply.
 * executeMultiQuery runs the select, and each returned row is copied by position into the output
 * table. The postProcessor override merges rows of the same country through the inner QueryResult
 * class, sorts them by bytes in descending order and trims the list to maxCount.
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

public class FunctionGetSubTopSourceCountries extends NetFlowFunctionDefinition
  {
    public static final String NAME = "getSubTopSourceCountries";
    public static final String DESCRIPTION = "getSubTopSourceCountries";
    
    public static final String FOF_SRC_COUNTRY = "srcCountry";

    /**
     * The base input format is used as it is; nothing is added, so no clone is needed.
     */
    public static TableFormat makeInputDataFormat()
    {
        TableFormat result = getFunctionInputDataFormat();

        return result;
    }
	  
	/**
	 * Columns follow the positions in each query row: country id, bytes, packets.
	 */
	public static TableFormat makeOutputDataFormat()
    {
        TableFormat result = new TableFormat();

        // Country ids get display labels from the countries map; FOF_SRC_COUNTRY is also how
        // getSubTopSourceCountriesData reads this column.
        result.addField(FieldFormat.create(FOF_SRC_COUNTRY, 'I', Lres.get().getString("country")).
                setSelectionValues(NetFlowHelper.getCountriesMap()).
                setExtendableSelectionValues(true).setReadonly(true));
        result.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
        result.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));

        return result;
    }	
	
    public FunctionGetSubTopSourceCountries() 
    {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

        setImplementation(new FunctionImplementation()
        {
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, 
                    RequestController request, DataTable parameters) throws ContextException 
            {
                NetFlowContextPlugin.LOGGER.debug("Start Function getSubTopSourceCountries");

                // maxResults is handed to executeMultiQuery and may be null.
                Integer maxCount = parameters.rec().getInt("maxResults");
                Date startTime = parameters.rec().getDate("startTime");
                Date stopTime = parameters.rec().getDate("endTime");
                Integer direction = parameters.rec().getInt("direction");
                parameters.rec().getString("sensor");
                parameters.rec().getInt("interface");
                String endpoint = parameters.rec().getString("endpoint");

                // The alias is shared between the select builder and ORDER BY, so a rename must
                // touch both.
                String total = "total";
                // The lower-case srccountry names the query column, while FOF_SRC_COUNTRY names
                // the output field.
                String key = NetFlowHelper.prefixKey("srccountry");
                String query = makeSubTopSelectQuery(direction, total, key);

                // Starts from the endpoint condition; the next line adds the source address test
                // and joins it with SQL_AND to the parameter conditions added after it.
                String where = makeWhereForEndpoint(endpoint);

                where = NetFlowHelper.makeQueryWhere(where, NetFlowHelper.prefixKey("srcaddr") + " <> ", "0") + " " + NetFlowHelper.SQL_AND;
                where = NetFlowHelper.makeQueryWhere(where, parameters);

                // Gives one row per country, largest total first; totals of 50, 700 and 300 come
                // back in the order 700, 300, 50.
                final String suffix = "GROUP BY " + key + " " +
                                "ORDER BY " + total + " DESC";

                List multiRes = executeMultiQuery(query, startTime, stopTime, maxCount, where, suffix);
                DataTable result = new DataTable(getOutputFormat());
                // A null query result yields the empty table.
                if (multiRes == null)
                    return result;
                for (Object it : multiRes) {
                    // Each row is an Object array whose first three entries match the output
                    // columns.
                    Object[] keys = (Object[]) it;
                    result.addRecord(new Object[]{keys[0], keys[1], keys[2]});
                }
                return result;
            }
        });  
    }
	
    // Merges rows of the same country, sorts them by traffic and keeps at most maxCount
    @Override
    protected List postProcessor(List<List> multiRes, Integer maxCount)
    {
        // null is passed instead of maxCount, so the limit is applied only below, after rows of
        // the same country are merged.
        List list = super.postProcessor(multiRes, null);

        // A single row is returned unchanged, and an empty list falls through to the else branch
        // and gives an empty result.
        if (list.size()==1)
            return list;
        else
        {
            List<QueryResult> queryResults = new ArrayList<QueryResult>();
            // Equality looks only at the country id, so a repeat is folded into the first entry
            // for that id. For example, (49, 200, 4) and (49, 300, 6) become (49, 500, 10).
            for (Object o : list) 
            {
                QueryResult point = new QueryResult(o);
                if (queryResults.contains(point)) 
                {
                    QueryResult old = queryResults.get(queryResults.indexOf(point));
                    // Both totals unbox, so bytes and packets must be non-null.
                    old.setBytes(old.getBytes() + point.getBytes());
                    old.setPackets(old.getPackets() + point.getPackets());
                } 
                else 
                {
                    queryResults.add(point);
                }
            }

            // Descending by bytes; the stable sort keeps the first-seen order for ties.
            Collections.sort(queryResults, new Comparator<QueryResult>() 
            {
                @Override
                public int compare(QueryResult p1, QueryResult p2) 
                {
                    Long b1 = p1.getBytes();
                    Long b2 = p2.getBytes();
                    if (b2 > b1) {
                        return 1;
                    } else if (b2 < b1) {
                        return -1;
                    }
                    return 0;
                }
            });

            // Keeps the maxCount countries with the most bytes; null keeps all, and 0 keeps none.
            if (maxCount != null && queryResults.size() > maxCount) {
                queryResults = queryResults.subList(0, maxCount);
            }

            // Rebuilds Object arrays in the same column order as the query rows.
            List<Object> res = new ArrayList<Object>();
            for (QueryResult queryResult : queryResults) {
                res.add(queryResult.toObject());
            }
            return res;
        }
    }

    /**
     * Holds one country's running totals; only countryId takes part in equality, so the totals may
     * change while the entry sits in the list.
     */
    private class QueryResult   
    {
        private final Integer countryId;
        private Long bytes;
        private Long packets;

        public QueryResult(Object o)
        {
            // Expects an Integer id, a Long byte count and a Long packet count at indexes 0 to 2;
            // any other types throw ClassCastException.
            Object[] keys = (Object[]) o;

            countryId = (Integer) keys[0];
            bytes = (Long) keys[1];
            packets = (Long) keys[2];
        }

        public Object toObject()
        {
            List<Object> list = new ArrayList<Object>();

            list.add(countryId);
            list.add(bytes);
            list.add(packets);

            return list.toArray();
        }

        /**
         * bytes and packets are left out, so updating them does not move or hide an entry.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // The outer instance enters the hash to stay consistent with equals, which also
            // compares it.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((countryId == null) ? 0 : countryId.hashCode());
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
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (countryId == null) 
            {
                if (other.countryId != null)
                    return false;
            } else if (!countryId.equals(other.countryId))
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

        Long getPackets()
        {
            return packets;
        }

        void setPackets(Long packets)
        {
            this.packets = packets;
        }

        private FunctionGetSubTopSourceCountries getOuterType()
        {
            return FunctionGetSubTopSourceCountries.this;
        }
    }
}
