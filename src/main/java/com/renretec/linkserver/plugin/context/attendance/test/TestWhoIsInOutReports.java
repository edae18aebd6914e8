/*
 * Tests the attendance plugin's "whoIsIn" and "whoIsOut" report functions against cardholder
 * contexts. The constructor registers the attendance and cardholders plugins with the fixture.
 * setUp then creates one organization and two cardholders beneath it, and tearDown deletes them in
 * reverse order. The test sets each cardholder's "lastTransaction" variable to an "in" or "out"
 * record and checks which cardholder paths each report returns.
 */
package com.renretec.linkserver.plugin.context.attendance.test;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.attendance.AttendanceContext;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;
import com.renretec.linkserver.plugin.context.cardholders.OrganizationContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Date;

import org.junit.Test;

public class TestWhoIsInOutReports extends ServerTestCase
{
    /**
     * Organization name shared by setUp, tearDown and getCardholderpath, so all three address the
     * same context tree.
     */
    private static final String TEST_ORGANIZATION = "testOrganization";
    
    public TestWhoIsInOutReports()
    {
        super(SetupType.NORMAL);
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.attendance");
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.cardholders");
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        createOrganization();
        // The cardholders container only exists after createOrganization has run, so this lookup
        // must come after it.
        String path = ContextUtils.createName(new String[]{"organizations", TEST_ORGANIZATION, "cardholders"});
        ServerContext cardholders = this.getContextByFullPath(path);
        createCardholders(cardholders);
    }

    public void createCardholders(ServerContext cardholders) throws ContextException
    {
        DataTable childData = new DataTable(Cardholder.FORMAT);
        DataRecord record = childData.addRecord();
        record.setValue("name", "cardHolder1");
        // The same one-record table is sent twice, with its name changed in between, so each
        // create call produces one cardholder.
        cardholders.callFunction("create", getCaller(), childData);
        record.setValue("name", "cardHolder2");
        cardholders.callFunction("create", getCaller(), childData);
    }

    public void createOrganization() throws ContextException
    {
        ServerContext organizations = this.getContextByFullPath("organizations");
        // Built with the organization format rather than the cardholder format, because the
        // "create" function of "organizations" is called with it.
        DataTable childData = new DataTable(OrganizationContext.VFT_ORGANIZATION);
        DataRecord record = childData.addRecord();
        record.setValue("name", TEST_ORGANIZATION);
        organizations.callFunction("create", getCaller(), childData);
        
    }

    private ServerContext getContextByFullPath(String path)
    {
        // The return value is not used; only the call is made before the static context manager
        // lookup.
        getServer();
        return Server.getContextManager().get(path, getCaller());
    }
    
    @Override
    protected void tearDown() throws Exception
    {
        String path = ContextUtils.createName(new String[]{"organizations", TEST_ORGANIZATION, "cardholders"});
        ServerContext cardholders = this.getContextByFullPath(path);
        // Cardholders are deleted before the organization that contains them, the reverse of
        // creation order, and super.tearDown runs last.
        cardholders.callFunction("delete", getCaller(), "cardHolder1");
        cardholders.callFunction("delete", getCaller(), "cardHolder2");
        ServerContext organizations = this.getContextByFullPath("organizations");
        organizations.callFunction("delete", getCaller(), TEST_ORGANIZATION);
        super.tearDown();
    }

    @Test
    public void testWhoIsInReport() throws ContextException
    {
        ServerContext cardholderContext1 = this.getContextByFullPath(getCardholderpath("cardHolder1"));
        Date time = new Date();
        // Both cardholders get the same timestamp, so only the "in"/"out" type separates them in
        // the reports.
        setLastTransactionValue(cardholderContext1, "123", time, "in");
        
        ServerContext cardholderContext2 = this.getContextByFullPath(getCardholderpath("cardHolder2"));
        setLastTransactionValue(cardholderContext2, "345", time, "out");
        
        ServerContext attendanceContext = this.getContextByFullPath("attendance");
        DataTable reportData = attendanceContext.callFunction("whoIsIn", getCaller());
        assertEquals(1, reportData.getRecordCount().intValue());
        // With one record, rec() is that record, and its "path" must be the full context path of
        // cardHolder1.
        assertEquals(cardholderContext1.getPath(), reportData.rec().getString("path"));
        
        
        reportData = attendanceContext.callFunction("whoIsOut", getCaller());
        assertEquals(1, reportData.getRecordCount().intValue());
        assertEquals(cardholderContext2.getPath(), reportData.rec().getString("path"));
        
        
        // Switching cardHolder2 to "in" makes both cardholders present: whoIsIn must return 2
        // records, with cardHolder1 at index 0 and cardHolder2 at index 1, and whoIsOut must
        // return none.
        setLastTransactionValue(cardholderContext2, "345", time, "in");
        reportData = attendanceContext.callFunction("whoIsIn", getCaller());
        assertEquals(2, reportData.getRecordCount().intValue());
        assertEquals(cardholderContext1.getPath(), reportData.rec().getString("path"));
        assertEquals(cardholderContext2.getPath(), reportData.getRecord(1).getString("path"));
        reportData = attendanceContext.callFunction("whoIsOut", getCaller());
        assertEquals(0, reportData.getRecordCount().intValue());
        
        // Both switched to "out", so whoIsIn is empty and whoIsOut lists both in the same order.
        setLastTransactionValue(cardholderContext1, "123", time, "out");
        setLastTransactionValue(cardholderContext2, "345", time, "out");
        reportData = attendanceContext.callFunction("whoIsIn", getCaller());
        assertEquals(0, reportData.getRecordCount().intValue());
        reportData = attendanceContext.callFunction("whoIsOut", getCaller());
        assertEquals(cardholderContext1.getPath(), reportData.rec().getString("path"));
        assertEquals(cardholderContext2.getPath(), reportData.getRecord(1).getString("path"));
    }

    /**
     * Replaces the cardholder's "lastTransaction" variable with a one-record table in the
     * attendance format, holding card id, timestamp and type.
     */
    public void setLastTransactionValue(ServerContext cardholderContext1, String cardID, Date timestamp,
            String type) throws ContextException
    {
        DataTable transVal = new DataTable(AttendanceContext.EFT_ATTENDANCE);
        DataRecord dr = transVal.addRecord();
        dr.setValue("cardId", cardID);
        dr.setValue("timestamp", timestamp);
        dr.setValue("type", type);
        cardholderContext1.setVariable("lastTransaction", getCaller(), transVal);
    }
    
    public String getCardholderpath(String name)
    {
        // Builds the path organizations, then TEST_ORGANIZATION, then cardholders, then the given
        // name, matching where setUp created the cardholder.
        return ContextUtils.createName(new String[]{"organizations", TEST_ORGANIZATION, "cardholders", name});
    }
}
