/*
 * Declares the persistence operations that a scheduler job store uses for Quartz jobs, triggers,
 * calendars, listeners, paused trigger groups, fired-trigger records and scheduler-instance
 * check-ins. Jobs and triggers are addressed by a name plus group pair, calendars by name alone,
 * and fired records and scheduler state by an entry or instance id. Every method declares
 * ContextException, and many that read or write JobDetail, Trigger, JobDataMap or Calendar objects
 * also declare IOException and/or ClassNotFoundException. Trigger states are passed as plain
 * strings. The interface has no public modifier, so only types in this package can use it.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.context.ContextException;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.quartz.Calendar;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.utils.Key;
import org.quartz.utils.TriggerStatus;

/**
 * Data access interface for the scheduler job store.
 */
interface DriverDelegate
{
  int updateTriggerStatesFromOtherStates(String newState, String oldState1, String oldState2) throws ContextException;

  /**
   * Misfire queries take a timestamp as the cutoff and return trigger keys rather than full
   * Trigger objects.
   */
  Key[] selectMisfiredTriggers(long ts) throws ContextException;

  Key[] selectMisfiredTriggersInState(String state, long ts) throws ContextException;

  /**
   * This is the only method here that takes a caller-owned List as an argument instead of
   * returning a collection; it also takes a per-part count, and its boolean result is the only
   * other output.
   */
  boolean selectMisfiredTriggersInStates(String state1, long ts, int countPerPart, List resultList) throws ContextException;

  int countMisfiredTriggersInStates(String state1, long ts) throws ContextException;

  Key[] selectMisfiredTriggersInGroupInState(String groupName, String state, long ts) throws ContextException;

  /**
   * Unlike the key-returning queries, this returns full Trigger objects, so it also declares
   * IOException and ClassNotFoundException.
   */
  Trigger[] selectTriggersForRecoveringJobs() throws ContextException, IOException, ClassNotFoundException;

  int deleteFiredTriggers() throws ContextException;

  /**
   * This overload narrows the no-argument deleteFiredTriggers to the records of one scheduler
   * instance.
   */
  int deleteFiredTriggers(String theInstanceId) throws ContextException;

  int deleteVolatileFiredTriggers() throws ContextException;

  Key[] selectVolatileTriggers() throws ContextException;

  Key[] selectVolatileJobs() throws ContextException;

  int insertJobDetail(JobDetail job) throws IOException, ContextException;

  int updateJobDetail(JobDetail job) throws IOException, ContextException;

  Key[] selectTriggerNamesForJob(String jobName, String groupName) throws ContextException;

  int deleteJobListeners(String jobName, String groupName) throws ContextException;

  int deleteJobDetail(String jobName, String groupName) throws ContextException;

  /**
   * Job existence and statefulness are looked up by name and group, the same pair used by the
   * other job methods.
   */
  boolean isJobStateful(String jobName, String groupName) throws ContextException;

  boolean jobExists(String jobName, String groupName) throws ContextException;

  int updateJobData(JobDetail job) throws IOException, ContextException;

  int insertJobListener(JobDetail job, String listener) throws ContextException;

  String[] selectJobListeners(String jobName, String groupName) throws ContextException;

  /**
   * A ClassLoadHelper is passed in so the job class can be resolved, which is why
   * ClassNotFoundException is declared alongside IOException.
   */
  JobDetail selectJobDetail(String jobName, String groupName, ClassLoadHelper loadHelper) throws ClassNotFoundException, IOException, ContextException;

  int selectNumJobs() throws ContextException;

  String[] selectJobGroups() throws ContextException;

  String[] selectJobsInGroup(String groupName) throws ContextException;

  /**
   * The generic insert and update take the initial or new state string and the owning JobDetail;
   * the simple, cron and blob variants below take only the trigger.
   */
  int insertTrigger(Trigger trigger, String state, JobDetail jobDetail) throws ContextException, IOException;

  int insertSimpleTrigger(SimpleTrigger trigger) throws ContextException;

  /**
   * The blob insert and update declare IOException, while the simple and cron variants declare
   * only ContextException.
   */
  int insertBlobTrigger(Trigger trigger) throws ContextException, IOException;

  int insertCronTrigger(CronTrigger trigger) throws ContextException;

  int updateTrigger(Trigger trigger, String state, JobDetail jobDetail) throws ContextException, IOException;

  int updateSimpleTrigger(SimpleTrigger trigger) throws ContextException;

  int updateCronTrigger(CronTrigger trigger) throws ContextException;

  int updateBlobTrigger(Trigger trigger) throws ContextException, IOException;

  boolean triggerExists(String triggerName, String groupName) throws ContextException;

  int updateTriggerState(String triggerName, String groupName, String state) throws ContextException;

  int updateTriggerStateFromOtherState(String triggerName, String groupName, String state, String oldState) throws ContextException;

  /**
   * The trigger moves to the new state from any of three listed old states; the group variant
   * below has the same shape but applies to a whole group.
   */
  int updateTriggerStateFromOtherStates(String triggerName, String groupName, String state, String oldState1, String oldState2, String oldState3) throws ContextException;

  /**
   * Unlike its siblings, this method takes its two state strings before the group name, plus a
   * time bound.
   */
  int updateTriggerStateFromOtherStatesBeforeTime(String state1, String state2, String groupName, long time) throws ContextException;

