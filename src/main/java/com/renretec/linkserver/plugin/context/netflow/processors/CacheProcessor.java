/*
 * Collects incoming flow packets in memory, merging repeated flows and skipping those from
 * disabled sensors or interfaces, then hands the set to the first AveragingProcessor in the chain.
 * A hand-over happens when the set reaches maxSize and whenever interrupt() is called. Before it,
 * the smallest flows carrying removePercent of the traffic are dropped, and addresses may be
 * replaced by cached host names. One ReentrantLock guards the flow set and the duplicate counter
 * across adding, flushing and interrupt().
 */
package com.renretec.linkserver.plugin.context.netflow.processors;

import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;
import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CacheProcessor extends BaseProcessor
{
    public static final String NAME = "cache";

    /**
     * Ordered by descending total bytes, which removeSmallestFlows relies on to find the smallest
     * flows at the end.
     */
    private final Set<Flow> flows;

    /**
     * Flow count that triggers a hand-over; it defaults to 1000 when the configured value is null.
     */
    private final long maxSize;

    private Float removePercent;
    
    /**
     * Number of merges since the last hand-over; it is reported at debug level and then reset.
     */
    private int duplicatedHash = 0;

    TotalBytesFlowComparator comparator = new TotalBytesFlowComparator();
    
    /**
     * Reentrant, so completeAdding and performer can take it again while add already holds it.
     */
    private final Lock lock = new ReentrantLock();

    public CacheProcessor(Long period, Long maxSize, Float removePercent,
            AveragingProcessor nextChain)
    {
        super(NAME, period, nextChain);
        
        if (maxSize == null)
        {
            NetFlowContextPlugin.LOGGER.warn("Error initializing 'maxSize' value !");
            maxSize = (long) 1000;
        }

        this.maxSize = maxSize;
        this.removePercent = removePercent;
        // Sorted by descending total bytes. Distinct flows with equal totals are ordered by
        // identity, so the set keeps each of them.
        flows = new TreeSet<Flow>(new Comparator<Flow>()
        {
            @Override
            public int compare(Flow f1, Flow f2)
            {
                int result = comparator.compare(f1, f2);
                if (result != 0 || f1 == f2)
                    return result;
                return Integer.compare(System.identityHashCode(f1), System.identityHashCode(f2));
            }
        });
    }

    public void add(FlowPacket packet)
    {
        lock.lock();
        try
        {            
            List<Flow> packetFlows = packet.getFlows();

            if(packetFlows != null)
            {
                for (Flow flow : packetFlows)
                {                
                    String sensor = flow.getSensor();
                    Integer inif = flow.getInIf();
                    Integer outif = flow.getOutIf();

                    // Addresses are queued for DNS lookup before filtering, so flows from disabled
                    // sensors are still resolved.
                    DnsHostResolver.get().addForResolving( flow.getSrcAddr());
                    DnsHostResolver.get().addForResolving( flow.getDstAddr());

                    // Flows are not kept when their sensor is disabled or when either their input
                    // or output interface is disabled.
                    if(FlowFilterProcessor.get().isDisabled(sensor, inif, outif))
                        continue;

                    duplicatedHash += addAndPack(flows, flow);
                }

                // The size check runs once per packet, so the set can grow past maxSize by up to
                // one packet's flows before it is handed over.
                completeAdding();
            }
        }
        catch(Exception ex)
        {
            NetFlowContextPlugin.LOGGER.debug(ex);
        }
        finally
        {
            lock.unlock();
        }
    }

    private void completeAdding()
    {
        if (flows.size() >= maxSize)
        {            
            lock.lock();
            
            try
            {
                // Without a next processor, the collected flows are discarded.
                if(nextProcessor == null)
                    flows.clear();
                else
                {
                    performer();
                    flows.clear();
                }
            }
            finally
            {
                lock.unlock();
            }
        }
    }
    
    @Override
    public void interrupt()
    {
        lock.lock();
        
        try
        {
            performer();
        }
        finally
        {
            lock.unlock();
        }
    
    }

    /**
     * Hands the trimmed set to the next processor and then empties it. The next processor gets the
     * live set, so it has to finish with the flows before this call returns, as
     * AveragingProcessor.completed does by saving them at once.
     */
    public void performer()
    {
        if (!flows.isEmpty())
        {
            removeSmallestFlows();

            replaceIpAddressesToHostNames();

            nextProcessor.completed(flows);
        }
        
        flows.clear();
        
        if (duplicatedHash > 0 && NetFlowContextPlugin.LOGGER.isDebugEnabled())
            NetFlowContextPlugin.LOGGER.debug("Found duplicated flow hashes: " + duplicatedHash);

        duplicatedHash = 0;
    }

    private Set<Flow> replaceIpAddressesToHostNames()
    {
        // Host names replace addresses only for persistent DNS resolution. Changing addresses in
        // place keeps the set valid, because its order depends only on byte counts.
        if (NetFlowConfigurations.getDnsEnabled()
                && NetFlowHelper.DNS_RESOLVING_TYPE_PERSISTENT.equals(NetFlowConfigurations.getDnsResolution()))
        {
            DnsHostResolver dns = DnsHostResolver.get();

            for (Flow flow : flows)
            {
                flow.setSrcAddr(dns.findHostNameFromCache(flow.getSrcAddr()));
                flow.setDstAddr(dns.findHostNameFromCache(flow.getDstAddr()));
            }
        }

        return flows;
    }

    // Drops the smallest flows (set is ordered by descending total bytes) carrying the last removePercent of traffic
    private Set<Flow> removeSmallestFlows()
    {
        Collections.sort(new ArrayList<Flow>(flows), comparator);
        
        // Snapshot in descending order, so the last entries are the smallest flows.
        Object[] flowArray = flows.toArray();
        
        long maxSize = 0;
        
        for(Flow flow : flows)
            maxSize += flow.getInBytes() + flow.getOutBytes();
        
        if(removePercent == null)
            removePercent = (float) 0;
        
        // minSize is the traffic to keep, and the loop counts how many of the largest flows it
        // takes to exceed it. Example: flows of 500, 300, 150 and 50 bytes with removePercent 10
        // give minSize 900. The running total passes 900 at the third flow, so only the 50-byte
        // flow is removed.
        long minSize = maxSize - (long) (maxSize * removePercent / 100f);
        
        maxSize = 0;
        int removePointIndex = 0;
                
        for(Flow flow : flows)
        {
            maxSize += flow.getInBytes() + flow.getOutBytes();
            removePointIndex++;
            
            if(maxSize > minSize)
                break;
        }
        
        // With removePercent 0 the running total never exceeds minSize, so removeCount is 0 and
        // nothing is dropped.
        int index = flows.size() - 1;
        int removeCount = flows.size() - removePointIndex;
                    
        int removedFlows = removeCount;
        int totalFlows = flows.size();
                        
        while (removeCount-- > 0)
        {
            Flow remove = (Flow) flowArray[index--];
            flows.remove(remove);
        }
        
        return flows;
    }
    
    /**
     * Cached flows are not searched; the query goes straight to the first database table in the
     * chain with a fresh result list.
     */
    @Override
    public List executeSelectQuery(QueryParameters parameters, List<List> notSpecified)
    {
        if(getNextProcessor() != null)
            return getNextProcessor().executeSelectQuery(parameters, null);

        return null;
    }

    /**
     * Orders flows by descending in-plus-out bytes. Equal totals compare as 0, which is why the
     * set's comparator adds an identity tie-break.
     */
    public static class TotalBytesFlowComparator implements Comparator<Flow>
    {
        @Override
        public int compare(Flow f1, Flow f2)
        {
            Long total1 = f1.getInBytes() + f1.getOutBytes();
            Long total2 = f2.getInBytes() + f2.getOutBytes();

            Long.valueOf(total2 - total1);
            
            if (total2 > total1)
                return 1;
            if (total2 < total1)
                return -1;

            return 0;
        }
    }
}
