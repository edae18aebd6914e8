/*
 * Declares the storage operations that a Quartz job store needs for jobs, triggers, listeners,
 * calendars, fired-trigger records and scheduler-instance state. Every method declares
 * ContextException. Jobs and triggers are addressed by name and group, trigger states are passed
 * as strings, and bulk queries return Quartz Key arrays. Methods that write job details, calendars
 * or whole triggers also declare IOException, and several methods that read whole Quartz objects
 * declare ClassNotFoundException as well, so their callers must handle both.
 */
package com.renretec.linkserver.scheduler;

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

/**************************************************************************
 * Storage operations for jobs, triggers, calendars and scheduler state.
 *************************************************************************/
interface DriverDelegate
{

	/**
	 * A bulk transition across all groups: triggers whose state is oldState1 or oldState2 are set
	 * to newState.
	 */
	int updateTriggerStatesFromOtherStates(String newState, String oldState1, String oldState2) throws ContextException;

	/**
	 * ts is the cutoff time for misfires; the following variants narrow the search by state, by
	 * group or by batch size.
	 */
	Key[] selectMisfiredTriggers(long ts) throws ContextException;

	Key[] selectMisfiredTriggersInState(String state, long ts) throws ContextException;

	/**
	 * Unlike the Key[] variants, this one appends results to a list owned by the caller and is
	 * bounded by count, so a caller can handle misfires in batches.
	 */
	boolean selectMisfiredTriggersInStates(String state1, long ts, int count, List resultList) throws ContextException;

	int countMisfiredTriggersInStates(String state1, long ts) throws ContextException;

	Key[] selectMisfiredTriggersInGroupInState(String groupName, String state, long ts) throws ContextException;

	/**
	 * Returns whole Trigger objects rather than keys, which is why IOException and
	 * ClassNotFoundException are declared.
	 */
	Trigger[] selectTriggersForRecoveringJobs() throws ContextException, IOException, ClassNotFoundException;

	/**
	 * The two overloads differ only in scope: one covers every fired-trigger record, the other
	 * only the records for one job name.
	 */
	int deleteFiredTriggers() throws ContextException;

	int deleteFiredTriggers(String jobName) throws ContextException;

	int deleteVolatileFiredTriggers() throws ContextException;

	/**
	 * Returns only keys; callers load the full objects through the select methods when they need
	 * them.
	 */
	Key[] selectVolatileTriggers() throws ContextException;

	Key[] selectVolatileJobs() throws ContextException;

	/**
	 * insertJobDetail and updateJobDetail write the whole JobDetail, updateJobData writes only its
	 * data, and listeners are stored separately through insertJobListener.
	 */
	int insertJobDetail(JobDetail job) throws IOException, ContextException;

	int updateJobDetail(JobDetail job) throws IOException, ContextException;

	Key[] selectTriggerNamesForJob(String jobName, String groupName) throws ContextException;

	int deleteJobListeners(String jobName, String groupName) throws ContextException;

	/**
	 * Takes only a name and group. Listeners and triggers of the job have their own delete
	 * methods.
	 */
	int deleteJobDetail(String jobName, String groupName) throws ContextException;

	boolean isJobStateful(String jobName, String jobGroup) throws ContextException;

	boolean jobExists(String jobName, String jobGroup) throws ContextException;

	int updateJobData(JobDetail job) throws IOException, ContextException;

	int insertJobListener(JobDetail job, String listener) throws ContextException;

	String[] selectJobListeners(String jobName, String groupName) throws ContextException;

	/**
	 * The ClassLoadHelper loads the job class while the JobDetail is rebuilt, hence the
	 * ClassNotFoundException.
	 */
	JobDetail selectJobDetail(String jobName, String groupName, ClassLoadHelper loadHelper) throws ClassNotFoundException, IOException, ContextException;

	int selectNumJobs() throws ContextException;

	String[] selectJobGroups() throws ContextException;

	String[] selectJobsInGroup(String groupName) throws ContextException;

	/**
	 * insertTrigger also takes the initial state and the owning job, while the type-specific
	 * inserts for simple, cron and blob triggers take only the trigger. Updates and deletes follow
	 * the same split.
	 */
	int insertTrigger(Trigger trigger, String state, JobDetail jobDetail) throws ContextException, IOException;

	int insertSimpleTrigger(SimpleTrigger trigger) throws ContextException;

	int insertBlobTrigger(Trigger trigger) throws ContextException, IOException;

	int insertCronTrigger(CronTrigger trigger) throws ContextException;

	int updateTrigger(Trigger trigger, String state, JobDetail jobDetail) throws ContextException, IOException;

	int updateSimpleTrigger(SimpleTrigger trigger) throws ContextException;

	int updateCronTrigger(CronTrigger cronTrigger) throws ContextException;

	int updateBlobTrigger(Trigger trigger) throws ContextException, IOException;

	boolean triggerExists(String triggerName, String groupName) throws ContextException;

	int updateTriggerState(String state, String triggerName, String triggerGroup) throws ContextException;

	/**
	 * A conditional single-trigger transition: the state changes only from oldState here, or from
	 * one of three old states in the next method.
	 */
	int updateTriggerStateFromOtherState(String state, String triggerName, String groupName, String oldState) throws ContextException;

	int updateTriggerStateFromOtherStates(String state, String triggerName, String groupName, String oldState1, String oldState2, String oldState3) throws ContextException;

	/**
	 * time narrows which triggers in either old state are moved to newState.
	 */
	int updateTriggerStateFromOtherStatesBeforeTime(String newState, String oldState1, String oldState2, long time) throws ContextException;

