/*
 * Tests that call live SOAP operations through AxisSoapServiceBuilder and AxisSoapService,
 * building nested request records from each operation's input format. Each operation test logs in
 * through the user API to get a session id, fills an inParam sub-record, invokes the operation,
 * and logs out in a finally block so the session is released even when an assertion fails. login
 * and logout share a lazily built user API service cached in a field. JUnit 4 creates a new
 * instance for each test method, so that cache is reused only within one test. The static block
 * sets up log4j once, when the class loads.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.soap.AxisSoapOperation;
import com.renretec.linkserver.plugin.device.soap.AxisSoapService;
import com.renretec.linkserver.plugin.device.soap.AxisSoapServiceBuilder;
import com.renretec.linkserver.plugin.device.soap.SoapDriverConnectionProperties;
import com.renretec.linkserver.plugin.device.soap.SoapLog;
import com.renretec.linkserver.plugin.device.soap.WsdlProcessingError;
import com.renretec.linkserver.plugin.device.soap.services.FntUserApi;
import com.renretec.linkserver.plugin.device.soap.testDoubles.FakeSoapConnectionProperties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SoapVariousAcceptanceTests {

    static {
        // BasicConfigurator attaches a console appender to the root logger. The lines after it
        // silence or limit framework loggers and raise the converter and SOAP loggers to DEBUG.
        BasicConfigurator.configure();
        LogManager.getLogger("ag").setLevel(Level.WARN);
        LogManager.getLogger("com.renretec.linkserver.scheduler").setLevel(Level.WARN);
        LogManager.getLogger("com.mchange").setLevel(Level.OFF);
        LogManager.getLogger("org.java.plugin").setLevel(Level.OFF);
        LogManager.getLogger("org.hibernate").setLevel(Level.OFF);
        LogManager.getLogger("org.apache.commons").setLevel(Level.OFF);
        LogManager.getLogger("org.quartz").setLevel(Level.OFF);
        LogManager.getLogger("net.sf").setLevel(Level.OFF);
        LogManager.getLogger("org.apache.axis").setLevel(Level.WARN);
        Log.CONVERTER.setLevel(Level.DEBUG);
        SoapLog.GENERIC.setLevel(Level.DEBUG);
    }

    @Test
    public void testGetObject() throws Exception {
        String sessionId = login();
        // The WSDL service name is the descriptor's service name with "ImplService" appended;
        // login and getUserApiService build their names the same way.
        FntObjMgmtWs objMgmtDescriptor = new FntGenericApiWs();
        FakeSoapConnectionProperties objMgmtConnectionProperties = new FakeSoapConnectionProperties(objMgmtDescriptor.getUrl());
        AxisSoapServiceBuilder objMgmtServiceBuilder = new AxisSoapServiceBuilder(objMgmtConnectionProperties);
        AxisSoapService objMgmt = objMgmtServiceBuilder.getService(objMgmtDescriptor.getServiceName() + "ImplService");

        AxisSoapOperation getObj = objMgmt.getOperation("getObject");
        TableFormat getObjInFormat = getObj.getInputFormat();
        DataRecord getObjInRecord = new DataRecord(getObjInFormat);
        
        // The inParam field's default value is a DataTable whose record acts as the template for
        // the nested request. After it is filled, it is wrapped back into a table and stored as
        // inParam.
        DataRecord loginInRecord = ((DataTable) getObjInRecord.getFormat("inParam").getDefaultValue()).rec();
        
        loginInRecord.setValue("sessionId", sessionId);
        loginInRecord.setValue("objectElid", "DT0CRXBNHGNA99");
        getObjInRecord.setValue("inParam", loginInRecord.wrap());

        try {
            DataTable getObjResultRecord = getObj.invoke(getObjInRecord.wrap());
            Assert.assertNotNull(getObjResultRecord);
            // Walks the result through outParam and then objectAttributes, and requires at least
            // one attribute record.
            Assert.assertTrue(getObjResultRecord.rec().getDataTable("outParam").rec().getDataTable("objectAttributes").getRecordCount() > 0);
        } finally {
            try {
                logout(sessionId);
            } catch (Exception ex) {
                Assert.fail("Unable to logout");
            }
        }
    }
    
    @Test
    public void testSearchObjects() throws Exception {
        String sessionId = login();
        FntObjMgmtWs objMgmtDescriptor = new FntGenericApiWs();
        FakeSoapConnectionProperties objMgmtConnectionProperties = new FakeSoapConnectionProperties(objMgmtDescriptor.getUrl());
        AxisSoapServiceBuilder objMgmtServiceBuilder = new AxisSoapServiceBuilder(objMgmtConnectionProperties);
        AxisSoapService objMgmt = objMgmtServiceBuilder.getService(objMgmtDescriptor.getServiceName() + "ImplService");

        AxisSoapOperation getObj = objMgmt.getOperation("searchObjects");
        TableFormat getObjInFormat = getObj.getInputFormat();
        DataRecord getObjInRecord = new DataRecord(getObjInFormat);
        
        DataRecord loginInRecord = ((DataTable) getObjInRecord.getFormat("inParam").getDefaultValue()).rec();
        
        loginInRecord.setValue("sessionId", sessionId);
        loginInRecord.setValue("table", "STFTCO_AUTOROUTING");        
        // The resultColumns format is read from that field's default value, and a new table of
        // that format is built. Each added record sets column 0 to a column name, so this request
        // asks for two columns.
        TableFormat columnsTableFormat = ((DataTable) loginInRecord.getFormat("resultColumns").getDefaultValue()).getFormat();
        DataTable columnsTable = new DataTable(columnsTableFormat);
        columnsTable.addRecord().setValue(0, "SERVICE_TYPE");
        columnsTable.addRecord().setValue(0, "ID");
        loginInRecord.setValue("resultColumns", columnsTable);
        getObjInRecord.setValue("inParam", loginInRecord.wrap());

        try {
            DataTable result = getObj.invoke(getObjInRecord.wrap());
            // Only a non-null result is required; the returned rows are not inspected.
            Assert.assertNotNull(result);            
        } finally {
            try {
                logout(sessionId);
            } catch (Exception ex) {
                Assert.fail("Unable to logout");
            }
        }
    }
    
    @Test
    public void testNullValuesInResultDataTable() throws Exception{
        String sessionId = login();
        
        // This service is built from a fixed WSDL URL instead of from a descriptor object.
        FakeSoapConnectionProperties connectionProperties = new FakeSoapConnectionProperties("http://192.168.50.50/axis/services/ConnectionApiWS?wsdl");
        AxisSoapServiceBuilder serviceBuilder = new AxisSoapServiceBuilder(connectionProperties);
        AxisSoapService service = serviceBuilder.getService("ConnectionApiWSImplService");

        AxisSoapOperation traceOperation = service.getOperation("getSignalTrace");
        TableFormat inFormat = traceOperation.getInputFormat();
        
        DataRecord inRecord = new DataRecord(inFormat);
        DataRecord innerRecord = ((DataTable) inRecord.getFormat("inParam").getDefaultValue()).rec();
        innerRecord.setValue("sessionId", sessionId);
        innerRecord.setValue("deviceElid", "DT0CRXBNHGNA99");
        // portSide is supplied as a string and portNumber as an int, the types used for these
        // fields in this request.
        innerRecord.setValue("portSide", "1");
        innerRecord.setValue("portNumber", 1);
        
        inRecord.setValue("inParam", innerRecord.wrap());
        
        try {
            DataTable result = traceOperation.invoke(inRecord.wrap());
            // The test passes whenever invoke returns a table without throwing; null values inside
            // it are not examined.
            Assert.assertNotNull(result);            
        } finally {
            try {
                logout(sessionId);
            } catch (Exception ex) {
                Assert.fail("Unable to logout");
            }
        }
    }
    
    @Test
    public void testIncorrectLogoutProducesResultsInsteadOfException() throws Exception {
        // Logs out with an empty session id and passes as long as no exception escapes; the
        // returned table is ignored.
        logout("");
    }

    /**
     * Builds the logout request the same way as the tests: it takes the inParam template from the
     * field default, sets sessionId, and wraps it back. It returns the raw result table, which
     * every caller ignores.
     */
    public DataTable logout(String sessionId) throws Exception {
        AxisSoapOperation logout = getUserApiService().getOperation("logout");
        TableFormat logoutInFormat = logout.getInputFormat();
        DataRecord logoutInParamRecord = new DataRecord(logoutInFormat);
        DataRecord logoutInRecord = ((DataTable) logoutInParamRecord.getFormat("inParam").getDefaultValue()).rec();

        logoutInRecord.setValue("sessionId", sessionId);

        logoutInParamRecord.setValue("inParam", logoutInRecord.wrap());

        DataTable logoutResultTable = logout.invoke(logoutInParamRecord.wrap());
        return logoutResultTable;
    }

    /**
     * Logs in with fixed credentials and a source-system value, then returns the session id that
     * the operation tests pass to their calls and to logout.
     */
    public String login() throws Exception {
        AxisSoapOperation login = getUserApiService().getOperation("login");
        TableFormat loginInFormat = login.getInputFormat();
        DataRecord loginInParamRecord = new DataRecord(loginInFormat);
        DataRecord loginInRecord = ((DataTable) loginInParamRecord.getFormat("inParam").getDefaultValue()).rec();

        loginInRecord.setValue("username", "command");
        loginInRecord.setValue("password", "changeit");
        loginInRecord.setValue("sourceSystem", "abc");

        loginInParamRecord.setValue("inParam", loginInRecord.wrap());

        DataTable loginResultTable = login.invoke(loginInParamRecord.wrap());

        // The session id sits inside the outParam nested table, so the code reads the first record
        // of the result and then the first record of outParam.
        String sessionId = loginResultTable.rec().getDataTable("outParam").rec().getString("sessionId");
        return sessionId;
    }

    private AxisSoapService userApiService;
    /**
     * Builds the user API service on the first call and returns the cached instance afterwards, so
     * login and logout within one test share a single parsed service.
     */
    private AxisSoapService getUserApiService() throws WsdlProcessingError {
        if (userApiService == null) {
            FntUserApi userApiDescriptor = new FntUserApi();
            SoapDriverConnectionProperties userApiConnectionProperties = new FakeSoapConnectionProperties(userApiDescriptor.getUrl());
            AxisSoapServiceBuilder userApiServiceBuilder = new AxisSoapServiceBuilder(userApiConnectionProperties);
            userApiService = userApiServiceBuilder.getService(userApiDescriptor.getServiceName() + "ImplService");
        }
        return userApiService;
    }   
}
