/*
 * Integration test that runs the scheduler against a full server. setUp registers a function in
 * the debug context that only increments actionCounter, plus a CallFunctionAction that calls it.
 * Each test creates a job under the admin jobs context that runs that action. testTriggers adds
 * simple and cron-style triggers through JobManager and the job context's variables, then polls
 * actionCounter to count how many times the action ran. tearDown removes the function and action,
 * and each test deletes its job itself.
 */
package com.renretec.linkserver.plugin.context.jobs;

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
import com.renretec.linkserver.context.ServerContextManager;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TestScheduler extends ServerTestCase {

  private static final String ACTION_NAME = "testSchedulerAction";
  private static final String FUNCTION_NAME = "testSchedulerFunction";
  private static final String JOB_NAME = "testJob";
  /**
   * The value is in milliseconds and is used twice: as the delay before the first fire and as the
   * repeat interval of simple triggers.
   */
  private static final int ACTION_EXECUTION_INTERVAL = 1000;

  /**
   * The function registered in setUp increments this when the scheduler runs the action. The tests
   * reset it to zero before each phase and then poll it.
   */
  private int actionCounter = 0;
  
  private ServerContext debugContext;
  private ServerContext jobsContext;

  public TestScheduler() {
    super(SetupType.FULL);
  }
  
  
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    jobsContext = JobManager.get().getJobsContext("admin");
    debugContext = Server.getContextManager().get("debug", getServer().getCallerController());
    // Input and output formats are both empty, so the function takes no parameters and returns no
    // data.
    FunctionDefinition testFunction = new FunctionDefinition(FUNCTION_NAME, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, FUNCTION_NAME);
    testFunction.setImplementation(new FunctionImplementation() {
      
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        actionCounter++;
        return null;
      }
    });
    
    debugContext.addFunctionDefinition(testFunction);
    
    // The action is registered under ACTION_NAME in the debug context, which is the pair createJob
    // gives the job through setContext and setAction.
    CallFunctionAction testAction = new CallFunctionAction(ACTION_NAME, ACTION_NAME, debugContext, FUNCTION_NAME);
    debugContext.addActionDefinition(testAction);
  }

  public void testCreationAndDestruction() throws Exception {
    JobContext c = createJob();
    
    assertNotNull(c);
    assertEquals(ContextUtils.jobContextPath("admin", JOB_NAME), c.getPath());
    assertNotNull(jobsContext.getChild(JOB_NAME, getServer().getCallerController()));

    deleteJob();
    
    // After deletion the test checks three things: the path lookup returns null, the jobs context
    // has no children, and JobManager no longer reports the job.
    c = (JobContext) Server.getContextManager().get(ContextUtils.jobContextPath("admin", JOB_NAME), getServer().getCallerController());
    assertNull(c);
    assertEquals(0, jobsContext.getChildren().size());
    assertFalse(JobManager.get().exists("admin", JOB_NAME));    
  }

  private void deleteJob() throws ContextException {
    JobManager.get().delete("admin", JOB_NAME);
  }

  private JobContext createJob() throws ContextException {
    ScheduledJob job = new ScheduledJob();
    // The job starts enabled so its triggers fire; the last phase of testTriggers disables it
    // through childInfo.
    job.setJobEnabled(true);
    job.setContext("debug");
    job.setAction(ACTION_NAME);
    job.setName(JOB_NAME);
    job.setDescription(JOB_NAME);
    
    JobContext jc = JobManager.get().create("admin", job);
    return jc;
  }

  @Override
  protected void tearDown() throws Exception {
    debugContext.removeFunctionDefinition(FUNCTION_NAME);
    debugContext.removeActionDefinition(ACTION_NAME);
    super.tearDown();
  }

  public void testTriggers() throws Exception {
    // The finally block deletes the job even when an assertion fails, so the next test starts with
    // no job under admin.
    try {
      JobContext jc = createJob();
      scheduleSimpleJob(jc, 2);
      // The wait polls every 100 ms for up to 3000 ms until two runs have been counted; the assert
      // then requires exactly two.
      TestUtils.wait(3000, 100, new Condition() {
        @Override
        public boolean check() {
          return actionCounter == 2;
        }
      });
      assertEquals(2, actionCounter);
      
      actionCounter = 0;
      scheduleSimpleJob(jc, 3);
      TestUtils.wait(4000, 100, new Condition() {
        @Override
        public boolean check() {
          // check always returns false, so the wait lasts the full 4000 ms. Once the counter
          // reaches 1, the first record of triggersView is removed and written back, and no
          // further runs are expected. The record-count guard covers later polls that find the
          // table already empty.
          if (actionCounter == 1) {
            // Remove created trigger
            try {
              DataTable dt = jc.getVariable("triggersView", getServer().getCallerController());
              if(dt.getRecordCount() > 0) {
                dt.removeRecord(0);
                jc.setVariable("triggersView", getServer().getCallerController(), dt);
              }
            } catch (ContextException ex) {
              // check cannot throw the checked ContextException, so it is wrapped in an unchecked
              // exception.
              throw new IllegalStateException("Failed to erase trigger", ex);
            }
          }
          
          return false;
        }
      });
      assertEquals(1, actionCounter);
      
      DataTable advTriggers = prepareAdvancedTrigger(jc);
      jc.setVariable("cronTriggersView", getServer().getCallerController(), advTriggers);
      actionCounter = 0;
      TestUtils.wait(5000, 100, new Condition() {
        @Override
        public boolean check() {
          return actionCounter == 1;
        }
      });
      assertEquals(1, actionCounter);
      
      DataTable details = jc.getVariable("childInfo", getServer().getCallerController());
      details.rec().setValue(SchedulerConstants.VF_JOB_DETAILS_JOB_ENABLED, false);
      jc.setVariable("childInfo", getServer().getCallerController(), details);
      
      // The job is disabled at this point, so the condition below should never hold. The wait then
      // runs the full 5000 ms and the assert requires zero runs.
      advTriggers = prepareAdvancedTrigger(jc);
      jc.setVariable("cronTriggersView", getServer().getCallerController(), advTriggers);
      actionCounter = 0;
      TestUtils.wait(5000, 100, new Condition() {
        @Override
        public boolean check() {
          return actionCounter == 1;
        }
      });
      assertEquals(0, actionCounter);
    } finally {
      deleteJob();
    }
  }

  private DataTable prepareAdvancedTrigger(JobContext jc) throws ContextException {
    DataTable advTriggers = jc.getVariable("cronTriggersView", getServer().getCallerController());
    DataRecord triggerRecord  = advTriggers.addRecord();
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(new Date());
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which matches index starting at 1, so
    // the dayOfWeek records are taken in that order. For example, Tuesday 23:59:59.5 gives dw1=3
    // and dw2=4, so records 3 and 4 get "*" and the rest get "?".
    int dw1 = calendar.get(Calendar.DAY_OF_WEEK);
    calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000);
    int dw2 = calendar.get(Calendar.DAY_OF_WEEK);
    
    DataTable daysOfWeek = triggerRecord.getDataTable("dayOfWeek");
    int index = 1;
    for(DataRecord dr : daysOfWeek.getRecords()) {
      if(index == dw1 || index == dw2) {
        dr.setValue("option", "*");
      } else {
        dr.setValue("option", "?");
      }
      index++;
    }
    // The time field gets now plus one second, the same offset used to compute dw2.
    Date startTime = new Date();
    startTime.setTime(startTime.getTime() + 1000);
    triggerRecord.setValue("time", startTime);
    return advTriggers;
  }

  private void scheduleSimpleJob(JobContext jc, int repeats) throws DataTableException, ContextException {
    // The trigger starts one interval from now and ends 60 s from now. The counter is reset before
    // the trigger is added, so only this trigger's runs are counted.
    Date startTime = new Date(System.currentTimeMillis() + ACTION_EXECUTION_INTERVAL);
    Date endTime = new Date(System.currentTimeMillis() + 60000);
    this.actionCounter = 0;
    JobManager.get().addSimpleTrigger(jc, startTime, endTime, repeats, ACTION_EXECUTION_INTERVAL);
  }
}