  int updateTriggerGroupStateFromOtherStates(String groupName, String state, String oldState1, String oldState2, String oldState3) throws ContextException;

  int updateTriggerGroupStateFromOtherState(String groupName, String state, String oldState) throws ContextException;

  int updateTriggerStatesForJob(String jobName, String groupName, String state) throws ContextException;

  int updateTriggerStatesForJobFromOtherState(String jobName, String groupName, String state, String oldState) throws ContextException;

  int deleteTriggerListeners(String triggerName, String groupName) throws ContextException;

  int insertTriggerListener(Trigger trigger, String listener) throws ContextException;

  String[] selectTriggerListeners(String triggerName, String groupName) throws ContextException;

  int deleteSimpleTrigger(String triggerName, String groupName) throws ContextException;

  int deleteBlobTrigger(String triggerName, String groupName) throws ContextException;

  int deleteCronTrigger(String triggerName, String groupName) throws ContextException;

  int deleteTrigger(String triggerName, String groupName) throws ContextException;

  int selectNumTriggersForJob(String jobName, String groupName) throws ContextException;

  /**
   * This needs a ClassLoadHelper like selectJobDetail, but declares no IOException.
   */
  JobDetail selectJobForTrigger(String triggerName, String groupName, ClassLoadHelper loadHelper) throws ClassNotFoundException, ContextException;

  /**
   * Raw List and Set results, here and in the fired-trigger and scheduler-state queries, carry no
   * element type, so callers must cast the elements.
   */
  List selectStatefulJobsOfTriggerGroup(String groupName) throws ContextException;

  Trigger[] selectTriggersForJob(String jobName, String groupName) throws ContextException, ClassNotFoundException, IOException;

  Trigger[] selectTriggersForCalendar(String calName) throws ContextException, ClassNotFoundException, IOException;

  Trigger selectTrigger(String triggerName, String groupName) throws ContextException, ClassNotFoundException, IOException;

  JobDataMap selectTriggerJobDataMap(String triggerName, String groupName) throws ContextException, ClassNotFoundException, IOException;

  String selectTriggerState(String triggerName, String groupName) throws ContextException;

  /**
   * selectTriggerState returns the bare state string, while this returns a TriggerStatus object
   * for the same name and group.
   */
  TriggerStatus selectTriggerStatus(String triggerName, String groupName) throws ContextException;

  int selectNumTriggers() throws ContextException;

  String[] selectTriggerGroups() throws ContextException;

  String[] selectTriggersInGroup(String groupName) throws ContextException;

  Key[] selectTriggersInState(String state) throws ContextException;

  /**
   * Paused groups are tracked by group name only, and deleteAllPausedTriggerGroups clears them
   * without any argument.
   */
  int insertPausedTriggerGroup(String groupName) throws ContextException;

  int deletePausedTriggerGroup(String groupName) throws ContextException;

  int deleteAllPausedTriggerGroups() throws ContextException;

  boolean isTriggerGroupPaused(String groupName) throws ContextException;

  Set selectPausedTriggerGroups() throws ContextException;

  boolean isExistingTriggerGroup(String groupName) throws ContextException;

  int insertCalendar(String calendarName, Calendar calendar) throws IOException, ContextException;

  int updateCalendar(String calendarName, Calendar calendar) throws IOException, ContextException;

  boolean calendarExists(String calendarName) throws ContextException;

  /**
   * Calendars are keyed by name alone; reading one back declares ClassNotFoundException and
   * IOException.
   */
  Calendar selectCalendar(String calendarName) throws ClassNotFoundException, IOException, ContextException;

  /**
   * calendarIsReferenced takes only the calendar name, with no trigger or job key.
   */
  boolean calendarIsReferenced(String calendarName) throws ContextException;

  int deleteCalendar(String calendarName) throws ContextException;

  int selectNumCalendars() throws ContextException;

  String[] selectCalendars() throws ContextException;

  Key selectTriggerForFireTime(long noLaterThanTime) throws ContextException;

  /**
   * The upper bound comes first and the lower bound second, so swapping the two long arguments
   * compiles without error.
   */
  Key selectTriggerToAcquire(long noLaterThanTime, long noEarlierThanTime) throws ContextException;

  /**
   * Recording a fired trigger takes the same trigger, state and JobDetail trio as insertTrigger
   * but declares no IOException.
   */
  int insertFiredTrigger(Trigger trigger, String state, JobDetail jobDetail) throws ContextException;

  List selectFiredTriggerRecords(String triggerName, String groupName) throws ContextException;

  List selectFiredTriggerRecordsByJob(String jobName, String groupName) throws ContextException;

  List selectInstancesFiredTriggerRecords(String instanceName) throws ContextException;

  Set selectFiredTriggerInstanceNames() throws ContextException;

  /**
   * Fired records are removed one at a time by their entry id, as opposed to the bulk deletes
   * above.
   */
  int deleteFiredTrigger(String entryId) throws ContextException;

  int selectJobExecutionCount(String jobName, String groupName) throws ContextException;

  /**
   * The interval is given only on insert; updateSchedulerState changes just the check-in time for
   * an instance.
   */
  int insertSchedulerState(String theInstanceId, long checkInTime, long interval) throws ContextException;

  int deleteSchedulerState(String theInstanceId) throws ContextException;

  int updateSchedulerState(String theInstanceId, long checkInTime) throws ContextException;

  List selectSchedulerStateRecords(String theInstanceId) throws ContextException;

}
