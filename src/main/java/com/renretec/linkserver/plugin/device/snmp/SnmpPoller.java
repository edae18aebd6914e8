/*
 * Walks a device's SNMP tree with get-next requests, guided by the sorted OIDs of the MIB named by
 * the asset definition's id. poll keeps a working list of OIDs still to visit. After each response
 * the walk continues from the returned OID when the MIB holds it as tangible; otherwise it falls
 * back to the head of the list, after every listed OID that sorts below the response has been
 * dropped. Received values build up in the shared SnmpData, and entries at non-tangible OIDs are
 * removed unless they are already marked used.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.plugin.device.snmp.mib.MibDefinition;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;

public class SnmpPoller
{
    DeviceAssetDefinition assetDefinition;
    
    SnmpService service;
    
    SnmpData snmpData;
    
    public SnmpPoller(DeviceAssetDefinition anAssetDefinition, SnmpService anSnmpService, SnmpData anSnmpData)
    {
        assetDefinition = anAssetDefinition;
        service = anSnmpService;
        snmpData = anSnmpData;
    }
    
    public void poll() throws IOException
    {
        
        MibDefinition mib = MIBDirectory.getMibDirectory().getMibDefinitionNamed(assetDefinition.getId());
        if (mib == null) {
        	SnmpLog.polling().warn("Unable to find MIB for group ID = " + assetDefinition.getId());
			return;
        }
        
        SnmpLog.polling().debug("Polling " + assetDefinition + " (MIB: " + mib.getFileName() + ")");
        
        Set<String> scannedOids = new HashSet<String>();
        // This list is shrunk in place as the walk advances.
        List<OID> oidToPoll = mib.getSortedOids();
        OID nextOid = oidToPoll.get(0);
        SnmpDeviceProxy proxy = service.getProxy();
        while (nextOid != null)
        {
            String receivedOidString = null;
            if(proxy == null) {
				// SNMP proxy object was destroyed - no point to continue the polling
	        	SnmpLog.polling().error("SNMP proxy appeared to be NULL when getting variable next to " + nextOid);
            	break;
            }
            
            SnmpLog.polling().debug("Polling: " + nextOid);
            try
            {
                receivedOidString = proxy.getNextVariableTreatingDisconnectionAsNull(nextOid.toString(), snmpData);
            }
            catch (IncorrectResponseException ex)
            {
                SnmpLog.polling().debug("Error encountered while getting variable next to " + nextOid, ex);
            }
            SnmpLog.polling().debug("Received: " + receivedOidString);
            
            // A null result, which includes the case after an IncorrectResponseException, ends
            // this branch. The start OID is removed if it is still listed, and the walk resumes at
            // the next listed OID, or stops if the service has no connection.
            if (receivedOidString == null)
            {
                oidToPoll.remove(nextOid);
                nextOid = service.hasConnection() ? selectNextOid(null, mib, oidToPoll) : null;
                continue;
            }
            
            // A repeated OID means the agent returned the same point twice, and continuing would
            // loop.
            if (scannedOids.contains(receivedOidString)) // can happen if infinite loop occurred
            {
                SnmpLog.polling().debug("Stop the polling because infinite looping detected with OID= " + receivedOidString);
                break;
            }
            scannedOids.add(receivedOidString);
            
            // endOfMibView marks the end of the agent's tree; its placeholder entry is removed
            // from the data and the walk stops.
            if (snmpData.variableAtOid(receivedOidString) instanceof Null)
            {
                Null nullVar = (Null)snmpData.variableAtOid(receivedOidString);
                if (nullVar.getSyntax() == Null.endOfMibView.getSyntax())
                {
                    snmpData.removeOid(receivedOidString);
                    break;
                }
            }
            
            OID receivedOid = new OID(receivedOidString);
            
            // With the list [1.3.6.1.2.1.1, 1.3.6.1.2.1.4] and the response 1.3.6.1.2.1.2.2.1.1.1,
            // the first entry sorts lower and is removed, so 1.3.6.1.2.1.4 becomes the fallback
            // head.
            removeOidsExpiredByFrom(receivedOid, oidToPoll);
            
            nextOid = selectNextOid(receivedOid, mib, oidToPoll);
            
        }
        
        SnmpLog.polling().debug(new StringBuilder().append("Polling of ").append(assetDefinition).append(" (MIB: ").append(mib.getFileName()).append(") ").append("is finished").toString());
    }
    
    /**
     * A tangible received OID is marked used and returned, so the next get-next continues right
     * after it. Otherwise its entity is discarded unless it was marked used earlier, and the head
     * of the remaining list is returned, or null when the list is empty, which ends the walk. With
     * a null receivedOid only the list head is consulted.
     */
    protected OID selectNextOid(OID receivedOid, MibDefinition mib, List<OID> oidsToWalk)
    {
        if (receivedOid != null)
        {
            SnmpEntity entity = snmpData.atOid(receivedOid.toString());
            if (mib.containsTangibleOid(receivedOid.toString()))
            {
                entity.setUsed(true); 
                return receivedOid;
            }
            else
            {
                if (!entity.isUsed())
                {
                    snmpData.removeOid(receivedOid.toString());
                }
            }
        }
        
        if (oidsToWalk.isEmpty())
        {
            return null;
        }
        else
        {
            OID nextOid = oidsToWalk.get(0);
            return nextOid;
        }
    }
    
    /**
     * Iterates over a copy so entries can be removed from oidsToWalk inside the loop. The
     * comparison uses SNMP4J's OID ordering, which is lexicographic by sub-identifier.
     */
    private void removeOidsExpiredByFrom(OID receivedOid, List<OID> oidsToWalk)
    {
        for (OID eachOid : new LinkedList<OID>(oidsToWalk))
        {
            if (eachOid.compareTo(receivedOid) < 0)
            {
                oidsToWalk.remove(eachOid);
            }
        }
    }
}
