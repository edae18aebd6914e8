/*
 * Tests the utilities context's summary function. setUp places three contexts under the root, and
 * each has a table variable and a change event that prefers per-context persistence.
 * prepareVariableHistory must fill each context with 120 timed change events before the single
 * callFunction call summarises every series across all three. con3 is filled with gaps, so the
 * assertions can check how averages, first/last values and counts handle null values.
 */
package com.renretec.linkserver.aggregation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.TestChartDataFunction;
import com.renretec.linkserver.context.UtilitiesContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TestSummary extends ServerTestCase {

    /**
     * Number of change events posted per context, one per minute; the assertions expect them to
     * split into two groups of 60.
     */
    private final static int EVENT_COUNT = 120;

    /**
     * Recreated in setUp; addSeries lists their paths in this order in every series' masks.
     */
    private ServerContext context1, context2, context3;

    /**
     * Context whose change event definition prefers per-context table persistence, so each of the
     * three contexts keeps its own stored history.
     */
    public final class ChangeContext extends BaseServerContext {

        ChangeContext(String name) {
            super(name);
        }

        @Override
        protected EventDefinition getChangeEventDefinition() {
            // Only the persistence preference of the inherited definition is changed before it is
            // returned.
            EventDefinition ed = super.getChangeEventDefinition();
            ed.getPersistenceOptions().setPerContextTablePreferred(true);
            return ed;
        }
    }

    /**
     * Shared format of the "table" variable; the series expression reads only the int field, and
     * string is filled only in the present value.
     */
    private static final TableFormat VFT_TABLE = new TableFormat();

    static {
        VFT_TABLE.addField("<string><S><F=N>");
        VFT_TABLE.addField("<int><I><F=N>");
        VFT_TABLE.addField("<date><D><F=N>");
    }

    public TestSummary() {
        super(ServerTestCase.SetupType.MINIMAL);
    }

    @Override
    public void setUp() throws Exception {

        super.setUp();

        createContextManager();

        // Each context gets its own VariableDefinition instance from createTableDefinition rather
        // than a shared one.
        context1 = new ChangeContext("con1");
        context1.addVariableDefinition(createTableDefinition());
        getContextManager().getRoot().addChild(context1);

        context2 = new ChangeContext("con2");
        context2.addVariableDefinition(createTableDefinition());
        getContextManager().getRoot().addChild(context2);

        context3 = new ChangeContext("con3");
        context3.addVariableDefinition(createTableDefinition());
        getContextManager().getRoot().addChild(context3);

        // The summary function is called on this context, which the test later looks up by the
        // name "utilities".
        getContextManager().getRoot().addChild(new UtilitiesContext());
    }

    private VariableDefinition createTableDefinition() {
        return new VariableDefinition("table", VFT_TABLE, true, true, "Table");
    }

    /**
     * Sets a present value for "table", then posts EVENT_COUNT change events straight through the
     * event DAO. Event i carries int i, or, when missingValues is true, null except for events 30
     * to 49.
     */
    private void prepareVariableHistory(Context context, boolean missingValues) throws Exception {

        EventDao eventDao = getContextManager().getDaoFactory().getEventDao();

        EventDefinition ed = context.getEventDefinition("change", getCallerController());

        // Starts at 30 seconds past minute 0 of the hour containing SOME_DAY_AGO. With one-minute
        // steps, events 0..59 fall in that hour and 60..119 in the next, each half a minute from a
        // minute boundary.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(TestChartDataFunction.SOME_DAY_AGO);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 30);
        calendar.set(Calendar.MINUTE, 0);

        TableFormat format = context.getVariable("table", getCallerController()).getFormat();

        DataTable presentValue = new SimpleDataTable(format);
        DataRecord vr = presentValue.addRecord();
        vr.setValue("string", "AS");
        vr.setValue("int", 222);
        vr = presentValue.addRecord();
        vr.setValue("string", "BS");
        vr.setValue("int", 333);
        vr = presentValue.addRecord();
        vr.setValue("string", "CS");
        vr.setValue("int", 777);
        // The present value holds 222, 333 and 777 and is written before any history event is
        // posted.
        context.setVariable("table", getCallerController(), presentValue);

        for (int i = 0; i < EVENT_COUNT; i++) {

            // Each event's data follows the change event format: the variable name plus the new
            // value as a nested table.
            DataTable data = new SimpleDataTable(ed.getFormat());
            DataRecord rec = data.addRecord();
            rec.setValue("variable", "table");
            DataTable val = new SimpleDataTable(format);
            Integer num = i;
            // With missing values, only events 30..49 carry a value
            Integer value = missingValues ? (num < 30 || num >= 50) ? null : num : num;
            // All three rows get the same value, though the series expression reads only row 0.
            vr = val.addRecord();
            vr.setValue("int", value);
            vr = val.addRecord();
            vr.setValue("int", value);
            vr = val.addRecord();
            vr.setValue("int", value);
            rec.setValue("value", val);

            // Random event id between 0 and Long.MAX_VALUE.
            long id = Math.round(Long.MAX_VALUE * Math.random());
            Event event = new Event(context.getPath(), ed.getName(), ed.getLevel(), data, id);
            event.setCreationtime(calendar.getTime());
            eventDao.postEvent(ed, event);
            // A step of exactly 60,000 ms is what the counter assertions rely on, because a rise
            // of 1 every 60 s gives a rate of 1/60 ≈ 0.0166666.
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 1000);

        }
    }

    public void testSummaryFunction() throws Exception {

        prepareVariableHistory(context1, false);
        prepareVariableHistory(context2, false);
        prepareVariableHistory(context3, true);

        ServerContext utilsCtx = getContextManager().get(ContextUtils.createName("utilities"), getCallerController());

        // One parameter row per series, all covering the same three contexts.
        DataTable params = new SimpleDataTable(UtilitiesContext.FIFT_SUMMARY);

        addSeries(params, "int_gauge_avg", "Integer Gauge Average", 0, 0);
        addSeries(params, "int_gauge_min", "Integer Gauge Minimum", 1, 0);
        addSeries(params, "int_gauge_max", "Integer Gauge Maximum", 2, 0);
        addSeries(params, "int_gauge_first", "Integer Gauge First", 4, 0);
        addSeries(params, "int_gauge_last", "Integer Gauge Last", 5, 0);
        addSeries(params, "int_gauge_first_date", "Integer Gauge First Date", 6, 0);
        addSeries(params, "int_gauge_last_date", "Integer Gauge Last Date", 7, 0);

        addSeries(params, "int_gauge_total_count", "Integer Gauge Total Count", 8, 0);
        addSeries(params, "int_gauge_valid_count", "Integer Gauge Valid Count", 9, 0);

        // changeType 1 marks these as counter series; since int rises by 1 each minute, con1's
        // average, minimum and maximum are all about 0.0166666.
        addSeries(params, "int_counter_avg", "Integer Counter Average", 0, 1);
        addSeries(params, "int_counter_min", "Integer Counter Minimum", 1, 1);
        addSeries(params, "int_counter_max", "Integer Counter Maximum", 2, 1);

        DataTable res = utilsCtx.callFunction("summary", getCallerController(), params);

        for (DataRecord rec : res) {
            Log.CORE.info(rec.dataAsString(true, false));
        }

        // By the assertions, rows 0-2 are con1, con2 and con3 for events 0-59, rows 3-5 the same
        // contexts for events 60-119, and rows 6-8 their totals over all 120 events.
        assertEquals(9, res.getRecordCount().intValue());

        assertEquals("con1", res.getRecord(0).getString("context"));
        assertEquals("con2", res.getRecord(1).getString("context"));
        assertEquals("con1", res.getRecord(3).getString("context"));

        // con1's first group averages 0..59 = 29.5; con3 has values only for 30..49, giving 39.5
        // with min 30 and max 49.
        assertEquals(29.5, res.getRecord(0).getDouble("int_gauge_avg"), 0.000001);
        assertEquals(39.5, res.getRecord(2).getDouble("int_gauge_avg"), 0.000001);
        assertEquals(30, res.getRecord(2).getDouble("int_gauge_min"), 0.000001);
        assertEquals(49, res.getRecord(2).getDouble("int_gauge_max"), 0.000001);

        assertEquals(0, res.getRecord(0).getDouble("int_gauge_first"), 0.000001);
        assertEquals(59, res.getRecord(0).getDouble("int_gauge_last"), 0.000001);
        assertEquals(30, res.getRecord(2).getDouble("int_gauge_first"), 0.000001);
        assertEquals(49, res.getRecord(2).getDouble("int_gauge_last"), 0.000001);

        // The total count covers all 60 events of the group.
        assertEquals(60, res.getRecord(0).getInt("int_gauge_total_count").intValue());

        assertEquals(0.0166666, res.getRecord(0).getDouble("int_counter_avg"), 0.000001);
        assertEquals(0.0166666, res.getRecord(0).getDouble("int_counter_min"), 0.000001);
        assertEquals(0.0166666, res.getRecord(0).getDouble("int_counter_max"), 0.000001);

        // con1's second group holds 60..119, whose average is 89.5.
        assertEquals(Double.valueOf(89.5), res.getRecord(3).getDouble("int_gauge_avg"));

        assertEquals("con1", res.getRecord(6).getString("context"));
        assertEquals("con2", res.getRecord(7).getString("context"));

        // Over all 120 events, 0..119, the mean is 59.5 for both fully filled contexts.
        assertEquals(Double.valueOf(59.5), res.getRecord(6).getDouble("int_gauge_avg"));
        assertEquals(Double.valueOf(59.5), res.getRecord(7).getDouble("int_gauge_avg"));

        assertEquals(EVENT_COUNT, res.getRecord(6).getInt("int_gauge_total_count").intValue());
        assertEquals(EVENT_COUNT, res.getRecord(8).getInt("int_gauge_total_count").intValue());
        // con3 counts all 120 events but only the 20 with values 30..49 as valid, and 120 / 6 =
        // 20.
        assertEquals(EVENT_COUNT / 6, res.getRecord(8).getInt("int_gauge_valid_count").intValue());
    }

    /**
     * Adds one series row; calls differ only in name, description, aggregation code and change
     * type. Dates are null, masks are the three context paths separated by spaces, and the
     * expression reads int from row 0 of "table".
     */
    private void addSeries(DataTable params, String name, String description, int aggregation, int changeType) {
        DataRecord rec = params.addRecord();
        rec.setValue("seriesName", name);
        rec.setValue("seriesDescription", description);
        rec.setValue("startDate", null);
        rec.setValue("endDate", null);
        rec.setValue("masks", context1.getPath() + " " + context2.getPath() + " " + context3.getPath());
        rec.setValue("entity", "table");
        rec.setValue("entityType", 1);
        rec.setValue("expression", "{int[0]}");
        rec.setValue("dateExpression", null);
        rec.setValue("grouping", 3);
        rec.setValue("aggregation", aggregation);
        rec.setValue("changeType", changeType);
        rec.setValue("outOfRangeValuesHandling", 0);
        rec.setValue("minValue", null);
        rec.setValue("maxValue", null);
        rec.setValue("timeZone", null);
        rec.setValue("showDetails", true);
        rec.setValue("showTotals", true);
        rec.setValue("sortPriority", 0);
    }

}
