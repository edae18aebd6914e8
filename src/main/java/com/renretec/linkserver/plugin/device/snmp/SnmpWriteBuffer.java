/*
 * Collects SNMP write items in insertion order and turns them into an ordered OID-to-Variable map.
 * Null items are accepted by add but are skipped when the map is built.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.snmp4j.smi.Variable;

public class SnmpWriteBuffer
{
    private List<SnmpWriteItem> data = new LinkedList<SnmpWriteItem>();
    
    public LinkedHashMap<String, Variable> asMap()
    {
        LinkedHashMap<String, Variable> result = new LinkedHashMap<String, Variable>();
        
        for (SnmpWriteItem each : data)
        {
            if (each != null)
            {
                // When an OID repeats, the later item's value replaces the earlier one, but the
                // key keeps its first position.
                result.put(each.getOid(), each.getValue());
            }
        }
        
        return result;
    }

    public boolean isEmpty()
    {
        // Counts null items too, so this can be false while asMap returns an empty map.
        return data.isEmpty();
    }

    public boolean add(SnmpWriteItem item)
    {
        return data.add(item);
    }
}
