/*
 * Exercises the job scheduler end to end against a server prepared by the base class. Before each
 * test, setUp registers a function in the debug context that only increments actionCounter, and
 * wraps it in a call-function action. Jobs are created under the admin user to run that action in
 * the debug context, so each trigger firing shows up as one increment. The tests create and delete
 * a job, then drive one job through simple triggers, cron trigger rows and a disabled state,
 * checking the counter after each change. tearDown removes the action and function again after
 * every test.
 */
package com.renretec.linkserver.scheduler;

import com.renretec.linkserver.plugin.context.jobs.ScheduledJob;
import com.renretec.linkserver.plugin.context.jobs.JobManager;
import com.renretec.linkserver.plugin.context.jobs.JobContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.scheduler.cronparser.Constants;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TestScheduler extends ServerTestCase

    {

    private static final String ACTION_NAME = "testSchedulerAction";

    private static final String FUNCTION_NAME = "testSchedulerFunction";

    private static final String JOB_NAME = "testJob";

    private static final int ACTION_EXECUTION_INTERVAL = 1000;

    /**
     * Incremented by the test function on every run and read by the wait conditions; each phase of
     * testTriggers resets it to 0 before expecting a new count.
     */
    private int actionCounter = 0;

    /**
     * Kept so tearDown can remove the function and action that setUp adds to this context.
     */
    private ServerContext debugContext;

    /**
     * Parent context of the admin user's jobs; the creation test checks its children here.
     */
    private ServerContext jobsContext;

    public TestScheduler()

        {

        super(SetupType.NORMAL);

        }

    @Override

    protected void setUp() throws Exception

        {

        super.setUp();

        jobsContext = JobManager.get().getJobsContext("admin");

        ServerContextManager contextManager = Server.getContextManager();

        ServerContext debugContext = contextManager.get("debug", getServer().getCallerController());

        // The lookup result is stored into the field here, because the local variable of the same
        // name shadows the field above.
        this.debugContext = debugContext;

        // Empty input and output formats: the function takes no parameters, and its only effect is
        // the counter increment.
        FunctionDefinition testFunction = new FunctionDefinition(FUNCTION_NAME, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, FUNCTION_NAME);

        testFunction.setImplementation(new FunctionImplementation()

            {

            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException

                {

                actionCounter++;

                return null;

                }

            });

        debugContext.addFunctionDefinition(testFunction);

        // The action must exist under ACTION_NAME in the debug context before any job runs, since
        // createJob points every job at exactly that context and action name.
        CallFunctionAction testAction = new CallFunctionAction(ACTION_NAME, ACTION_NAME, debugContext, FUNCTION_NAME);

        debugContext.addActionDefinition(testAction);

        }

    public void testCreationAndDestruction() throws Exception

        {

        JobContext c = createJob();

        assertNotNull(c);

        // The job context path is expected to follow ContextUtils.jobContextName for the admin
        // user and the job name.
        assertEquals(ContextUtils.jobContextName("admin", JOB_NAME), c.getPath());

        assertNotNull(jobsContext.getChild(JOB_NAME, getServer().getCallerController()));

        deleteJob();

        // After deletion, a lookup by the same path must return null.
        c = (JobContext)Server.getContextManager().get(ContextUtils.jobContextName("admin", JOB_NAME), getServer().getCallerController());

        assertNull(c);

        // Expects no job at all under admin, so this holds only if no other job for that user
        // exists when the test runs.
        assertEquals(0, jobsContext.getChildren().size());

        assertFalse(JobManager.get().exists("admin", JOB_NAME));

        }

    private void deleteJob() throws ContextException

        {

        JobManager.get().delete("admin", JOB_NAME);

        }

    private JobContext createJob() throws ContextException

        {

        // The job is enabled and points at the debug context and the test action; deleteJob finds
        // it again by the same name.
        ScheduledJob job = new ScheduledJob();

        job.setJobEnabled(true);

        job.setContext("debug");

        job.setAction(ACTION_NAME);

        job.setName(JOB_NAME);

        job.setDescription(JOB_NAME);

        JobContext jc = JobManager.get().create("admin", job);

        return jc;

        }

    @Override

    protected void tearDown() throws Exception

        {

        // Undoes the registrations from setUp so the next test can add them again under the same
        // names.
        debugContext.removeFunctionDefinition(FUNCTION_NAME);

        debugContext.removeActionDefinition(ACTION_NAME);

        super.tearDown();

        }

    public void testTriggers() throws ContextException

        {

        try

            {

            final JobContext jc = createJob();

            // Phase one: two repeats one interval apart, starting one interval from now, so runs
            // fall about 1 s and 2 s ahead and the counter is expected to reach exactly 2.
            scheduleSimpleJob(jc, 2);

            TestUtils.wait(3000, 100, new Condition()

                {

                @Override

                public boolean check()

                    {

                    if (actionCounter == 2)

                        {

                        return true;

                        }

                    return false;

                    }

                });

            assertEquals(2, actionCounter);

            actionCounter = 0;

            // Phase two: three repeats, but the condition below removes a trigger record once the
            // first run is seen, and the test expects the count to stop at 1.
            scheduleSimpleJob(jc, 3);

            TestUtils.wait(4000, 100, new Condition()

                {

                @Override

                public boolean check()

                    {

                    // This check never returns true, so the wait never ends early on it; it is
                    // used only to act as soon as one run has happened.
                    if (actionCounter == 1)

                        {

                        try

                            {

                            DataTable dt = jc.getVariable("triggersView", getServer().getCallerController());

                            // Each later poll that still sees a count of 1 comes here again and
                            // removes the next first record; the size check only keeps an empty
                            // table from failing.
                            if (dt.getRecordCount() > 0)

                                {

                                dt.removeRecord(0);

                                jc.setVariable("triggersView", getServer().getCallerController(), dt);

                                }

                            }

                        catch (ContextException ex)

                            {

                            // This check declares no checked exceptions, so the ContextException
                            // is rethrown unchecked.
                            throw new IllegalStateException("Failed to erase trigger", ex);

                            }

                        }

                    return false;

                    }

                });

            assertEquals(1, actionCounter);

            // Phase three: a cron trigger row for today at one interval from now; exactly one run
            // is expected.
            DataTable advTriggers = prepareAdvancedTrigger(jc);

            jc.setVariable("cronTriggersView", getServer().getCallerController(), advTriggers);

            actionCounter = 0;

            TestUtils.wait(5000, 100, new Condition()

                {

                @Override

                public boolean check()

                    {

                    if (actionCounter == 1)

                        {

                        return true;

                        }

                    return false;

                    }

                });

            assertEquals(1, actionCounter);

            // Phase four: jobEnabled is cleared in the job's childInfo before another cron row is
            // added, so the same kind of trigger that ran once above is now expected to give 0
            // runs.
            DataTable details = jc.getVariable("childInfo", getServer().getCallerController());

            details.rec().setValue("jobEnabled", false);

            jc.setVariable("childInfo", getServer().getCallerController(), details);

            advTriggers = prepareAdvancedTrigger(jc);

            jc.setVariable("cronTriggersView", getServer().getCallerController(), advTriggers);

            actionCounter = 0;

            TestUtils.wait(5000, 100, new Condition()

                {

                @Override

                public boolean check()

                    {

                    if (actionCounter == 1)

                        {

                        return true;

                        }

                    return false;

                    }

                });

            assertEquals(0, actionCounter);

            }

        finally

            {

            // Deletes the job even when an assertion fails, so a leftover job cannot break the
            // zero-children check in testCreationAndDestruction.
            deleteJob();

            }

        }

    private DataTable prepareAdvancedTrigger(JobContext jc) throws ContextException

        {

        // One record is appended to the current cron trigger table, so rows added earlier are
        // still in the returned table.
        DataTable advTriggers = jc.getVariable("cronTriggersView", getServer().getCallerController());

        DataRecord triggerRecord = advTriggers.addRecord();

        GregorianCalendar calendar = new GregorianCalendar();

        calendar.setTime(new Date());

        // Calendar numbers Sunday 1 to Saturday 7, which matches the row order of the default
        // day-of-week table, Sunday first.
        int dw1 = calendar.get(Calendar.DAY_OF_WEEK);

        // The weekday one interval later is taken as well, so a run just across midnight still
        // falls on an enabled day; e.g. at Tuesday 23:59:59.5, dw1 is 3 and dw2 is 4, and both
        // Tuesday and Wednesday get "*".
        calendar.setTimeInMillis(calendar.getTimeInMillis() + ACTION_EXECUTION_INTERVAL);

        int dw2 = calendar.get(Calendar.DAY_OF_WEEK);

        DataTable daysOfWeek = triggerRecord.getDataTable(Constants.CRON_DAY_OF_WEEK_FIELD);

        // Starts at 1 so that each row position equals its Calendar weekday number.
        int index = 1;

        for (DataRecord dr : daysOfWeek.getRecords())

            {

            if (index == dw1 || index == dw2)

                {

                dr.setValue(Constants.FIELD_OPTION, "*");

                }

            else

                {

                dr.setValue(Constants.FIELD_OPTION, "?");

                }

            index++;

            }

        Date startTime = new Date();

        startTime.setTime(startTime.getTime() + ACTION_EXECUTION_INTERVAL);

        // The time is the same moment, one interval ahead, that was used to compute dw2.
        triggerRecord.setValue(Constants.CRON_TIME_FIELD, startTime);

        return advTriggers;

        }

    private void scheduleSimpleJob(JobContext jc, int repeats) throws DataTableException, ContextException

        {

        // Starts one interval from now and ends after sixty intervals, well after the last
        // expected run.
        Date startTime = new Date(System.currentTimeMillis() + ACTION_EXECUTION_INTERVAL);

        Date endTime = new Date(System.currentTimeMillis() + 60 * ACTION_EXECUTION_INTERVAL);

        // Reset here so the wait that follows counts from 0 for the new trigger.
        actionCounter = 0;

        JobManager.get().addSimpleTrigger(jc, startTime, endTime, repeats, ACTION_EXECUTION_INTERVAL);

        }

    }
