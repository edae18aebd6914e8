/*
 * Test helper that creates, checks and removes monitor rows on an SNMP device, and reads monitor
 * data for later queries. It holds a read proxy and a write proxy built from the same address and
 * connection properties, differing only in their boolean argument. The create and remove checks
 * each walk into a fresh SnmpData and fail through JUnit assertions. The shared snmpData field is
 * filled only by readMonitorsData, so that method must run before snmpDataIsEmpty, hasTest or
 * getTestOwner give meaningful answers.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import junit.framework.Assert;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Incapsulates test operations over IP SLA MIB.
 */

public class IpSlaTestResource {

    private static final String RTT_MON_CTRL_ADMIN_TABLE = "";
    private static final String RTT_MON_ECHO_ADMIN_TABLE = "";
    private static final String RTT_MON_CTRL_ADMIN_RTTTYPE = "";
    private static final String RTT_MON_CTRL_ADMIN_OWNER = "";
    private static final String RTT_MON_CTRL_ADMIN_TAG = "";
    private static final String RTT_MON_CTRL_ADMIN_STATUS = "";
    
    private final SnmpDeviceProxy readProxy;
    private final SnmpDeviceProxy writeProxy;

    private final SnmpData snmpData;
    
    public IpSlaTestResource(String address, DataRecord connectionProperties) throws ContextException, IOException {
        // Reads go through the proxy built with false; every write goes through writeProxy, built
        // with true.
        readProxy = new SnmpDeviceProxy(address, connectionProperties, false);
        writeProxy = new SnmpDeviceProxy(address, connectionProperties, true);
        snmpData = new SnmpData();
    }
    
    public void createMonitorAndCheck(final Integer testTag, final String testOwner) throws IOException, IncorrectResponseException, DisconnectionException {
        
        Map<String, Variable> variablesByNameMap = new LinkedHashMap<String, Variable>() {{
            put("" + testTag, new Integer32(1));
            put("" + testTag, new OctetString(testOwner));
            put("" + testTag, new Integer32(4));
            put("" + testTag, new Integer32(2));
            put("" + testTag, new OctetString(new byte[]{1, 1, 1, 1}));
            put("" + testTag, new OctetString("abcd"));
        }};
        
        SnmpData responseData = new SnmpData();
        
        // All map entries are written in one call through the write proxy, and creation is
        // confirmed afterwards by a separate walk rather than by the response.
        writeProxy.setVariables(variablesByNameMap, responseData);
        
        // Walks into a new SnmpData, so the check never mixes with or changes the shared snmpData
        // field.
        SnmpData data = walkWith("", readProxy);
        Assert.assertNotNull("Monitor " + testTag + " was not created", 
                data.atOid("" + testTag));
        // Compares the string form of the stored variable with the requested owner, so any type
        // whose toString differs from the owner text fails.
        Assert.assertEquals("Created monitor has incorrect owner", testOwner,
                data.atOid("" + testTag).getVariable().toString());
        
    }

    public void addMonitorRecordTo(DataTable aDataTable, Integer operationIndex) {
        
        DataRecord newRecord = aDataTable.addRecord();
        
        // Tries to set every field of the new row to null before the specific values below are
        // filled in.
        for (FieldFormat fieldFormat : newRecord.getFormat().getFields()) {
            try {
                newRecord.setValue(fieldFormat.getName(), null);
            } catch (IllegalArgumentException ex) {
                // fields that do not accept null keep their values
            }
        }
        
        // The operation index supplied by the caller goes into the row alongside the fixed values
        // that follow.
        newRecord.setValue("", operationIndex);
        newRecord.setValue("", new Integer32(1));
        newRecord.setValue("", 4);
        newRecord.setValue("rttMonEchoAdminProtocol" , new Integer32(2));
        newRecord.setValue("rttMonEchoAdminTargetAddress", new String(new char[]{}));
        newRecord.setValue("rttMonEchoAdminSourceAddress", "abcd");
        newRecord.setValue("", "sla-owner");
        
    }
    
    public void removeMonitorAndCheck(final Integer testTag) throws IOException, IncorrectResponseException, DisconnectionException {
        // Writes one value under the tag through the write proxy, then confirms removal by walking
        // again and asserting that the tag's entry is absent.
        writeProxy.setVariable("" + testTag, new Integer32(6), new SnmpData());
        SnmpData data = walkWith("", readProxy);
        Assert.assertNull("The monitor " + testTag + " should be removed", 
                data.atOid("" + testTag));
    }
    
    /**
     * Passes the same OID as both walk arguments and returns a fresh SnmpData per call, leaving
     * the shared snmpData untouched.
     */
    public SnmpData walkWith(String oid, SnmpDeviceProxy proxy) throws DisconnectionException {
        SnmpData data = new SnmpData();
        proxy.walk(oid, oid, data);
        return data;
    }
    
    public void readMonitorsData() throws DisconnectionException {
        // Fills the shared snmpData that snmpDataIsEmpty, hasTest and getTestOwner read.
        readProxy.walk("", "", snmpData);
    }
    
    public boolean snmpDataIsEmpty() {
        return snmpData.isEmpty();
    }
    
    /**
     * True only when the last readMonitorsData results hold an entry for the tag.
     */
    public boolean hasTest(Integer testTag) {
        return snmpData.atOid("" + testTag) != null;
    }
    
    public String getTestOwner(Integer testTag) {
        // If the tag has no entry, atOid returns null and getVariable throws NullPointerException,
        // so check hasTest first.
        return snmpData.atOid("" + testTag).getVariable().toString();
    }

}
