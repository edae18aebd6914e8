/*
 * Common base for the chain of flow processors. Each node has a name, an optional period and a
 * link to the next AveragingProcessor, and the constructor sets the reverse parent link so code
 * can walk up the chain as well as down. Requests to pack a named table travel down the chain;
 * interrupt() and executeSelectQuery do nothing here and are overridden by subclasses. It also
 * provides addAndPack, which merges a new flow into a set that already holds a flow with the same
 * hash.
 */
package com.renretec.linkserver.plugin.context.netflow.processors;

import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BaseProcessor
{
    protected String name;
    
    protected AveragingProcessor nextProcessor;
    
    private BaseProcessor parentProcessor = null;
    
    private final Long period;

    public BaseProcessor(String name, Long period, AveragingProcessor nextProcessor)
    {
        this.name = name;
        this.period = period;
        this.nextProcessor = nextProcessor;
        
        if(nextProcessor != null)
            nextProcessor.setParent(this);
    }
    
    /**
     * Searches the chain from this node for the processor called name and runs its interrupt().
     * Returns false when name is null or no node matches.
     */
    public boolean interrupt(String name)
    {
        if(name == null)
            return false;
        
        if(this.name.equals(name))
        {
            interrupt();
            return true;
        }
        else
        {
            BaseProcessor next = getNextProcessor();
            if(next != null)
                return next.interrupt(name);
        }
                
        return false;
    }
    
    /**
     * Merges flow into the first element with an equal hashCode by adding its byte and packet
     * counters, and returns 1 for a merge or 0 when flow was added as new. The match is removed
     * and a summed clone is added back, instead of changing it in place, so a set sorted by those
     * counters, like CacheProcessor's, stays in order.
     */
    protected int addAndPack(Set<Flow> flows, Flow flow)
    {
        int duplicatedHash = 0;

        int flowHashCode = flow.hashCode();
        Iterator<Flow> it = flows.iterator();

        boolean found = false;

        while (it.hasNext())
        {
            Flow already = it.next();
            
            if (already.hashCode() != flowHashCode)
                continue;

            found = true;

            Flow flowNew = already.clone();

            it.remove();

            flowNew.setInBytes(flowNew.getInBytes() + flow.getInBytes());
            flowNew.setOutBytes(flowNew.getOutBytes() + flow.getOutBytes());

            flowNew.setInPackets(flowNew.getInPackets() + flow.getInPackets());
            flowNew.setOutPackets(flowNew.getOutPackets() + flow.getOutPackets());

            flows.add(flowNew);
            
            duplicatedHash++;
            
            break;
        }
        
        if (!found)
            flows.add(flow);
        
        return duplicatedHash;
    }
    
    public void interrupt()
    {

    }

    public BaseProcessor getParentProcessor()
    {
        return parentProcessor;
    }

    public void setParent(BaseProcessor parentProcessor)
    {
        this.parentProcessor = parentProcessor;
    }

    public Long getPeriod()
    {
        return period;
    }

    public BaseProcessor getNextProcessor()
    {
        return nextProcessor;
    }

    public String getName()
    {
        return name;
    }
    
    /**
     * Base nodes answer no queries; null tells callers there is nothing to add.
     */
    public List executeSelectQuery(QueryParameters parameters, List<List> notSpecified)
    {
        return null;
    }
    
    /**
     * Appends list2 into list1, changing list1, when both exist; otherwise returns whichever one
     * is non-null, or null.
     */
    protected List cat(List list1, List list2)
    {
        if(list1 != null && list2 != null)
        {
            list1.addAll(list2);
            return list1;
        }
        
        if(list1 != null)
            return list1;
        
        if(list2 != null)
            return list2;
        
        return null;
    }
}
