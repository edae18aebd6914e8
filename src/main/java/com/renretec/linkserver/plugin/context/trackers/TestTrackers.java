/*
 * Exercises tracker creation, deletion and status evaluation on a fully set up server, using the
 * admin user's trackers context. setUp requires that context to be empty, registers a listener for
 * its "track" events and saves admin's childInfo. The tests then change admin's country value,
 * which the tracker expression reads, and wait until the listener has recorded events. Recorded
 * events live in an insertion-ordered map that the listener fills and pool threads poll. The
 * helpers create, delete and add statuses to the single tracker named by the constants.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.server.ServerContextManager;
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

import org.apache.log4j.Logger;

/**
 * Class for testing Trackers functionality
 * 
 */
public class TestTrackers extends ServerTestCase
{

  private static final String TRACKER_NAME = "tracker1";
  private static final String TRACKER_DESCRIPTION = "Admins Country Status";
  private static final String TRACKER_EXPRESSION = "{users.admin:childInfo$country}";

  /**
   * The two statuses compare the tracker's own value with 10: below 10 is red, and 10 or more is
   * blue for the integer countries used here. Both statuses have the same level.
   */
  private static final String STATUS1_DESCRIPTION = "lower then 10";
  private static final String STATUS1_EXPRESSION = "{tracker/}<10";
  private static final Color STATUS1_COLOR = Color.RED;
  private static final int STATUS1_LEVEL = 2;

  private static final String STATUS2_DESCRIPTION = "greater then 9";
  private static final String STATUS2_EXPRESSION = "{tracker/}>9";
  private static final Color STATUS2_COLOR = Color.BLUE;
  private static final int STATUS2_LEVEL = 2;

  /**
   * Tracker evaluation periods. The same numbers are also added into waitTrackEvents timeouts,
   * which are read in seconds, and SHORT_PERIOD doubles as the poll interval in milliseconds.
   */
  private static final long LONG_PERIOD = 1000;
  private static final long SHORT_PERIOD = 100;

  private ServerContext trackersContext;
  private ServerContext userContext;

  private DataTable defaultUserInfo;
  /**
   * Maps event data to event creation time in milliseconds. Arrival order is kept, so the first
   * key and the order of times follow the order events were recorded.
   */
  private final Map<DataTable, Long> trackEvents = new LinkedHashMap<DataTable, Long>();

  private final ExecutorService pool = Executors.newFixedThreadPool(3);

  private final ContextEventListener trackEventListener = new ServerEventListener() {
    @Override
    public void handle(Event event) throws EventHandlingException {
      DataTable data = event.getData();

      // Only events of this test's tracker are recorded; events from other trackers in the same
      // context are ignored.
      if (data.rec().getString("name").equals(TRACKER_NAME)) {
        trackEvents.put(data, event.getCreationtime().getTime());
      }
    }
  };

  public TestTrackers() throws Exception
  {
    super(SetupType.FULL);
  }

  @Override
  protected void setUp() throws Exception
  {
    super.setUp();

    ServerContextManager contextManager = Server.getContextManager();
    trackersContext = contextManager.get(ContextUtils.trackersContextPath("admin"), Server.getCallerController());

    // An existing tracker would break the child-count assertions, so setUp fails at once.
    if(trackersContext.getChildren().size() > 0){
      throw new IllegalStateException("This test requires linkserver has no any tracker before start");
    }

    trackersContext.addEventListener("track", trackEventListener);

    ServerContextManager userContextManager = Server.getContextManager();

    userContext = userContextManager.get(ContextUtils.userContextPath("admin"), Server.getCallerController());
    // Admin's original childInfo; testTrackerStatuses restores it in its finally block.
    defaultUserInfo = userContext.getVariable("childInfo", Server.getCallerController());
  }