	/**
	 * The group-wide variants apply the same conditional transition to the triggers of groupName.
	 */
	int updateTriggerGroupStateFromOtherStates(String newState, String oldState1, String oldState2, String oldState3, String groupName) throws ContextException;

	int updateTriggerGroupStateFromOtherState(String newState, String groupName, String oldState) throws ContextException;

	/**
	 * The job-wide variants change the state of the triggers that belong to the named job.
	 */
	int updateTriggerStatesForJob(String state, String jobName, String jobGroup) throws ContextException;

	int updateTriggerStatesForJobFromOtherState(String state, String jobName, String jobGroup, String oldState) throws ContextException;

	int deleteTriggerListeners(String triggerName, String groupName) throws ContextException;

	int insertTriggerListener(Trigger trigger, String listener) throws ContextException;

	String[] selectTriggerListeners(String triggerName, String groupName) throws ContextException;

	int deleteSimpleTrigger(String triggerName, String groupName) throws ContextException;

	int deleteBlobTrigger(String triggerName, String groupName) throws ContextException;

	int deleteCronTrigger(String triggerName, String groupName) throws ContextException;

	int deleteTrigger(String triggerName, String groupName) throws ContextException;

	int selectNumTriggersForJob(String jobName, String groupName) throws ContextException;

	JobDetail selectJobForTrigger(String triggerName, String groupName, ClassLoadHelper loadHelper) throws ClassNotFoundException, ContextException;

	List selectStatefulJobsOfTriggerGroup(String groupName) throws ContextException;

	Trigger[] selectTriggersForJob(String jobName, String groupName) throws ContextException, ClassNotFoundException, IOException;

	Trigger[] selectTriggersForCalendar(String calName) throws ContextException, ClassNotFoundException, IOException;

	Trigger selectTrigger(String triggerName, String groupName) throws ContextException, ClassNotFoundException, IOException;

	JobDataMap selectTriggerJobDataMap(String triggerName, String groupName) throws ContextException, ClassNotFoundException, IOException;

	/**
	 * Returns the plain state string; selectTriggerStatus returns the Quartz TriggerStatus object
	 * instead.
	 */
	String selectTriggerState(String triggerName, String groupName) throws ContextException;

	TriggerStatus selectTriggerStatus(String triggerName, String groupName) throws ContextException;

	int selectNumTriggers() throws ContextException;

	String[] selectTriggerGroups() throws ContextException;

	String[] selectTriggersInGroup(String groupName) throws ContextException;

	Key[] selectTriggersInState(String state) throws ContextException;

	/**
	 * Paused trigger groups are stored by group name only; isTriggerGroupPaused and
	 * selectPausedTriggerGroups read them back.
	 */
	int insertPausedTriggerGroup(String groupName) throws ContextException;

	int deletePausedTriggerGroup(String groupName) throws ContextException;

	int deleteAllPausedTriggerGroups() throws ContextException;

	boolean isTriggerGroupPaused(String groupName) throws ContextException;

	Set selectPausedTriggerGroups() throws ContextException;

	boolean isExistingTriggerGroup(String groupName) throws ContextException;

	int insertCalendar(String calendarName, Calendar calendar) throws IOException, ContextException;

	int updateCalendar(String calendarName, Calendar calendar) throws IOException, ContextException;

	/**
	 * Calendars are keyed by name alone, with no group.
	 */
	boolean calendarExists(String calendarName) throws ContextException;

	/**
	 * Select the Calendar with the given name.
	 * @param calendarName the name for the Calendar
	 * @return the Calendar
	 */
	Calendar selectCalendar(String calendarName) throws ClassNotFoundException, IOException, ContextException;

	/**
	 * Lets a caller check whether any trigger uses a calendar before calling deleteCalendar.
	 */
	boolean calendarIsReferenced(String calendarName) throws ContextException;

	int deleteCalendar(String calName) throws ContextException;

	int selectNumCalendars() throws ContextException;

	String[] selectCalendars() throws ContextException;

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// Firing Triggers
	// ///
	// ///////////////////////////////////////////////////////////////////////////

	Key selectTriggerForFireTime(long fireTime) throws ContextException;

	/**
	 * The two bounds form the time window in which the acquired trigger's fire time must fall.
	 */
	Key selectTriggerToAcquire(long noLaterThan, long noEarlierThan) throws ContextException;

	/**
	 * Each fired-trigger record stores a trigger, its state and its job. Records are read back by
	 * trigger, by job or by instance name, and deleted one at a time by entryId.
	 */
	int insertFiredTrigger(Trigger trigger, String state, JobDetail jobDetail) throws ContextException;

	List selectFiredTriggerRecords(String triggerName, String groupName) throws ContextException;

	List selectFiredTriggerRecordsByJob(String jobName, String groupName) throws ContextException;

	List selectInstancesFiredTriggerRecords(String instanceName) throws ContextException;

	Set selectFiredTriggerInstanceNames() throws ContextException;

	int deleteFiredTrigger(String entryId) throws ContextException;

	int selectJobExecutionCount(String jobName, String jobGroup) throws ContextException;

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// Scheduler State
	// ///
	// ///////////////////////////////////////////////////////////////////////////

	int insertSchedulerState(String theInstanceId, long checkInTime, long interval) throws ContextException;

	int deleteSchedulerState(String theInstanceId) throws ContextException;

	/**
	 * Updates only the check-in time; the interval is written once, by insertSchedulerState.
	 */
	int updateSchedulerState(String theInstanceId, long checkInTime) throws ContextException;

	/**
	 * Returns the state records stored under the given instance id.
	 */
	List selectSchedulerStateRecords(String theInstanceId) throws ContextException;

}
