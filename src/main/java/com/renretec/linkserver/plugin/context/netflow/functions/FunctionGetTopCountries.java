/*
 * Ranks countries by traffic. The execute implementation runs one query grouped by source country
 * and one grouped by destination country. Both skip rows whose country column is 0, and the
 * destination query also skips flows whose two countries are equal. The raw rows are joined and
 * passed to postProcessor, which sums rows with the same country code, sorts them by bytes in
 * descending order and cuts the list to maxCount. Each code is then replaced by its name from the
 * countries map when present, and written to the output table together with values added from the
 * parameters record.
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

public class FunctionGetTopCountries extends NetFlowFunctionDefinition
{
    public static final String NAME = "getTopCountries";
    public static final String DESCRIPTION = "getTopCountries";

    public static final String FOF_COUNTRY_NAME = "countryName";
    
    public static TableFormat makeInputDataFormat()
    {
        TableFormat format = getFunctionInputDataFormat();
        return format;
    }
    
    public static TableFormat makeOutputDataFormat()
    {
        TableFormat format = new TableFormat();
        // The three columns are the country label, the byte total and the packet total, in the
        // order execute adds them.
        format.addField(FieldFormat.create(FOF_COUNTRY_NAME, 'S', Lres.get().getString("country")).setEditor("reference").setReadonly(true));
        format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
        format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
        
        fillFormat(format);
        
        String context = makeDashboardsContextPath("endpoint");
        // The binding fills the options of the countryName field from a reference expression on
        // the dashboards endpoint context path.
        Binding b = new Binding("countryName#options", getReferenceExpression(context));
        format.addBinding(b);
        
        return format;
    }
    
    public FunctionGetTopCountries()
    {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);
        setImplementation(new FunctionImplementation()
        {
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
            {
                NetFlowContextPlugin.LOGGER.debug("Start Function getTopCountries");
                
                // All inputs come from the first record of the parameters table, and direction
                // chooses the summed columns in makeTopSelectQuery.
                Integer maxCount = parameters.rec().getInt("maxResults");
                Date startTime = parameters.rec().getDate("startTime");
                Date stopTime = parameters.rec().getDate("endTime");
                Integer direction = parameters.rec().getInt("direction");
                
                String total = "total";
                
                String keySrc = NetFlowHelper.prefixKey("srccountry");
                String querySelect = makeTopSelectQuery(direction, total, keySrc);
                // A condition comparing the source country column with 0 comes first, followed by
                // SQL_AND, so that the parameter filters added by the next call join it.
                String where = NetFlowHelper.makeQueryWhere("", keySrc + "<> ", "0") + " " + NetFlowHelper.SQL_AND;
                where = NetFlowHelper.makeQueryWhere(where, parameters);               
                // The grouping makes each row one source country with its totals, ordered by the
                // total alias.
                String suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", keySrc, total);
                
                // These raw rows stay unmerged until the destination rows are also available.
                List multiResSrc = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
                
                String keyDst = NetFlowHelper.prefixKey("dstcountry");
                // Below, the destination query skips rows with country 0 and flows that stay
                // within one country. The source query already counted such a flow, so it is not
                // counted again after the merge.
                querySelect = makeTopSelectQuery(direction, total, keyDst);
                where = NetFlowHelper.makeQueryWhere("", keyDst + "<> ", "0") + " " + NetFlowHelper.SQL_AND;
                where = where + " " + keySrc + " <> " + keyDst + " " + NetFlowHelper.SQL_AND;
                
                where = NetFlowHelper.makeQueryWhere(where, parameters);
                
                suffix = String.format("GROUP BY %1$s ORDER BY %2$s DESC", keyDst, total);
                
                // Both lists share the row shape [country, bytes, packets], which postProcessor
                // relies on.
                List multiResDst = executeMultiQueryWithoutPostProcessor(querySelect, startTime, stopTime, maxCount, where, suffix);
                
                DataTable result = new DataTable(getOutputFormat());
                
                // If either query gives null, an empty table is returned.
                if (multiResSrc == null || multiResDst == null)
                {
                    return result;
                }
                
                multiResSrc.addAll(multiResDst);
                // postProcessor merges the source and destination rows, sorts them and applies
                // maxCount.
                List multiRes = postProcessor(multiResSrc, maxCount);
                
                // keys[0] must be an Integer for the lookup to match. A code missing from the map
                // is shown as its number as text.
                Map<Object, String> countries = NetFlowHelper.getCountriesMap();
                for (Object o : multiRes)
                {
                    Object[] keys = (Object[]) o;
                    
                    Integer country = (Integer) keys[0];
                    String strCountry = country.toString();
                    if (countries.containsKey(country))
                    {
                        strCountry = countries.get(country);
                    }
                    
                    // The numeric code, not the display name, is written into the parameters
                    // record before addValuesToRecord receives it, and it is overwritten on every
                    // pass.
                    parameters.rec().setValue("country", country);
                    
                    // The array order must match the output columns: countryName, bytes, packets.
                    addValuesToRecord(result.addRecord(new Object[] {strCountry, keys[1], keys[2]}), parameters);
                }
                
                return result;
            }
        }); 
    }
    
    @Override
    protected List postProcessor(List<List> multiRes, Integer maxCount)
    {
        // Null is passed instead of maxCount, so the cut happens only after duplicate countries
        // have been summed.
        List list = super.postProcessor(multiRes, null);
        
        // A single row has nothing to merge and is returned unchanged.
        if (list.size() == 1)
        {
            return list;
        }
        
        // Entries are matched by country code through QueryResult.equals. For example, (7, 100, 2)
        // from the source side and (7, 40, 1) from the destination side become (7, 140, 3).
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
        
        // The order is descending by bytes, and the stable sort keeps ties in their merge order.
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
        
        // The entries are turned back into Object[] rows shaped [country, bytes, packets] for
        // execute.
        List<Object> res = new ArrayList<>();
        for (QueryResult queryResult : queryResults)
        {
            res.add(queryResult.toObject());
        }
        
        return res;
    }
    
    /**
     * Holds the running totals for one country code. Identity depends on the code and the
     * enclosing instance only, so the totals can be updated in place.
     */
    private class QueryResult
    {
        private final Integer country;
        
        private Long bytes;
        private Long packets;
        
        public QueryResult(Object o)
        {
            Object[] keys = (Object[]) o;
            this.country = (Integer) keys[0];
            this.bytes = (Long) keys[1];
            this.packets = (Long) keys[2];
        }
        
        public Object toObject()
        {
            List<Object> list = new ArrayList<>();
            list.add(this.country);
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
            // postProcessor call share it, so only the country decides.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((country == null) ? 0 : country.hashCode());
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
            if (country == null)
            {
                if (other.country != null)
                    return false;
            }
            else if (!country.equals(other.country))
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
        private FunctionGetTopCountries getOuterType()
        {
            return FunctionGetTopCountries.this;
        }
    }
}