  public void testCreationAndDestruction() throws Exception
  {
    TrackerContext c = createTracker();

    assertNotNull(c);
    assertEquals(ContextUtils.trackerContextPath("admin", TRACKER_NAME), c.getPath());

    assertNotNull(trackersContext.getChild(TRACKER_NAME, Server.getCallerController()));

    deleteTracker();

    // After deletion, the context manager is expected to return null for the tracker path, and the
    // trackers context should have no children.
    c = (TrackerContext) Server.getContextManager().get(ContextUtils.trackerContextPath("admin", TRACKER_NAME),
                                                        Server.getCallerController());

    assertNull(c);
    assertEquals(0, trackersContext.getChildren().size());
  }

  public void testTrackerStatuses() throws ContextException, InterruptedException {
    try{
      DataTable userInfo = defaultUserInfo.clone();

      // Country 0 is below 10, so once status 1 is added the tracker should report red.
      userInfo.rec().setValue("country", 0);
      userContext.setVariable("childInfo", Server.getCallerController(), userInfo);

      TrackerContext trackerContext = createTracker();

      DataTable statuses = trackerContext.getVariable("statuses", Server.getCallerController());
      // A newly created tracker starts with no statuses.
      assertEquals(0, statuses.getRecordCount().intValue());

      DataTable data;

      cleanTrackEvents();
      addStatus(trackerContext, STATUS1_EXPRESSION, STATUS1_COLOR, STATUS1_DESCRIPTION, STATUS1_LEVEL);

      statuses = trackerContext.getVariable("statuses", Server.getCallerController());
      assertEquals(1, statuses.getRecordCount().intValue());

      // The tracker is still on LONG_PERIOD here, so the wait allows LONG_PERIOD + 7 seconds for
      // the event that follows adding the status.
      data = waitTrackEvents(1, LONG_PERIOD + 7, "Failed to get track event signing that trackers value was recomputed");
      assertEquals(STATUS1_COLOR, data.rec().getColor("color"));

      // The parent's trackers function must report the same color as the track event.
      DataTable tData = trackersContext.callFunction("trackers", Server.getCallerController());
      assertEquals(STATUS1_COLOR, tData.rec().getColor("color"));

      DataTable trackerInfo = trackerContext.getVariable("childInfo", Server.getCallerController());
      // Shortening the period lets the next country changes be picked up quickly. Status 2 is
      // added afterwards so that values of 10 or more turn blue.
      trackerInfo.rec().setValue("period", SHORT_PERIOD);
      trackerContext.setVariable("childInfo", Server.getCallerController(), trackerInfo);

      addStatus(trackerContext, STATUS2_EXPRESSION, STATUS2_COLOR, STATUS2_DESCRIPTION, STATUS2_LEVEL);

      cleanTrackEvents();
      userInfo.rec().setValue("country", 11);
      userContext.setVariable("childInfo", Server.getCallerController(), userInfo);
      // Country 11 falls under status 2 and must produce one event.
      waitTrackEvents(1, SHORT_PERIOD + 5, "Failed to get track event signing that trackers expression value was changed");

      userInfo.rec().setValue("country", 2);
      userContext.setVariable("childInfo", Server.getCallerController(), userInfo);
      // The map is not cleared before this wait, so a count of 2 means the event for country 2
      // arrived after the one for country 11.
      waitTrackEvents(2, SHORT_PERIOD * 2 + 5, "Failed to get track events signing that trackers expression value was changed twice");

      Object[] times = trackEvents.values().toArray();

      // The two event times must differ by less than LONG_PERIOD milliseconds, which shows the
      // short period is in effect. The measured difference serves as the failure message.
      assertTrue(String.valueOf(Math.abs((Long) times[1] - (Long) times[0])), Math.abs((Long) times[1] - (Long) times[0]) < LONG_PERIOD);

      cleanTrackEvents();
      trackerInfo.rec().setValue("enabled",false);
      trackerContext.setVariable("childInfo", Server.getCallerController(), trackerInfo);

      // Saving childInfo with enabled off produces one track event by itself; it is allowed 5
      // seconds.
      waitTrackEvents(1, 5, "Failed to get track event after rewriting trackers settings");

      cleanTrackEvents();
      userInfo.rec().setValue("country", 12);
      userContext.setVariable("childInfo", Server.getCallerController(), userInfo);

      // While the tracker is disabled, changing the country to 12 must produce no event within two
      // short periods, and the trackers function must mark the tracker hidden.
      Thread.sleep(2 * SHORT_PERIOD);
      assertTrue(trackEvents.size() == 0);

      tData = trackersContext.callFunction("trackers", Server.getCallerController());
      assertTrue(tData.rec().getBoolean("hidden"));

      trackerInfo.rec().setValue("enabled",true);
      trackerContext.setVariable("childInfo", Server.getCallerController(), trackerInfo);

      // Turning the tracker back on again fires one event from the settings change.
      waitTrackEvents(1, 5, "Failed to get track event after rewriting trackers settings");

      cleanTrackEvents();
      userInfo.rec().setValue("country", 3);
      userContext.setVariable("childInfo", Server.getCallerController(), userInfo);

      // Country 3 is below 10, so after recomputation the tracker must report red again.
      data = waitTrackEvents(1, SHORT_PERIOD + 3, "Failed to get track event signing that trackers value was recomputed");

      tData = trackersContext.callFunction("trackers", Server.getCallerController());
      assertEquals(STATUS1_COLOR, tData.rec().getColor("color"));
    }
    finally{
      // reverting default user info
      userContext.setVariable("childInfo", Server.getCallerController(), defaultUserInfo);

      // Deleting in finally keeps setUp's empty-context check passing for later tests, even after
      // a failed assertion.
      deleteTracker();
    }
  }

