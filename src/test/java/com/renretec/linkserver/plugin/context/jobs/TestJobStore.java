package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Arrays;
import java.util.Date;

import org.quartz.CronTrigger;
import org.quartz.DateIntervalTrigger;
import org.quartz.JobDetail;
import org.quartz.JobPersistenceException;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.calendar.WeeklyCalendar;

/**
 * The jobs plugin's scheduler keeps its jobs and triggers in the job contexts and the scheduler
 * context (JobStoreSupport over ContextDelegate): what it stores there, calendars too, reads back,
 * and a job's schedule views show its triggers.
 */
public class TestJobStore extends ServerTestCase
{
  private static final long DAY = 24 * 60 * 60 * 1000L;
  
  private JobContext job;
  
  private Scheduler scheduler;
  
  public TestJobStore()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(JobsContextPlugin.ID);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    job = JobManager.get().create(DEFAULT_OWNER, new ScheduledJob("job", "Job", "", "restart", null));
    scheduler = JobsContextPlugin.getScheduler();
  }
  
  public void testHourlyCronScheduleShows() throws Exception
  {
    // every hour on the hour: the hour is a wildcard
    scheduler.scheduleJob(new CronTrigger("hourly", job.getPath(), job.getName(), job.getJobGroup(), "0 0 * * * ? *"));
    assertEquals(1, (int) job.getVariable("cronTriggersView", getCallerController()).getRecordCount());
  }
  
  public void testJobListenerIsKept() throws Exception
  {
    JobDetail detail = scheduler.getJobDetail(job.getName(), job.getJobGroup());
    detail.addJobListener("audit");
    scheduler.addJob(detail, true);
    assertEquals("[audit]", Arrays.toString(scheduler.getJobDetail(job.getName(), job.getJobGroup()).getJobListenerNames()));
  }
  
  public void testTriggerIsRescheduled() throws Exception
  {
    Date tomorrow = new Date(System.currentTimeMillis() + DAY);
    scheduler.scheduleJob(new SimpleTrigger("once", job.getPath(), job.getName(), job.getJobGroup(), tomorrow, null, 0, 0));
    Date later = new Date(tomorrow.getTime() + DAY);
    assertEquals(later, scheduler.rescheduleJob("once", job.getPath(), new SimpleTrigger("once", job.getPath(), job.getName(), job.getJobGroup(), later, null, 0, 0)));
  }
  
  public void testCalendarReadsBack() throws Exception
  {
    WeeklyCalendar weekdays = new WeeklyCalendar();
    weekdays.setDescription("Weekdays");
    scheduler.addCalendar("weekdays", weekdays, false, false);
    // the scheduler caches what it stores: the delegate reads the stored calendar
    assertEquals("Weekdays", new ContextDelegate(null).selectCalendar("weekdays").getDescription());
  }
  
  public void testCalendarReplacedBesideBlobTriggerRow() throws Exception
  {
    scheduler.addCalendar("weekdays", new WeeklyCalendar(), false, false);
    DateIntervalTrigger interval = new DateIntervalTrigger("interval", job.getPath(), job.getName(), job.getJobGroup(), new Date(System.currentTimeMillis() + DAY), null, DateIntervalTrigger.IntervalUnit.HOUR, 1);
    interval.setCalendarName("weekdays");
    try
    {
      scheduler.scheduleJob(interval);
      fail();
    }
    catch (JobPersistenceException ex)
    {
    }
    scheduler.addCalendar("weekdays", new WeeklyCalendar(), true, true);
  }
  
  public void testBlobTriggerRowReadsAsNone() throws Exception
  {
    // no trigger data is kept for other trigger classes: storing fails, and its row reads as no trigger
    try
    {
      scheduler.scheduleJob(new DateIntervalTrigger("interval", job.getPath(), job.getName(), job.getJobGroup(), new Date(System.currentTimeMillis() + DAY), null, DateIntervalTrigger.IntervalUnit.HOUR, 1));
      fail();
    }
    catch (JobPersistenceException ex)
    {
    }
    assertEquals(0, scheduler.getTriggersOfJob(job.getName(), job.getJobGroup()).length);
  }
}
