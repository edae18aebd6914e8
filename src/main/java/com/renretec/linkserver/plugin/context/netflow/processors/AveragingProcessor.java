/*
 * Moves grouped flow records from one database table to the next along a chain of processors, and
 * answers time-range queries across that chain. Each instance owns the table called name.
 * completed() stores flows handed down from earlier in the chain. Later, interrupt() groups this
 * table's rows up to a cut-off time, copies the biggest groups into nextProcessor's table and
 * deletes the originals, all in one transaction. The parent link set by BaseProcessor's
 * constructor lets a processor add up the periods of every node above it. That sum fixes both the
 * cut-off for packing and the time window each table is expected to cover.
 */
package com.renretec.linkserver.plugin.context.netflow.processors;

import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.interfaces.CompleteListener;
import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.CacheMode;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class AveragingProcessor extends BaseProcessor implements CompleteListener
{
    public static final String NAME = "averager";
    /**
     * Number of flows buffered before a batch is written to the next table in performer().
     */
    private static final int FLOW_LIST_INITIAL_SIZE = 1024;
    
    /**
     * Share of total traffic, in percent, that is dropped from the smallest groups when packing.
     * The first performer() run turns null into 0, and the field keeps that value afterwards.
     */
    private Float removePercent;
    
    /**
     * Passing nextChain makes this processor its parent (set in BaseProcessor), so the chain has
     * to be built from the last table backwards.
     */
    public AveragingProcessor(String name, Long period, Float removePercent,
            AveragingProcessor nextChain)
    {
        super(name, period, nextChain);
        
        this.removePercent = removePercent;
    }
    
    /**
     * Persists the handed-over flows into this processor's own table through the generic DAO; a
     * DaoException is logged and not rethrown, so the caller carries on.
     */
    @Override
    public void completed(Set<Flow> flows)
    {
        try
        {
            Server.getDaoFactory().getGenericDao().save(name, NetFlowHelper.flowsToPersistentEvents(flows));
        }
        catch (DaoException ex)
        {
            NetFlowContextPlugin.LOGGER.error(ex);
        }
    }
    
    /**
     * The last table in the chain has nowhere to pack into, so it keeps its rows. For the others
     * the pack run is timed, and any DaoException from it is logged at debug level.
     */
    @Override
    public void interrupt()
    {
        NetFlowContextPlugin.LOGGER.debug("Interrupt for '" + name + "' table");
        
        if (nextProcessor == null)
            return;
        try
        {
            long start = System.currentTimeMillis();
            performer();
            NetFlowContextPlugin.LOGGER.debug("Performer execute: " + (System.currentTimeMillis() - start) + " ms");
        }
        catch (DaoException ex)
        {
            NetFlowContextPlugin.LOGGER.debug(ex);
        }
    }
    
    private void performer() throws DaoException
    {
        // The cut-off is now minus the sum of periods from this processor up to the chain root,
        // e.g. a root period of 60000 ms and this period of 3600000 ms give now minus 3660000 ms.
        // If any period in that chain is null, the cut-off stays at the epoch.
        Long delays = calculateAllDelays(this);
        Date stopTime = new Date(0);
        
        if (delays != null)
            stopTime = new Date(System.currentTimeMillis() - delays);
        
        String total = "total";
        
        HibernateDaoFactory daoFactory = (HibernateDaoFactory) Server.getDaoFactory().getSqlDaoFactory();
        Session session = daoFactory.currentSession();
        Transaction tx = null;
        
        try
        {
            // Zero-based positions of SUM(inbytes) and SUM(outbytes) in the SELECT list below,
            // after MIN(creationtime), sensor, srcaddr, dstaddr, inif and outif; they must change
            // if the column order does.
            int fieldInBytesIndex = 6;
            int fieldOutBytesIndex = 7;
            
            tx = session.beginTransaction();
            // Collapses rows that share all key columns into one group, summing bytes and packets,
            // keeping the earliest times, and exposing the combined byte total as the sort key.
            String queryString = "SELECT MIN(creationtime),"
                    + NetFlowHelper.prefixKey("sensor") + "," + NetFlowHelper.prefixKey("srcaddr") + ","
                    + NetFlowHelper.prefixKey("dstaddr") + "," + NetFlowHelper.prefixKey("inif")
                    + "," + NetFlowHelper.prefixKey("outif") + ",SUM(" + NetFlowHelper.prefixKey("inbytes") + "),SUM("
                    + NetFlowHelper.prefixKey("outbytes") + "),SUM(" + NetFlowHelper.prefixKey("inpackets") + "),SUM("
                    + NetFlowHelper.prefixKey("outpackets") + "),MIN(" + NetFlowHelper.prefixKey("starttime")
                    + "),MIN(" + NetFlowHelper.prefixKey("endtime") + "),"
                    + NetFlowHelper.prefixKey("srcport") + "," + NetFlowHelper.prefixKey("dstport")
                    + "," + NetFlowHelper.prefixKey("protocol") + "," + NetFlowHelper.prefixKey("srctos")
                    + "," + NetFlowHelper.prefixKey("dsttos") + "," + NetFlowHelper.prefixKey("srcas")
                    + "," + NetFlowHelper.prefixKey("dstas") + "," + NetFlowHelper.prefixKey("srcmask")
                    + "," + NetFlowHelper.prefixKey("dstmask") + "," + NetFlowHelper.prefixKey("srccountry")
                    + "," + NetFlowHelper.prefixKey("dstcountry") + "," + NetFlowHelper.prefixKey("parser")
                    + ",SUM(" + NetFlowHelper.prefixKey("inbytes") + "+" + NetFlowHelper.prefixKey("outbytes")
                    + ") AS " + total + " FROM " + name;
                                    
            // The time condition has no start and ends at stopTime, the same arguments
            // removeEventsFrom uses, so the delete later covers the rows read here.
            queryString = NetFlowHelper.makeQueryWhere(queryString, (Date) null, stopTime);
            
            queryString += " GROUP BY " + NetFlowHelper.prefixKey("sensor") + "," + NetFlowHelper.prefixKey("srcaddr") + ","
                    + NetFlowHelper.prefixKey("dstaddr") + "," + NetFlowHelper.prefixKey("inif")
                    + "," + NetFlowHelper.prefixKey("outif") + "," + NetFlowHelper.prefixKey("srcport")
                    + "," + NetFlowHelper.prefixKey("dstport") + "," + NetFlowHelper.prefixKey("protocol")
                    + "," + NetFlowHelper.prefixKey("srctos") + "," + NetFlowHelper.prefixKey("dsttos")
                    + "," + NetFlowHelper.prefixKey("srcas") + "," + NetFlowHelper.prefixKey("dstas")
                    + "," + NetFlowHelper.prefixKey("srcmask") + "," + NetFlowHelper.prefixKey("dstmask")
                    + "," + NetFlowHelper.prefixKey("srccountry") + "," + NetFlowHelper.prefixKey("dstcountry")
                    + "," + NetFlowHelper.prefixKey("parser");
            // Largest groups come first, which the second pass relies on to keep the heaviest
            // traffic and stop before the smallest.
            queryString += " ORDER BY " + total + " DESC";
                        
            Query query = session.createQuery(queryString);

            // A scrollable cursor lets the rows be walked twice without loading them all at once;
            // IGNORE keeps these reads away from Hibernate's second-level cache.
            ScrollableResults results = query.setCacheMode(CacheMode.IGNORE).scroll();
            
            // A null percentage means nothing is dropped.
            if(removePercent == null)
                removePercent = (float) 0;
            
            int countResults = 0;
            long MaxSize = 0;
            
            // First pass: total traffic of all grouped flows
            while (results.next())
            {
                countResults++;
                MaxSize += (Long) results.get(fieldInBytesIndex);
                MaxSize += (Long) results.get(fieldOutBytesIndex);
            }
            
            // Example: groups totalling 10000 bytes with removePercent 20 leave MaxSize = 10000 -
            // 2000 = 8000 bytes to copy forward.
            MaxSize -= (long) (MaxSize * removePercent / 100f);
                                                
            long currentSize = 0;
            int countResults2 = 0;

            String nextTableName = nextProcessor.getName();

            // A capacity of 1025 with load factor 1 lets the set reach the 1024-flow batch size
            // without rehashing.
            Set<Flow> flows = new HashSet(FLOW_LIST_INITIAL_SIZE + 1, 1);
            
            // Second pass: move the largest flows to the next table until the size limit is reached
            if (results.first())
            {                
                // results.first() rewinds the cursor to the largest group, because the first pass
                // left it past the end. With no rows at all, nothing is copied, deleted or
                // committed.
                do
                {
                    countResults2++;

                    currentSize += (Long) results.get(fieldInBytesIndex);
                    currentSize += (Long) results.get(fieldOutBytesIndex);
                    
                    // The group that pushes the running total past MaxSize is not copied, and
                    // neither is any smaller one after it. With MaxSize 8000 and groups of 5000,
                    // 2500, 1500 and 1000 bytes, only the first two are copied.
                    if (currentSize > MaxSize)                    
                        break;
                    
                    
                    Flow flow = new Flow(results);
                    flows.add(flow);
                    
                    // Writing every 1024 flows keeps the in-memory batch bounded. The saves join
                    // the open transaction, so none of them is visible until the commit.
                    if (flows.size() == FLOW_LIST_INITIAL_SIZE)
                    {
                        saveEventsTo(session, nextTableName, flows);
                        flows.clear();
                    }
                                            
                }
                while (results.next());
                
                NetFlowContextPlugin.LOGGER.debug("Averager '" + name + "': Remove pack " + (countResults - countResults2) + " of " + countResults + " flows");
                
                // Flush the final partial batch before the source rows are deleted.
                if(!flows.isEmpty())
                {
                    saveEventsTo(session, nextTableName, flows);
                    flows.clear();
                }
                
                // Deletes every row in the window from this table, both the groups just copied and
                // those dropped by removePercent, so copied rows are not kept in two tables.
                int removed = removeEventsFrom(session, name, stopTime);
                NetFlowContextPlugin.LOGGER.debug("Removed non packed flows: " + removed);
                
                // The copies and the deletion commit together; an exception before this point
                // rolls both back.
                tx.commit();
                
                return;
            }
        }
        catch (Exception ex)
        {
            // Any failure rolls back the copy and delete together and is rethrown as a
            // DaoException, which interrupt() logs.
            NetFlowContextPlugin.LOGGER.debug(ex);

            if (tx != null)
                rollbackTransaction(tx);
            
            throw new DaoException(Lsres.get().getString("daoSaveObjectErr") + ex.getMessage(), ex);
        }
        finally
        {
            // The session is closed on every path, including the empty-result path and the error
            // path.
            daoFactory.closeSession();
        }
    }
    
    /**
     * Adds the periods of processor and each ancestor up to the root, and returns null as soon as
     * any of them is null. Example: a root of 60000 ms, a middle averager of 3600000 ms and this
     * one of 86400000 ms give 90060000 ms.
     */
    private Long calculateAllDelays(BaseProcessor processor)
    {
        if(processor.getParentProcessor() != null)
        {
            if(processor.getPeriod() == null)
                return null;
            
            Long sum = calculateAllDelays(processor.getParentProcessor());
            
            if(sum == null)
                return null;
            
            return processor.getPeriod() + sum;
        }
        
        return processor.getPeriod();
    }
    
    /**
     * Converts flows to persistent events and saves each under the entity name tableName in the
     * caller's session, so the writes belong to whatever transaction that session has open.
     */
    public void saveEventsTo(Session session, String tableName, Set<Flow> flows)
    {
        List events = NetFlowHelper.flowsToPersistentEvents(flows);

        for (Object obj : events)        
            session.save(tableName, obj);                               
    }
    
    /**
     * Bulk HQL delete on the entity where, using the same time condition as the select in
     * performer(); returns the number of rows removed.
     */
    private int removeEventsFrom(Session session, String where, Date stopTime)
    {
        String queryString = "DELETE FROM " + where;
        queryString = NetFlowHelper.makeQueryWhere(queryString, (Date) null, stopTime);

        Query query = session.createQuery(queryString);
        return query.executeUpdate();
    }
    
    /**
     * Only an active transaction is rolled back. A failing rollback is only logged, so the
     * exception that caused it stays the one that is thrown.
     */
    protected void rollbackTransaction(Transaction transaction)
    {
        if (transaction != null && transaction.isActive())
        {
            try
            {
                transaction.rollback();
            }
            catch (HibernateException ex)
            {
                NetFlowContextPlugin.LOGGER.fatal("Error rolling back transaction", ex);
            }
        }
    }
    
    /**
     * Gathers results from this table and every table after it into resultList, with one inner
     * list per table that returned rows. Tables farther down the chain are added first, and this
     * table is queried only when the requested range overlaps the window it is expected to hold.
     */
    @Override
    public List executeSelectQuery(QueryParameters parameters, List<List> resultList)
    {
        if(resultList == null)
            resultList = new ArrayList<List>();
        
        // The window ends at now minus the periods of all ancestors; a null period above makes
        // that unknown, and the whole call returns null.
        long currentStop = System.currentTimeMillis();
      
        if(getParentProcessor() != null)
        {
            Long parentDelay = calculateAllDelays(getParentProcessor());
                    
            if(parentDelay == null)
            {
                NetFlowContextPlugin.LOGGER.debug("Error delay settings initialization in AveragingProcessor");
                return null;
            }
            currentStop -= parentDelay;
        }
        
        long currentStart = 0;
        
        // The window reaches back two periods: with a parent delay of 60000 ms and a period of
        // 3600000 ms, it spans now-7260000 to now-60000 ms. Without a period it starts at the
        // epoch.
        if(getPeriod() != null)        
            currentStart = currentStop - 2 * getPeriod();
                
        // Missing request bounds default to a start at the epoch and an end at now.
        long stop = System.currentTimeMillis();
        if(parameters.getStopTime() != null)
            stop = parameters.getStopTime().getTime();
        
        long start = 0;
        if(parameters.getStartTime() != null)
            start = parameters.getStartTime().getTime();
        
        // Later tables are queried first, so their inner lists come before this table's; a null
        // answer from them leaves the list as it was.
        if(getNextProcessor() != null)
        {
            List nextList = getNextProcessor().executeSelectQuery(parameters, resultList);
            if(nextList != null)
                resultList = nextList;
        }
        
        // If [start, stop] and [currentStart, currentStop] do not overlap, this table's query is
        // skipped.
        if(stop < currentStart || start > currentStop)
            return resultList;
                                                    
        String query = parameters.makeQuery(name);        
                
        NetFlowContextPlugin.LOGGER.debug("Query: " + query);
        
        try
        {
            // A missing maxCount is passed as -1. Query errors are logged, and the list gathered
            // so far is still returned.
            List res = Server.getDaoFactory().getGenericDao().executeHqlSelectQuery(query, parameters.getMaxCount() != null ? parameters.getMaxCount() : -1, null);
            
            if (res != null && !res.isEmpty())
                resultList.add(res);
        }
        catch (DaoException ex)
        {
            NetFlowContextPlugin.LOGGER.warn(ex);
        }
        
        return resultList;
    }    
}
