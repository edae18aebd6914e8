/*
 * Ranks ports by traffic and reports each as an application. The execute implementation runs two
 * grouped queries, one keyed on source port and one on destination port, and the second skips
 * flows whose two ports are equal. It joins the raw rows and hands them to postProcessor, which
 * sums rows sharing a port, sorts them by bytes in descending order and cuts the list to
 * maxResults. Each remaining port becomes an application name when the application-types map has
 * it, or its number as text otherwise, and is written to the output table with extra values taken
 * from the parameters record.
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

public class FunctionGetTopApplications extends NetFlowFunctionDefinition
{
    public static final String NAME = "getTopApplications";
    public static final String DESCRIPTION = "getTopApplications";
    
    /**
     * The input format is the shared base format, unchanged, so the values read in execute
     * (maxResults, startTime, endTime, direction) must be among its fields.
     */
    public static TableFormat makeInputDataFormat()
    {
        TableFormat format = getFunctionInputDataFormat();
        return format;
    }
    
    public static TableFormat makeOutputDataFormat()
    {
        TableFormat format = new TableFormat();
        // The three columns are the application label, the byte total and the packet total, in the
        // same order as the Object[] that execute adds for each row.
        format.addField(FieldFormat.create("app", 'S', Lres.get().getString("application")).setReadonly(true).setEditor("reference"));
        format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
        format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
        
        fillFormat(format);
        
        // The binding fills the options of the app field from a reference expression built on the
        // dashboards endpoint context path.
        String context = makeDashboardsContextPath("endpoint");
        Binding b = new Binding("app#options", getReferenceExpression(context));
        format.addBinding(b);
        
        return format;
    }
    
    public FunctionGetTopApplications()
    {
        // Both format builders are static because they must run before the super constructor call
        // completes.
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
        setImplementation(new FunctionImplementation()
        {
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
            {
                NetFlowContextPlugin.LOGGER.debug("Start Function getTopApplications");
                
                // All inputs come from the first record of the parameters table, and direction is
                // passed to makeTopSelectQuery to choose which byte and packet columns are summed.
                Integer maxCount = parameters.rec().getInt("maxResults");
                Date startTime = parameters.rec().getDate("startTime");
                Date stopTime = parameters.rec().getDate("endTime");
                Integer direction = parameters.rec().getInt("direction");
                
                // This alias for the summed byte column is reused in ORDER BY, so both queries
                // sort by the same aggregate.
                String total = "total";
                
                String keySrc = NetFlowHelper.prefixKey("srcport");
                String querySelect = makeTopSelectQuery(direction, total, keySrc);
                // With keySrc as the prefixed srcport column this gives "GROUP BY <srcport> ORDER
                // BY total DESC", so each row is one port with its totals.
                String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", keySrc, total);
                String where = NetFlowHelper.makeQueryWhere(null, parameters);
                
                // These raw rows are not merged yet, because merging only makes sense once the
                // destination rows are also present.
                List multiResSrc = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
                
                String keyDst = NetFlowHelper.prefixKey("dstport");
                querySelect = makeTopSelectQuery(direction, total, keyDst);
                where = NetFlowHelper.makeQueryWhere(null, keySrc + " <> " + keyDst) + " " + NetFlowHelper.SQL_AND;
                where = NetFlowHelper.makeQueryWhere(where, parameters);
                suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", keyDst, total);
                
                List multiResDst = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
                
                DataTable result = new DataTable(getOutputFormat());
                
                // If either query gives null, an empty table is returned rather than a ranking
                // built from one side only.
                if (multiResSrc == null || multiResDst == null)
                {
                    return result;
                }
                
                // Both lists hold rows shaped [port, bytes, packets], source rows first, so they
                // can be merged by port.
                multiResSrc.addAll(multiResDst);
                List multiRes = postProcessor(multiResSrc, maxCount);
                
                Map<Object, String> applicationTypes = NetFlowHelper.getApplicationTypesFromCommonTablesMap();
                for (Object o : multiRes)
                {
                    Object[] keys = (Object[]) o;
                    
                    // keys[0] must be an Integer for the map lookup to match. A port missing from
                    // the map is shown as its number, for example 8443 becomes "8443".
                    Integer port = (Integer) keys[0];
                    String strApp = port.toString();
                    if (applicationTypes.containsKey(port))
                    {
                        strApp = applicationTypes.get(port);
                    }
                    
                    // The current port is written into the parameters record just before
                    // addValuesToRecord receives it, so each output row sees its own port. The
                    // value is overwritten on every pass.
                    parameters.rec().setValue("port", port);
                    
                    // The array order must match the output columns: app, bytes, packets.
                    addValuesToRecord(result.addRecord(new Object[] {strApp, keys[1], keys[2]}), parameters);
                }
                
                return result;
            }
        }); 
    }
    
    // when data in multiRes contains a repetition of (srcport, bytes, packets) and (dstport, bytes, packets),
    // we must calculate the sum of traffic for entries with the duplicate keys (srcport == dstport)
    @Override
    protected List postProcessor(List<List> multiRes, Integer maxCount)
    {
        // Null is passed instead of maxCount, so the cut is left to the end of this method, after
        // duplicate ports have been summed.
        List list = super.postProcessor(multiRes, null);
        
        // A single row has nothing to merge and is returned as it is.
        if (list.size() == 1)
        {
            return list;
        }
        
        // contains and indexOf rely on QueryResult.equals, which compares ports only, so later
        // rows fold into the first one seen. For example, (80, 100, 2) from the source side and
        // (80, 50, 1) from the destination side become (80, 150, 3).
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
        
        // The order is descending by bytes and packets are ignored. Collections.sort is stable, so
        // ties keep their merge order.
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
        
        // subList returns a view of the first maxCount entries, which is only read below.
        if (maxCount != null && queryResults.size() > maxCount)
        {
            queryResults = queryResults.subList(0, maxCount);
        }
        
        // The merged entries are turned back into Object[] rows shaped like the query rows that
        // execute expects.
        List<Object> res = new ArrayList<>();
        for (QueryResult queryResult : queryResults)
        {
            res.add(queryResult.toObject());
        }
        
        return res;
    }
    
    /**
     * Holds the running totals for one port. Identity depends only on the port and the enclosing
     * instance, so bytes and packets can be updated while the entry sits in the list.
     */
    private class QueryResult
    {
        private final Integer port;
        
        private Long bytes;
        private Long packets;
        
        public QueryResult(Object o)
        {
            Object[] keys = (Object[]) o;
            this.port = (Integer) keys[0];
            this.bytes = (Long) keys[1];
            this.packets = (Long) keys[2];
        }
        
        public Object toObject()
        {
            List<Object> list = new ArrayList<>();
            list.add(this.port);
            list.add(this.bytes);
            list.add(this.packets);
            
            return list.toArray();
        }
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // The enclosing instance is part of both hash and equality. Every entry made in one
            // postProcessor call shares the same enclosing instance, so in practice only the port
            // decides.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((port == null) ? 0 : port.hashCode());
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
            if (port == null)
            {
                if (other.port != null)
                    return false;
            }
            else if (!port.equals(other.port))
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
        private FunctionGetTopApplications getOuterType()
        {
            return FunctionGetTopApplications.this;
        }
    }
}
