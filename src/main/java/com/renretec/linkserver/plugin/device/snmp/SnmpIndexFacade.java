/*
 * Wraps the index part of a table entry's OID and splits it into index cells. The constructor
 * takes the entry's index string and its parent table's index descriptors. extractIndexCells walks
 * those descriptors in order over a single shared SnmpIndexStream, so each cell it creates
 * consumes the index components that follow the previous cell's.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.snmp.SnmpIndex;
import net.percederberg.mibble.value.ObjectIdentifierValue;

public class SnmpIndexFacade
{
    private final String index;
    private final List<SnmpIndex> indexDescriptors;
    private final SnmpEntity tableEntity;
    
    public SnmpIndexFacade(SnmpEntity ownerEntity)
    {
        index = ownerEntity.getEntryIndex();
        tableEntity = ownerEntity.getParent();
        indexDescriptors = tableEntity.getAllIndices();
    }
    
    /**
     * Hash and equality use only the index string, so facades from different tables with the same
     * index compare equal.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((index == null) ? 0 : index.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj)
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
        SnmpIndexFacade other = (SnmpIndexFacade)obj;
        if (index == null)
        {
            if (other.index != null)
            {
                return false;
            }
        }
        else if (!index.equals(other.index))
        {
            return false;
        }
        return true;
    }
    
    public String asString()
    {
        return index;
    }
    
    @Override
    public String toString()
    {
        return "[" + index + "]";
    }
    
    @SuppressWarnings("unchecked")
    public List<SnmpEntity> extractIndexCells()
    {
        List<SnmpEntity> entities = new LinkedList<SnmpEntity>();
        
        SnmpIndexStream stream = new SnmpIndexStream(index);
        
        for (SnmpIndex indexDescriptor : indexDescriptors)
        {
            MibValue value = indexDescriptor.getValue();
            // A descriptor without a MIB value is skipped without reading from the stream, so the
            // next descriptor starts reading where the skipped one would have.
            if (value == null)
            {
                SnmpLog.build().debug("Ignoring SNMP Index " + indexDescriptor + " for " + this + " as no MIB value found");
                continue;
            }
            SnmpEntity entity = SnmpEntity.createIndexCell(MibValueSymbolFacade.create((ObjectIdentifierValue)value), tableEntity, stream);
            entities.add(entity);
        }
        return entities;
    }
}
