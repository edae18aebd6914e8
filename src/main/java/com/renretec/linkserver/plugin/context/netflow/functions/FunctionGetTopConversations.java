/*
 * Ranks source and destination address pairs by traffic. The execute implementation builds one
 * query grouped by both address columns, with the summed bytes and packets chosen by direction,
 * and runs it through executeMultiQuery. Each returned row has its addresses resolved to host
 * names, which are joined into a conversation description and written to the output table.
 * postProcessor merges rows that have the same ordered pair, sorts them by bytes in descending
 * order and cuts the list to maxCount. Because the key is ordered, the pair (a, b) and the pair
 * (b, a) stay separate entries.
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
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FunctionGetTopConversations extends NetFlowFunctionDefinition
{
    public static final String NAME = "getTopConversations";
    public static final String DESCRIPTION = "getTopConversations";

    public static final String FOF_CONVERSATION = "conversation";
    
    public static TableFormat makeInputDataFormat()
    {
        TableFormat format = getFunctionInputDataFormat();
        return format;
    }
    
    public static TableFormat makeOutputDataFormat()
    {
        TableFormat format = new TableFormat();
        // The conversation column holds the description text built from the two resolved names,
        // not the raw addresses.
        format.addField(FieldFormat.create(FOF_CONVERSATION, 'S', Lres.get().getString(FOF_CONVERSATION)).setEditor("reference").setReadonly(true));
        format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
        format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
        
        fillFormat(format);
        
        String context = makeDashboardsContextPath("endpoint");
        // The binding fills the options of the conversation field from a reference expression on
        // the dashboards endpoint context path.
        Binding b = new Binding("conversation#options", getReferenceExpression(context));
        format.addBinding(b);
        
        return format;
    }
    
    public FunctionGetTopConversations()
    {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
        setImplementation(new FunctionImplementation()
        {
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
            {
                NetFlowContextPlugin.LOGGER.debug("Start Function getTopConversations");
                
                // All inputs are read from the first record of the parameters table. direction
                // decides which byte and packet columns makeSelectQuery sums.
                Integer maxCount = parameters.rec().getInt("maxResults");
                Date startTime = parameters.rec().getDate("startTime");
                Date stopTime = parameters.rec().getDate("endTime");
                Integer direction = parameters.rec().getInt("direction");
                
                String total = "total";
                String keySrc = NetFlowHelper.prefixKey("srcaddr");
                String keyDst = NetFlowHelper.prefixKey("dstaddr");
                
                // The select is built by the implementation's own makeSelectQuery because it needs
                // two key columns. Each row has the shape [src, dst, total bytes, packets].
                String query = makeSelectQuery(direction, total, keySrc, keyDst);
                
                String where = NetFlowHelper.makeQueryWhere(null, parameters);
                // The positional indices put the two address columns in GROUP BY and the total in
                // ORDER BY, giving "GROUP BY <srcaddr>, <dstaddr> ORDER BY total DESC".
                String suffix = String.format("GROUP BY %2$s, %3$s ORDER BY %1$s DESC", total, keySrc, keyDst);
                
                // One query is enough here, because each grouped row already carries both
                // endpoints.
                List multiRes = executeMultiQuery(query, startTime, stopTime, maxCount, where, suffix);
                
                DataTable result = new DataTable(getOutputFormat());
                
                // A null result gives an empty output table.
                if (multiRes == null)
                {
                    return result;
                }
                
                for (Object o : multiRes)
                {
                    Object[] keys = (Object[]) o;
                    
                    // Both keys are cast to String before resolving. The resolved names are
                    // written into the parameters record so that addValuesToRecord sees the
                    // current pair, and they are overwritten on every pass.
                    String srcAddr = DnsHostResolver.get().getHostNameWithWidgets((String) keys[0]);
                    String dstAddr = DnsHostResolver.get().getHostNameWithWidgets((String) keys[1]);
                    parameters.rec().setValue("srcAddr", srcAddr);
                    parameters.rec().setValue("dstAddr", dstAddr);
                    
                    // keys[2] and keys[3] are the summed bytes and packets, and they fill the
                    // output columns in order.
                    addValuesToRecord(result.addRecord(new Object[] {NetFlowHelper.getConversationDescription(srcAddr, dstAddr), keys[2], keys[3]}), parameters);
                }
                
                return result;
            }
            
            // Direction 0 sums the in columns, 1 the out columns, and 2 adds in and out for each
            // flow before summing. For direction 2 the result is "SELECT src, dst, SUM(inbytes +
            // outbytes) AS total, SUM(inpackets + outpackets)".
            public String makeSelectQuery(Integer direction, String total, String keySrc, String keyDst)
            {
                String inBytes = NetFlowHelper.prefixKey("inbytes");
                String outBytes = NetFlowHelper.prefixKey("outbytes");
                String inPackets = NetFlowHelper.prefixKey("inpackets");
                String outPackets = NetFlowHelper.prefixKey("outpackets");
                
                // direction: 0 - incoming, 1 - outgoing, 2 - both
                if (direction.intValue() == 0)
                {
                    // The packet sum has no alias and is read by its position in the row.
                    return String.format("SELECT %1$s, %2$s, SUM(%3$s) AS %4$s, SUM(%5$s)", keySrc, keyDst, inBytes, total, inPackets);
                }
                else if (direction.intValue() == 1)
                {
                    return String.format("SELECT %1$s, %2$s, SUM(%3$s) AS %4$s, SUM(%5$s)", keySrc, keyDst, outBytes, total, outPackets);
                }
                else if (direction.intValue() == 2)
                {
                    return String.format("SELECT %1$s, %2$s, SUM(%3$s + %4$s) AS %5$s, SUM(%6$s + %7$s)", keySrc, keyDst, inBytes, outBytes, total, inPackets, outPackets);
                }
                else
                {
                    // Any other direction value is logged and null is returned as the query text.
                    NetFlowContextPlugin.LOGGER.error("Unknown direction type");
                    return null;
                }
            }
        }); 
    }
    
    @Override
    protected List postProcessor(List<List> multiRes, Integer maxCount)
    {
        // Null is passed instead of maxCount, so the cut happens only after rows with the same
        // pair have been summed.
        List list = super.postProcessor(multiRes, null);
        
        // A single row has nothing to merge and is returned unchanged.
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
                old.setBytes(old.getBytes() + point.getBytes());
                old.setPackets(old.getPackets() + point.getPackets());
            }
            else
            {
                queryResults.add(point);
            }
        }
        
        // The order is descending by bytes. Collections.sort is stable, so pairs with equal bytes
        // keep their merge order.
        Collections.sort(queryResults, new Comparator<QueryResult>()
        {
            @Override
            public int compare(QueryResult p1, QueryResult p2)
            {
                Long b1 = p1.getBytes();
                Long b2 = p2.getBytes();
                
                if (b2 > b1)
                {
                    return 1;
                } else if (b2 < b1)
                {
                    return -1;
                } else
                {
                    return 0;
                }
            }
            
        });
        
        // subList keeps only the first maxCount entries, as a view that is only read below.
        if (maxCount != null && queryResults.size() > maxCount)
        {
            queryResults = queryResults.subList(0, maxCount);
        }
        
        // The entries are turned back into Object[] rows shaped [src, dst, bytes, packets].
        List<Object> res = new ArrayList<>();
        for (QueryResult queryResult : queryResults)
        {
            res.add(queryResult.toObject());
        }
        
        return res;
    }
    
    /**
     * Holds the running totals for one ordered address pair. Identity depends on src, dst and the
     * enclosing instance, so the totals can change while the entry sits in the list.
     */
    private class QueryResult
    {
        private final String src;
        private final String dst;
        
        private Long bytes;
        private Long packets;
        
        public QueryResult(Object o)
        {
            Object[] keys = (Object[]) o;
            // String.valueOf turns a null address into the text "null", so src and dst are never
            // null here, and rows with null addresses merge with each other.
            this.src = String.valueOf(keys[0]);
            this.dst = String.valueOf(keys[1]);
            // Bytes sit at index 2 and packets at index 3, after the two address columns in the
            // query row.
            this.bytes = (Long) keys[2];
            this.packets = (Long) keys[3];
        }
        
        public Object toObject()
        {
            List<Object> list = new ArrayList<>();
            list.add(this.src);
            list.add(this.dst);                    
            list.add(this.bytes);
            list.add(this.packets);
            
            return list.toArray();
        }
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // The enclosing instance is part of the hash and of equals. Entries from one
            // postProcessor call share it, so only src and dst decide.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((src == null) ? 0 : src.hashCode());
            result = prime * result + ((dst == null) ? 0 : dst.hashCode());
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
            if (src == null)
            {
                if (other.src != null)
                    return false;
            }
            else if (!src.equals(other.src))
                return false;
            if (dst == null)
            {
                if (other.dst != null)
                    return false;
            }
            else if (!dst.equals(other.dst))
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
        
        /**
         * Gives the enclosing function instance to equals and hashCode.
         */
        private FunctionGetTopConversations getOuterType()
        {
            return FunctionGetTopConversations.this;
        }
    }
}