  private DataTable waitTrackEvents(final int count, final long period, final String errorMessage)
  {
    // The task polls the map every SHORT_PERIOD milliseconds until it holds at least count
    // entries. It then returns the data of the first recorded event, not the latest.
    final Future<DataTable> future = pool.submit(new Callable<DataTable>()
    {
      @Override
      public DataTable call() throws Exception
      {
        while (trackEvents.size() < count)
        {
          Thread.currentThread();
          Thread.sleep(SHORT_PERIOD);
        }

        return trackEvents.keySet().toArray(new DataTable[]
        {
        })[0];
      }
    });

    try
    {
      // period is a timeout in seconds. A timeout, an interruption or a task failure is rethrown
      // as IllegalStateException, carrying errorMessage and the cause's message.
      return future.get(period, TimeUnit.SECONDS);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(errorMessage + ": " + ex.getMessage(), ex);
    }
  }

  private TrackerContext createTracker() throws ContextException
  {
    Tracker tracker = new Tracker();
    
    tracker.setName(TRACKER_NAME);
    tracker.setDescription(TRACKER_DESCRIPTION);
    tracker.setEnabled(true);
    tracker.setExpression(TRACKER_EXPRESSION);
    tracker.setPeriod(LONG_PERIOD);
    // The tracker starts enabled, on LONG_PERIOD, and with hide-if-no-status on.
    tracker.setHideIfNoStatus(true);

    TrackerContext trackerContext = TrackerManager.create("admin", tracker);

    return trackerContext;
  }

  private void deleteTracker() throws ContextException
  {
    // Deletion goes through the trackers context's delete function, given the tracker name.
    trackersContext.callFunction("delete", Server.getCallerController(), TRACKER_NAME);
  }

  private void addStatus(TrackerContext trackerContext, String expression, Color color, String description, int level) throws DataTableException, ContextException {
    TrackerStatus status = new TrackerStatus();

    status.setColor(color);
    status.setExpression(expression);
    status.setDescription(description);
    status.setLevel(level);

    // Each call adds one record to the tracker's statuses variable, which testTrackerStatuses
    // checks after the first status.
    TrackerManager.addStatus(trackerContext, status);
  }

  private void cleanTrackEvents() {
    trackEvents.clear();
  }

  public Logger getLogger()
  {
    // Test output goes through Log.TEST.
    return Log.TEST;
  }
}
