/*
 * Implements the getSubTopProtocols function, which ranks transport protocols by traffic for one
 * endpoint over a time window and gives the summed bytes and packets of each. The constructor
 * registers an implementation that reads the request parameters and builds a select grouped by
 * protocol and ordered by its total. It runs the select through executeMultiQuery and copies each
 * returned row into a table of protocol, bytes and packets. The postProcessor override, a hook of
 * the base class, merges rows that share a protocol, sorts them by bytes in descending order and
 * trims the list to maxCount. The inner QueryResult class serves as the merge key and accumulator.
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

public class FunctionGetSubTopProtocols extends NetFlowFunctionDefinition
  {
    public static final String NAME = "getSubTopProtocols";
    public static final String DESCRIPTION = "getSubTopProtocols";

    /**
     * Returns the base input format unchanged; no field is added, so no clone is taken.
     */
    public static TableFormat makeInputDataFormat()
    {
        TableFormat result = getFunctionInputDataFormat();

        return result;
    }
	  
    /**
     * The column order must match the positions in each query row: index 0 is the protocol, 1 is
     * bytes and 2 is packets, because execute and toObject copy values by position.
     */
    public static TableFormat makeOutputDataFormat()
    {
        TableFormat result = new TableFormat();

        // Protocol numbers get display labels from the transport protocol map; every column is
        // read-only.
        result.addField(FieldFormat.create("protocol", 'I', Lres.get().getString("protocol")).
                setSelectionValues(NetFlowHelper.getTransportProtocolsMap()).
                setExtendableSelectionValues(true).setReadonly(true));
        result.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
        result.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));

        return result;
    }	
	
    public FunctionGetSubTopProtocols() 
    {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

        setImplementation(new FunctionImplementation()
        {
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, 
                    RequestController request, DataTable parameters) throws ContextException 
            {
                NetFlowContextPlugin.LOGGER.debug("Start Function getSubTopProtocols");

                // Each value is read by field name from the first parameter record, so these names
                // must match the fields of the base input format.
                Integer maxCount = parameters.rec().getInt("maxResults");
                Date startTime = parameters.rec().getDate("startTime");
                Date stopTime = parameters.rec().getDate("endTime");
                Integer direction = parameters.rec().getInt("direction");
                String endpoint = parameters.rec().getString("endpoint");

                // The same alias name goes to the select builder and into ORDER BY, so the two
                // stay in step.
                String total = "total";
                String keyProtocol = NetFlowHelper.prefixKey("protocol");
                String query = makeSubTopSelectQuery(direction, total, keyProtocol);

                // The endpoint condition comes first, and the conditions taken from the request
                // parameters are then added to it.
                String where = makeWhereForEndpoint(endpoint);
                where = NetFlowHelper.makeQueryWhere(where, parameters);

                // Gives one row per protocol, heaviest first; totals of 900, 4000 and 120 come
                // back in the order 4000, 900, 120.
                final String suffix = "GROUP BY " + keyProtocol + " " +
                                "ORDER BY " + total + " DESC";

                List multiRes = executeMultiQuery(query, startTime, stopTime, maxCount, where, suffix);
                DataTable result = new DataTable(getOutputFormat());
                // If the query yields null, the empty table with the output format is returned.
                if (multiRes == null)
                    return result;

                for (Object it : multiRes) 
                {
                    // Each row is an Object array whose first three entries follow the output
                    // column order.
                    Object[] keys = (Object[]) it;
                    result.addRecord(new Object[]{keys[0], keys[1], keys[2]});
                }
                return result;
            }
        });  
    }
    
    // Merges rows of the same protocol, sorts them by traffic and keeps at most maxCount
    @Override
 protected List postProcessor(List<List> multiRes, Integer maxCount)
    {
        // The base step gets null instead of maxCount; the limit is applied below, only after rows
        // of the same protocol have been merged and sorted.
        List list = super.postProcessor(multiRes, null);

        // A single row needs no merging or sorting and is returned as is, while an empty list
        // takes the else branch and yields an empty result.
        if (list.size()==1)
            return list;
        else
        {
            List<QueryResult> queryResults = new ArrayList<QueryResult>();
            // contains and indexOf use QueryResult.equals, which compares only the protocol, so
            // each lookup scans the list. For example, (6, 1000, 10) followed by (6, 500, 5)
            // leaves one entry, (6, 1500, 15).
            for (Object o : list) 
            {
                QueryResult point = new QueryResult(o);
                if (queryResults.contains(point))
                {
                    QueryResult old = queryResults.get(queryResults.indexOf(point));
                    // bytes and packets must be non-null here, since the sums unbox them.
                    old.setBytes(old.getBytes() + point.getBytes());
                    old.setPackets(old.getPackets() + point.getPackets());
                }
                else
                    queryResults.add(point);
            }

            // Sorts by bytes in descending order; Collections.sort is stable, so entries with
            // equal bytes keep their first-seen order.
            Collections.sort(queryResults, new Comparator<QueryResult>() {
                @Override
                public int compare(QueryResult p1, QueryResult p2)
                {
                    Long b1 = p1.getBytes();
                    Long b2 = p2.getBytes();
                    if (b2 > b1) 
                    {
                        return 1;
                    } 
                    else if (b2 < b1) 
                    {
                        return -1;
                    }
                    return 0;
                }
            });

            // Keeps the first maxCount entries, which are the ones with the most bytes; a maxCount
            // of 0 keeps none, and null keeps all.
            if (maxCount != null && queryResults.size() > maxCount) {
                queryResults = queryResults.subList(0, maxCount);
            }

            // Converts back to Object arrays shaped like the query rows, so callers can still read
            // them by position.
            List<Object> res = new ArrayList<Object>();
            for (QueryResult queryResult : queryResults)
            {
                res.add(queryResult.toObject());
            }
            return res;
        }
    }

    /**
     * Accumulator for one protocol: its identity is the protocol alone, while bytes and packets
     * grow as duplicates are merged into it.
     */
    private class QueryResult   
    {
        private final Integer protocol;
        private Long bytes;
        private Long packets;

        public QueryResult(Object o)
        {
            // The row must be an Object array holding an Integer, a Long and a Long at indexes 0
            // to 2, or the casts throw ClassCastException.
            Object[] keys = (Object[]) o;

            protocol = (Integer) keys[0];
            bytes = (Long) keys[1];
            packets = (Long) keys[2];
        }

        public Object toObject()
        {
            List<Object> list = new ArrayList<Object>();

            list.add(protocol);
            list.add(bytes);
            list.add(packets);

            return list.toArray();
        }

        /**
         * Hash and equality leave out bytes and packets, so changing them during a merge does not
         * change how the entry is found.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // The outer instance is part of the hash, matching equals, which rejects entries that
            // belong to another function object.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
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
            if (protocol == null)
            {
                if (other.protocol != null)
                    return false;
            } else if (!protocol.equals(other.protocol))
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

        private FunctionGetSubTopProtocols getOuterType()
        {
            return FunctionGetSubTopProtocols.this;
        }
    }
}
