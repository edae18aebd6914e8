/*
 * An integration test that runs against a server started in NORMAL setup and drives one tracker,
 * "tracker1", owned by "admin". setUp requires the admin trackers context to be empty. It
 * registers a listener that records each "track" event for tracker1, with its creation time, in an
 * insertion-ordered map. waitTrackEvents polls that map on a pool thread and gives up after a
 * timeout. The tests create the tracker on admin's childInfo country value, add statuses, change
 * the country, toggle the enabled flag, and delete the tracker at the end.
 */
package com.renretec.linkserver.tracker;

import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.ServerContextManager;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.tests.ServerTestCase;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class TestTrackers extends ServerTestCase {
    private static final String TRACKER_NAME = "tracker1";
    private static final String TRACKER_DESCRIPTION = "Admins Country Status";
    /**
     * The tracked value is the country field of the admin user's childInfo variable.
     */
    private static final String TRACKER_EXPRESSION = "{users.admin:childInfo$country}";
    private static final String STATUS1_DESCRIPTION = "lower then 10";
    /**
     * The two status conditions are "<10" and ">9", so any integer value meets exactly one of
     * them.
     */
    private static final String STATUS1_EXPRESSION = "{tracker/}<10";
    private static final Color STATUS1_COLOR = Color.RED;
    private static final int STATUS1_LEVEL = 2;
    private static final String STATUS2_DESCRIPTION = "greater then 9";
    private static final String STATUS2_EXPRESSION = "{tracker/}>9";
    private static final Color STATUS2_COLOR = Color.BLUE;
    private static final int STATUS2_LEVEL = 2;
    /**
     * This is the tracker period set by createTracker; test waits that pass it to waitTrackEvents
     * get it back read as seconds.
     */
    private static final long LONG_PERIOD = 1000;
    private static final long SHORT_PERIOD = 100;


    private ServerContext trackersContext;
    private ServerContext userContext;
    private DataTable defaultUserInfo;

    /**
     * Insertion order lets waitTrackEvents return the earliest event and lets the interval check
     * compare the first two.
     */
    private final Map<DataTable, Long> trackEvents = new LinkedHashMap<>();
    /**
     * This pool runs the polling tasks submitted by waitTrackEvents.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final ContextEventListener trackEventListener = new ServerEventListener() {
        public void handle(Event event)
                throws EventHandlingException {
            DataTable data = event.getData();
            // Only events whose data names this test's tracker are recorded.
            if (data.rec().getString("name").equals(TRACKER_NAME))
                trackEvents.put(data, event.getCreationtime().getTime());
        }
    };


    public TestTrackers() throws Exception {
        super(ServerTestCase.SetupType.NORMAL);
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();

        ServerContextManager contextManager = LinkServer.getContextManager();
        String trackersContextName = ContextUtils.trackersContextName("admin");
        trackersContext = (ServerContext) contextManager.get(trackersContextName, LinkServer.getCallerController());
        // An empty start is needed because testCreationAndDestruction expects zero children after
        // its delete, and "trackers" below reads the first record as this tracker.
        if (trackersContext.getChildren().size() > 0)
            throw new IllegalStateException("This test requires linkserver has no any tracker before start");
        trackersContext.addEventListener("track", trackEventListener);
        userContext = (ServerContext) contextManager.get(ContextUtils.userContextName("admin"), LinkServer.getCallerController());
        // The unmodified childInfo is kept so that testTrackerStatuses can restore it in its
        // finally block.
        defaultUserInfo = userContext.getVariable("childInfo", LinkServer.getCallerController());
    }


    public void testCreationAndDestruction() throws Exception {
        TrackerContext c = createTracker();
        assertNotNull(c);
        // The new context's path must equal the path built by trackerContextName for admin and the
        // tracker name.
        assertEquals(ContextUtils.trackerContextName("admin", TRACKER_NAME), c.getPath());
        assertNotNull(trackersContext.getChild(TRACKER_NAME, LinkServer.getCallerController()));

        deleteTracker();

        // After the delete, lookup by the same path yields null.
        c = (TrackerContext) LinkServer.getContextManager().get(ContextUtils.trackerContextName("admin", TRACKER_NAME), LinkServer.getCallerController());
        assertNull(c);
        assertEquals(0, trackersContext.getChildren().size());
    }

    /*
     * Testing collaboration between Tracker and TrackerStatus:
     * 1) Expression value and statuses type are linked with each other
     * 2) Expression value has effect on Tracker visibility
     * 3) Tracker has appropriate rule for expression check period
     */
    public void testTrackerStatuses()
            throws ContextException, InterruptedException {
        try {
            TrackerContext trackerContext;
            DataTable statuses;
            DataTable tData;
            // Working on a clone keeps defaultUserInfo untouched for the restore in finally.
            DataTable userInfo = defaultUserInfo.clone(); // {country: 0}
            userInfo.rec().setValue("country", 0);
            userContext.setVariable("childInfo", LinkServer.getCallerController(), userInfo);

            trackerContext = createTracker();

            statuses = trackerContext.getVariable("statuses", LinkServer.getCallerController());
            // A freshly created tracker has no statuses.
            assertEquals(0, statuses.getRecordCount().intValue());
            // Events raised by the creation itself are dropped so the wait below counts only later
            // events.
            cleanTrackEvents();

            // adding a status by expression condition satisfied in the current expression value type ("tracker/" is a reference to the current tracker context itself)
            // 1) Expression value and statuses type are linked with each other
            addStatus(trackerContext, STATUS1_EXPRESSION, STATUS1_COLOR, STATUS1_DESCRIPTION, STATUS1_LEVEL); // "{tracker/}<10"
            statuses = trackerContext.getVariable("statuses", LinkServer.getCallerController());
            assertEquals(1, statuses.getRecordCount().intValue());
            // value (means tracked expression) should not be recomputed immediately
            DataTable data = waitTrackEvents(1, LONG_PERIOD + 7, "Failed to get track event signing that trackers value was recomputed");
            assertEquals(STATUS1_COLOR, data.rec().getColor("color"));
            // tracker should be displayed in the root context
            tData = trackersContext.callFunction("trackers", LinkServer.getCallerController());
            assertEquals(STATUS1_COLOR, tData.rec().getColor("color"));

            // reduce tracker check period to 100 ms. for faster testing
            // 3) Tracker has appropriate rule for expression value check period
            DataTable trackerInfo = trackerContext.getVariable("childInfo", LinkServer.getCallerController());
            // The period becomes SHORT_PERIOD (100), a tenth of LONG_PERIOD.
            trackerInfo.rec().setValue(com.renretec.linkserver.tracker.Tracker.FIELD_PERIOD, SHORT_PERIOD);
            trackerContext.setVariable("childInfo", LinkServer.getCallerController(), trackerInfo);
            // adding a second status by expression condition satisfied in the current expression value type
            addStatus(trackerContext, STATUS2_EXPRESSION, STATUS2_COLOR, STATUS2_DESCRIPTION, STATUS2_LEVEL);
            cleanTrackEvents();

            // country change (expression's source)
            userInfo.rec().setValue("country", 11);
            // A country of 11 meets the second status, ">9".
            userContext.setVariable("childInfo", LinkServer.getCallerController(), userInfo);

            // tracked's period + little time for executing
            waitTrackEvents(1, SHORT_PERIOD + 5, "Failed to get track event signing that trackers expression value was changed");

            // country change again
            userInfo.rec().setValue("country", 2);
            userContext.setVariable("childInfo", LinkServer.getCallerController(), userInfo);

            // The map is not cleared after the previous wait, so a count of 2 means one more
            // event, giving the earliest two for the interval check.
            waitTrackEvents(2, 2 * SHORT_PERIOD + 5,
                    "Failed to get track events signing that trackers expression value was changed twice");

            // evaluating time interval between events
            Object[] times = trackEvents.values().toArray();
            // The gap between the creation times of the first two events must be under LONG_PERIOD
            // (1000), showing that the shorter period took effect.
            long interval = Math.abs(((Long) times[1]) - ((Long) times[0]));
            assertTrue(String.valueOf(interval), interval < LONG_PERIOD);
            cleanTrackEvents();

            // 2) Expression value has effect on trackers visibility & statuses
            // disable tracker
            trackerInfo.rec().setValue(com.renretec.linkserver.tracker.Tracker.FIELD_ENABLED, false);
            trackerContext.setVariable("childInfo", LinkServer.getCallerController(), trackerInfo);
            // Rewriting childInfo to disable the tracker is itself expected to raise one track
            // event within 5 s.
            waitTrackEvents(1, 5, "Failed to get track event after rewriting trackers settings");
            cleanTrackEvents();

            // country change
            userInfo.rec().setValue("country", 12);
            userContext.setVariable("childInfo", LinkServer.getCallerController(), userInfo);
            // Waiting two short periods (200 ms) gives a running tracker time for at least one
            // recomputation, yet none may be recorded while it is disabled.
            Thread.sleep(2 * SHORT_PERIOD);
            // no any track events
            assertTrue(trackEvents.size() == 0);
            // tracker should become "hidden"
            tData = trackersContext.callFunction("trackers", LinkServer.getCallerController());
            assertTrue(tData.rec().getBoolean("hidden"));

            // again enable tracker
            trackerInfo.rec().setValue(com.renretec.linkserver.tracker.Tracker.FIELD_ENABLED, true);
            trackerContext.setVariable("childInfo", LinkServer.getCallerController(), trackerInfo);
            // Enabling the tracker again also yields one event, which is cleared so the next wait
            // sees only the recomputation.
            waitTrackEvents(1, 5, "Failed to get track event after rewriting trackers settings");
            cleanTrackEvents();

            // country change
            userInfo.rec().setValue("country", 3);
            userContext.setVariable("childInfo", LinkServer.getCallerController(), userInfo);

            // The wait result is replaced on the next line; the wait only ensures recomputation
            // happened. A country of 3 meets "<10", so STATUS1's color comes back.
            tData = waitTrackEvents(1, SHORT_PERIOD + 3, "Failed to get track event signing that trackers value was recomputed");
            // tracker color should match the first status again
            tData = trackersContext.callFunction("trackers", LinkServer.getCallerController());
            assertEquals(STATUS1_COLOR, tData.rec().getColor("color"));

        } finally {
            // Restoring childInfo and deleting the tracker here leaves the next test an empty
            // trackers context even after a failed assertion.
            userContext.setVariable("childInfo", LinkServer.getCallerController(), defaultUserInfo);
            deleteTracker();
        }
    }

    /**
     * A pool task checks the map every 100 ms until at least count events exist, then returns the
     * earliest key. The caller blocks for period seconds. A timeout, interruption or task failure
     * is rethrown as IllegalStateException, with errorMessage prepended to the cause's message.
     */
    private DataTable waitTrackEvents(int count, long period, String errorMessage) {
        Future<DataTable> future = pool.submit(new Callable<DataTable>() {
            @Override
            public DataTable call() throws Exception {
                while (trackEvents.size() < count)
                    Thread.currentThread().sleep(100);
                // The first key in insertion order is the earliest recorded event.
                return (DataTable) trackEvents.keySet().toArray()[0];
            }
        });
        try {
            DataTable data = future.get(period, TimeUnit.SECONDS);
            return data;
        } catch (Exception ex) {
            throw new IllegalStateException(errorMessage + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * The tracker starts enabled, with period LONG_PERIOD and hideIfNoStatus set, and is created
     * for "admin" through TrackerManager.
     */
    private TrackerContext createTracker()
            throws ContextException {
        Tracker tracker = new Tracker();
        tracker.setName(TRACKER_NAME);
        tracker.setDescription(TRACKER_DESCRIPTION);
        tracker.setEnabled(true);
        tracker.setExpression(TRACKER_EXPRESSION);
        tracker.setPeriod(LONG_PERIOD);
        tracker.setHideIfNoStatus(true);
        TrackerContext trackerContext = TrackerManager.create("admin", tracker);
        return trackerContext;
    }

    private void deleteTracker()
            throws ContextException {
        // Deletion goes through the "delete" function of the trackers context, with the tracker
        // name as its only argument.
        trackersContext.callFunction("delete", LinkServer.getCallerController(), new Object[]{TRACKER_NAME});
    }

    /**
     * The status is built from the given values and attached to the tracker context through
     * TrackerManager.
     */
    private void addStatus(TrackerContext trackerContext, String expression, Color color, String description, int level)
            throws DataTableException, ContextException {
        TrackerStatus status = new TrackerStatus();
        status.setColor(color);
        status.setExpression(expression);
        status.setDescription(description);
        status.setLevel(level);
        TrackerManager.addStatus(trackerContext, status);
    }

    private void cleanTrackEvents() {
        trackEvents.clear();
    }

    /**
     * The "ag.test" logger is returned on every call.
     */
    public Logger getLogger() {
        return Logger.getLogger("ag.test");
    }

}
