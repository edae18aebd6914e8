/*
 * Tests the DNS service against a real resolver, with one mocked case for turning lookup answers
 * into result rows. setUp builds a context manager, an ip device and a DnsService bound to it,
 * then keeps the device context and caller that the tests share. createDnsSettings writes the
 * resolver address into "connectionProperties" and the query settings into "dnsSettings" on that
 * device. The service reads these settings back from the device, so each test must call it before
 * reading variables or outage state. Some tests build their own DnsDiscoverableService from the
 * settings table, while others go through the shared service.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.tests.DriverTestCase;

import java.util.List;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**
 * The JMock runner checks after each test that every expectation set on the mockery was met.
 */
@RunWith(JMock.class)
public class TestDnsService extends DriverTestCase{
    private static final String GOOGLE_DNS = "8.8.8.8";

    private DnsService service;
    private DefaultDeviceContext deviceContext;
    private CallerController caller;
    /**
     * Created in setUp with a class imposteriser, because JMock on its own can mock only
     * interfaces and Record is a class.
     */
    private JUnit4Mockery mockery;
    
    public TestDnsService() {
        // These plugins are added here in the constructor so the fixture loads them before setUp
        // creates the device.
        fixture.addPluginToLoad("com.renretec.linkserver.plugin.persistence.sql");
        fixture.addPluginToLoad("com.renretec.linkserver.plugin.device.ip");
    }
    
    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        
        // The context manager must exist before createDevice can register the device under it.
        createContextManager();
        deviceContext = createDevice("com.renretec.linkserver.plugin.device.ip");
        // The cast relies on DnsServiceDefinition producing a DnsService bound to this device
        // context.
        service = (DnsService) new DnsServiceDefinition().createService(deviceContext);
        caller = deviceContext.getContextManager().getCallerController();
        mockery = new JUnit4Mockery(){{setImposteriser(ChaetalClassImposteriser.INSTANCE);}};
    }
    
    @Test
    public void testPrepareResultRecords(){
        String stringToCheck = "someString";
        String requestedAddress = "vendor.example";
        String errorString = null;
        final Record record = mockery.mock(Record.class, "resultRecord");
        Record[] records = new Record[1];
        records[0] = record;
        
        mockery.checking(new Expectations(){{
            // The row's "result" value comes from rdataToString, and oneOf allows exactly one call
            // for this record.
            oneOf(record).rdataToString();will(returnValue(stringToCheck));
        }});
        
        // The false flag and null error string should give one row that echoes the request, the
        // type and the mocked answer.
        DataRecord[] results = DnsDiscoverableService.prepareResultRecords(requestedAddress, Type.A, false, records, errorString);
        assertNotNull(results);
        assertEquals(1, results.length);
        assertEquals(requestedAddress, results[0].getValue("request"));
        assertEquals(Integer.valueOf(Type.A), results[0].getValue("type"));
        assertEquals(stringToCheck, results[0].getValue("result"));
        assertEquals(errorString, results[0].getValue("error"));
        
        
         // The earlier oneOf has been used up, so the next call needs a fresh expectation.
         mockery.checking(new Expectations(){{
            oneOf(record).rdataToString();will(returnValue(stringToCheck));
        }});
        
        // With the flag set to true and the error still null, the "error" field must stay null.
        results = DnsDiscoverableService.prepareResultRecords(requestedAddress, Type.A, true, records, errorString);
        assertNull(results[0].getValue("error"));
        
        records = new Record[2];
        records[0] = record;
        records[1] = record;
        
        // The same mock fills both slots, so it needs two expectations; two input records should
        // give two result rows.
        mockery.checking(new Expectations(){{
            oneOf(record).rdataToString();will(returnValue(stringToCheck));
            oneOf(record).rdataToString();will(returnValue(stringToCheck));
        }});
        
        results = DnsDiscoverableService.prepareResultRecords(requestedAddress, Type.A, true, records, errorString);
        assertEquals(2, results.length);
    }
    
    @Test
    public void testReadVariableValue() throws ContextException, DeviceException{
        // Port 53 is the standard DNS port, and with a 10 second timeout the query is expected to
        // succeed.
        int port = 53;
        long timeout = 10000l;
        int requestType = Type.A;
        String requestedAddress = "vendor.example";
        DataTable dt = executeReadVariableValue(port, timeout, requestType, requestedAddress);
        String error = getErrorFromResultTable(dt);
        assertNull(error);
        
        // The test expects 500 ms to be too short for a reply, so an error is recorded.
        timeout = 500l;
        dt = executeReadVariableValue(port, timeout, requestType, requestedAddress);
        error = getErrorFromResultTable(dt);
        assertNotNull(error);
        
        // No DNS server is expected to answer on port 1, so an error is expected even with the
        // long timeout.
        port = 1;
        timeout = 10000l;
        dt = executeReadVariableValue(port, timeout, requestType, requestedAddress);
        error = getErrorFromResultTable(dt);
        assertNotNull(error);
    }

    @Test
    public void testResultVariables() throws ContextException, DeviceException{
        int port = 53;
        long timeout = 9000l;
        int requestType = Type.A;
        String requestedAddress = "vendor.example";
        // Besides returning a new service, the helper writes enabled=true into the device's
        // "dnsSettings".
        createDnsDiscoverableService(port, timeout, requestType, requestedAddress);
        
        assertTrue(service.isEnabled());
        List<VariableDefinitionWithSynchronizationHandler> vDefs = service.readVariableDefinitionsWithHandlers();
        assertEquals(1, vDefs.size());
        VariableDefinitionWithSynchronizationHandler oneDef = vDefs.get(0);
        assertEquals("dns", oneDef.getVariableDefinition().getName());
        // The "dns" variable format is expected to have exactly two fields.
        assertEquals(2, oneDef.getVariableDefinition().getFormat().getFieldCount());
        
        assertFalse(service.getOutage().isStarted());
        
        // The settings are read through the service's own variable name but written back under the
        // literal "dnsSettings", so the test assumes the two names refer to the same variable.
        DataTable settings = deviceContext.getVariable(service.getServiceVariableName(), caller);
        settings.rec().setValue("enabled", false);
        deviceContext.setVariable("dnsSettings", caller, settings);
        assertFalse(service.isEnabled());
        
        vDefs = service.readVariableDefinitionsWithHandlers();
        // A disabled service exposes no variable definitions.
        assertEquals(0, vDefs.size()); 
    }
    
    @Test
    public void testOutageStart() throws ContextException, DeviceException, DisconnectionException{
        int port = 1;
        long timeout = 10000l;
        int requestType = Type.A;
        String requestedAddress = "vendor.example";
        // Port 1 makes the read below fail, and enabled=true ensures that get(0) finds a
        // definition.
        createDnsSettings(deviceContext, caller, port, timeout, requestType, requestedAddress);
        VariableDefinition vd = service.readVariableDefinitionsWithHandlers().get(0).getVariableDefinition();
        
        DataTable result = service.readVariableValue(vd, false);
        String error = getErrorFromResultTable(result);
        assertNotNull(error);
        
        // A failed read should start an outage and give it a reason.
        assertTrue(service.getOutage().isStarted());
        assertNotNull(service.getOutage().getReason());
        
        DataTable details = result.rec().getDataTable("details");
        Boolean success = result.rec().getBoolean("successful");
        String res = details.rec().getString("result");
        
        assertFalse(success);
        // On failure the details row carries only the error, with no result.
        assertNull(res);
        
        // Rewriting the settings with port 53 is enough for the next read to succeed, because the
        // service reads its settings from the device on each call.
        port = 53;
        createDnsSettings(deviceContext, caller, port, timeout, requestType, requestedAddress);
        result = service.readVariableValue(vd, false);
        
        // A successful read should close the outage and clear its reason.
        assertFalse(service.getOutage().isStarted());
        assertNull(service.getOutage().getReason());
        
        error = getErrorFromResultTable(result);
        assertNull(error);
        
        details = result.rec().getDataTable("details");
        success = result.rec().getBoolean("successful");
        res = details.rec().getString("result");
        
        assertTrue(success);
        assertNotNull(res);
        assertTrue(res.length() > 0);
    }
    
    /**
     * Reads the "error" value from the first record of the nested "details" table in the first
     * result record.
     */
    private String getErrorFromResultTable(DataTable dt){
        DataTable details = dt.rec().getDataTable("details");
        String error = details.rec().getString("error");
        return error;
    }
    
    /**
     * Queries the GOOGLE_DNS resolver directly through the discoverable service, bypassing
     * readVariableValue and any outage tracking.
     */
    private DataTable executeReadVariableValue(int port, long timeout, int requestType, String requestedAddress) throws ContextException, DeviceException {
        DnsDiscoverableService dnsService = createDnsDiscoverableService(port, timeout, requestType, requestedAddress);
        DataTable dt = dnsService.readDnsVariableValue(GOOGLE_DNS);
        return dt;
    }

    private DnsDiscoverableService createDnsDiscoverableService(int port, long timeout, int requestType, String requestedAddress) throws ContextException {
        DataTable settings = createDnsSettings(deviceContext, caller, port, timeout, requestType, requestedAddress);
        DnsDiscoverableService dnsService = new DnsDiscoverableService(settings);
        return dnsService;
    }

    private static DataTable createDnsSettings(DefaultDeviceContext deviceContext, CallerController caller, int port, long timeout, int requestType, String requestedAddress) throws ContextException {
        // Each request row holds only the name to look up and the record type; the answer fields
        // stay empty.
        DataTable requests = new DataTable(DnsService.VFT_RESULT_DETAILS);
        DataRecord rec = requests.addRecord();
        rec.setValue("request", requestedAddress);
        rec.setValue("type", requestType);
        
        DataTable connectionProperties = deviceContext.getVariable("connectionProperties", caller);
        connectionProperties.rec().setValue("address", GOOGLE_DNS);
        deviceContext.setVariable("connectionProperties", caller, connectionProperties);
        
        DataTable settings = deviceContext.getVariable("dnsSettings", caller);
        // Enabled is forced on so that the service exposes its "dns" variable definition.
        settings.rec().setValue("enabled", true);
        settings.rec().setValue("protocol", true);
        settings.rec().setValue("port", port);
        settings.rec().setValue("timeout", timeout);
        settings.rec().setValue("requests", requests);
        // Writing the table back to the device makes the new settings visible to the shared
        // service.
        deviceContext.setVariable("dnsSettings", caller, settings);
        return settings;
    }
}
