/*
 * A JUnit 4 test that checks tracker statistics survive recreation of the tracker context. Class
 * setup and teardown are handed to BaseTestStats. Before each test, a fresh TrackerContext named
 * "someTracker" is built for user "admin" and registered through setUpContextManager. The test
 * turns statistics on and feeds 120 one-minute samples. It checks the row counts of three raw
 * statistics records, then builds a new context with the same name and expects the same counts.
 */
package com.renretec.linkserver.tracker;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.spc.BaseTestStats;
import com.renretec.linkserver.tests.ContextTestCase;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestTrackerSPC extends ContextTestCase
{
    private final static String TRACKER_NAME = "someTracker";
    private TrackerContext tracker;

    private UserContext userContext;

    @BeforeClass
    public static void beforeClass()
    {
        BaseTestStats.beforeClass();
    }

    @AfterClass
    public static void afterClass() throws IOException
    {
        BaseTestStats.afterClass();
    }

    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();

        userContext = new UserContext("admin");
        // The context is registered before any test reads or writes its variables.
        tracker = new TrackerContext(userContext, TRACKER_NAME);

        setUpContextManager(tracker);
    }

    @Test
    public void trackerLoadsStatisticsOnCreation() throws ContextException
    {
        DataTable statsProps = tracker.getVariable("statisticsProperties", new UncheckedCallerController());
        DataRecord rStatsProps = statsProps.rec();

        rStatsProps.setValue("statsEnabled", true);
        rStatsProps.setValue("storage", 1);
        // 86400000 ms is one day, so hourlyStats is set to one day and dailyStats to thirty days.
        rStatsProps.setValue("hourlyStats", 86400000L * 1);
        rStatsProps.setValue("dailyStats", 86400000L * 30);

        // The edited copy has no effect until it is written back.
        tracker.setVariable("statisticsProperties", new UncheckedCallerController(), statsProps);

        // A fixed seed gives the same value sequence on every run.
        Random random = new Random(654321);
        Calendar start = Calendar.getInstance();
        start.setTime(BaseTestStats.SOME_MINUTE_IN_FUTURE);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR, 2);

        Calendar current = (Calendar) start.clone();
        // The minute is added before each sample, so samples fall at start+1 through start+120
        // minutes, which is 120 samples, the last one exactly at end.
        while (current.before(end))
        {
            current.add(Calendar.MINUTE, 1);

            // Each sample value lies in 0..999.
            tracker.value = random.nextInt(1_000);
            tracker.updateStats(current.getTime());
        }

        DataTable rawStats = tracker.getTrackerStatistics().getRawStats();

        // After 120 one-minute samples spanning two hours, records 0, 1 and 2 are expected to hold
        // 60, 2 and 0 rows.
        MatcherAssert.assertThat(rawStats.getRecord(0).getDataTable("statistics").getRecordCount(), Matchers.is(60));
        MatcherAssert.assertThat(rawStats.getRecord(1).getDataTable("statistics").getRecordCount(), Matchers.is(2));
        MatcherAssert.assertThat(rawStats.getRecord(2).getDataTable("statistics").getRecordCount(), Matchers.is(0));

        // Recreate tracker, like LinkServer's restart
        tracker = new TrackerContext(userContext, tracker.getName());

        // The new context must be registered just as setUp does before its statistics are read.
        setUpContextManager(tracker);

        rawStats = tracker.getTrackerStatistics().getRawStats();

        // The new context has received no samples, so equal counts here show the statistics were
        // read back when it was created.
        MatcherAssert.assertThat(rawStats.getRecord(0).getDataTable("statistics").getRecordCount(), Matchers.is(60));
        MatcherAssert.assertThat(rawStats.getRecord(1).getDataTable("statistics").getRecordCount(), Matchers.is(2));
        MatcherAssert.assertThat(rawStats.getRecord(2).getDataTable("statistics").getRecordCount(), Matchers.is(0));
    }

}
