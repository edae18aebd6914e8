/*
 * Exercises the server's "config" context over a live client connection, checking how edits to its
 * "statistics" table variable are applied. Each test's setUp opens and logs in a
 * RemoteServerController, takes its caller controller and resolves the config context through it,
 * and tearDown disconnects the controller again. The add and delete tests share the testRecord
 * field: addStatisticsField stores the record it appends so that removeStatisticsField can take
 * that same record out. The remove helper therefore only works after the add helper has run.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestConfigContext extends ServerTestCase {

    private static final String NAME = "name";

    private static final String VARIABLE = "variable";

    private static final String ENABLED = "enabled";

    private static final String TEST_NAME = "testName";

    private static final String TEST_VARIABLE = "testVariable";

    private static final String STATISTICS = "statistics";

    private RemoteServerController rlc;

    private Context configContext;

    private CallerController callerController;

    private DataRecord testRecord;

    public TestConfigContext() throws Exception {
        super(SetupType.FULL);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        prepareClientConnection();
        // The caller controller and the context manager come from rlc, so prepareClientConnection
        // must run before these two lines.
        callerController = rlc.getCallerController();
        configContext = getContext("config", callerController);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // rlc is still null if setUp failed before the controller was created, hence the check.
        if (rlc != null) {
            rlc.disconnect();
        }
    }

    public void testAddStatisticsField() throws Exception {
        DataTable statistics = configContext.getVariable(STATISTICS, callerController);
        Integer oldRecordsCount = statistics.getRecordCount();
        // adding statistics field
        statistics = addStatisticsField(statistics, configContext, callerController);
        assertTrue(statistics.getRecordCount().intValue() > oldRecordsCount.intValue());
        // removing test statistics field
        removeStatisticsField(statistics, configContext, callerController);
    }

    public void testDeleteStatisticsField() throws Exception {
        DataTable statistics = configContext.getVariable(STATISTICS, callerController);
        Integer oldRecordCount = statistics.getRecordCount();
        // adding statistics field
        addStatisticsField(statistics, configContext, callerController);
        // removing statistics field
        statistics = removeStatisticsField(statistics, configContext, callerController);
        // After the add and the remove, the server-side count must equal the count read before
        // either change.
        assertEquals(statistics.getRecordCount(), oldRecordCount);
    }

    public void testDeleteDefaultStatisticsChannels() throws Exception {
        defineDefaultStatisticsChannel();
        defineCustomStatisticsChannel();
        DataTable statistics = configContext.getVariable(STATISTICS, callerController);

        // Ten channels from each helper give 20 records, so this assertion holds only if the table
        // held no other records before the test.
        assertEquals(statistics.getRecordCount(), Integer.valueOf(20));

        //deleting default channels
        DataTable cloneStatistics = statistics.clone();
        Integer errorCount = 0;
        for (int i = 0; i < 20; i++) {
            DataRecord removedRecord = cloneStatistics.getRecord(i);
            try {
                statistics.removeRecords(removedRecord);
                configContext.setVariable(STATISTICS, callerController, statistics);
            } catch (ContextException ex) {
                // A rejected removal is put back into the local table, so the next setVariable
                // call does not send the table without it.
                statistics.addRecord(removedRecord);
                errorCount++;
            }
        }
        // Exactly ten of the twenty removals are expected to be refused, leaving ten records on
        // the server. That count must also match the number of channels the statistics manager
        // holds.
        assertEquals(errorCount, Integer.valueOf(10));
        DataTable result = configContext.getVariable(STATISTICS, callerController);
        assertEquals(result.getRecordCount(), Integer.valueOf(10));

        assertEquals(result.getRecordCount(), Integer.valueOf(Server.getStatisticsManager().getStatisticsChannels().size()));
    }

    private void defineCustomStatisticsChannel() throws Exception {
        DataTable statisticsTable = configContext.getVariable(STATISTICS, callerController);
        for (int i = 0; i < 10; i++) {
            // Values are filled by position as two strings and a boolean, for example testName_0,
            // testVariable_0, true.
            statisticsTable.addRecord().addString(TEST_NAME + "_" + i).addString(TEST_VARIABLE + "_" + i).addBoolean(true);
        }
        configContext.setVariable(STATISTICS, callerController, statisticsTable);
    }

    private void defineDefaultStatisticsChannel() throws Exception {
        // These channels, testName_10 to testName_19, are defined straight through the statistics
        // manager rather than by writing the config variable.
        for (int i = 10; i < 20; i++) {
            Server.getStatisticsManager().defineStatisticsChannel(TEST_NAME + "_" + i, TEST_VARIABLE + "_" + i, new ChannelProperties(), true);    
        }
    }

    private void prepareClientConnection() throws Exception {
        RemoteServer rls = new RemoteServer("localhost", 6460, "admin", "admin");
        rlc = new RemoteServerController(rls, true);
        // connect must come before login.
        rlc.connect();
        rlc.login();
    }

    private Context getContext(String path, CallerController caller) throws Exception {
        return rlc.getContextManager().get(path, caller);
    }

    private DataTable addStatisticsField(DataTable statistics, Context configContext, CallerController callerController) throws Exception {
        // The new record uses the table's own format so it can be added to it, and it is kept in
        // testRecord for removeStatisticsField.
        testRecord = new DataRecord(statistics.getFormat());
        testRecord.setValue(NAME, TEST_NAME);
        testRecord.setValue(VARIABLE, TEST_VARIABLE);
        testRecord.setValue(ENABLED, true);
        statistics.addRecord(testRecord);
        configContext.setVariable(STATISTICS, callerController, statistics);
        // The table is read back from the context, so the caller gets what the server stored
        // rather than the local copy.
        statistics = configContext.getVariable(STATISTICS);
        return statistics;
    }

    private DataTable removeStatisticsField(DataTable statistics, Context configContext, CallerController callerController) throws Exception {
        statistics.removeRecords(testRecord);
        configContext.setVariable(STATISTICS, callerController, statistics);
        statistics = configContext.getVariable(STATISTICS);
        return statistics;
    }
}
