/*
 * Holds the names that the scheduler's queries are built from: view names (V_*), field names
 * within those views (VF_*), trigger state values and trigger type tags. QueryHelper joins a view
 * and a field as view$field, so changing a value here changes the text of every query that uses
 * it.
 */
package com.renretec.linkserver.scheduler;

public interface SchedulerConstants {

	int REPEAT_INDEFINITELY = 0;
	
	/**
	 * Job details are always reached through the childInfo path before this view name, as
	 * childInfo:details.
	 */
	String V_DETAILS = "details";
	String V_TRIGGERS = "triggers";
	String V_SIMPLE_TRIGGERS = "simpleTriggers";
	String V_CRON_TRIGGERS = "cronTriggers";
	String V_BLOB_TRIGGERS = "blobTriggers";
	String V_FIRED_TRIGGERS = "firedTriggers";
	String V_JOB_LISTENERS = "jobListeners";
	String V_TRIGGER_LISTENERS = "triggerListeners";
	String V_CALENDARS = "calendars";
	String V_PAUSED_TRIGGERS = "pausedTriggerGroups";
	String V_LOCKS = "locks";
	String V_SCHEDULER_STATE = "schedulerState";

	/**
	 * Field names are appended after a view name and a dollar sign. For example, the job name on a
	 * trigger record becomes triggers$name.
	 */
	String VF_JOB_DETAILS_JOB_NAME = "name";
	String VF_JOB_DETAILS_JOB_GROUP = "jobGroup";
	String VF_JOB_DETAILS_IS_DURABLE = "isDurable";
	String VF_JOB_DETAILS_IS_VOLATILE = "isVolatile";
	String VF_JOB_DETAILS_IS_STATEFUL = "isStateful";
	String VF_JOB_DETAILS_REQUESTS_RECOVERY = "requestsRecovery";
	String VF_JOB_DETAILS_JOB_DATAMAP = "jobData";
	String VF_JOB_DETAILS_JOB_ENABLED = "jobEnabled";
	String VF_JOB_DETAILS_JOB_CLASS = "jobClassName";
	String VF_JOB_DETAILS_DESCRIPTION = "description";
	String VF_JOB_DETAILS_CONTEXT = "context";
	String VF_JOB_DETAILS_ACTION = "action";
	String VF_JOB_DETAILS_INPUT = "input";

	String VF_JOB_LISTENERS_JOB_LISTENER = "jobListener";

	/**
	 * These field names appear in almost every trigger query. Renaming one changes the column that
	 * the WHERE, ORDER BY and SELECT clauses refer to.
	 */
	String VF_TRIGGERS_TRIGGER_NAME = "triggerName";
	String VF_TRIGGERS_TRIGGER_GROUP = "triggerGroup";
	String VF_TRIGGERS_NEXT_FIRE_TIME = "nextFireTime";
	String VF_TRIGGERS_PREV_FIRE_TIME = "prevFireTime";
	String VF_TRIGGERS_TRIGGER_STATE = "triggerState";
	String VF_TRIGGERS_TRIGGER_TYPE = "triggerType";
	String VF_TRIGGERS_START_TIME = "startTime";
	String VF_TRIGGERS_END_TIME = "endTime";
	/**
	 * Sorted descending when triggers are acquired, so a larger number wins among triggers with
	 * the same fire time.
	 */
	String VF_TRIGGERS_PRIORITY = "priority";
	String VF_TRIGGERS_MISFIRE_INSTRUCTION = "misfireInstr";

	String VF_SIMPLE_TRIGGERS_REPEAT_COUNT = "repeatCount";
	String VF_SIMPLE_TRIGGERS_REPEAT_INTERVAL = "repeatInterval";
	String VF_SIMPLE_TRIGGERS_TIMES_TRIGGERED = "timesTriggered";

	String VF_CRON_TRIGGERS_CRON_EXPRESSION = "cronExpression";
	String VF_CRON_TRIGGERS_TIME_ZONE_ID = "timeZoneId";

	String VF_TRIGGER_LISTENERS_TRIGGER_LISTENER = "triggerListener";

	String VF_FIRED_TRIGGERS_INSTANCE_NAME = "instanceName";
	String VF_FIRED_TRIGGERS_FIRED_TIME = "firedTime";
	String VF_FIRED_TRIGGERS_ENTRY_ID = "entryId";
	String VF_FIRED_TRIGGERS_ENTRY_STATE = "state";

	String VF_CALENDARS_CALENDAR_NAME = "calendarName";
	String VF_CALENDARS_CALENDAR = "calendar";

	String VF_LOCKS_LOCK_NAME = "lockName";
	String VF_LOCKS_LAST_CHECKIN_TIME = "lastCheckinTime";
	String VF_LOCKS_CHECKIN_INTERVAL = "checkinInterval";

	String DEFAULT_TABLE_PREFIX = "qrtz_";
	/**
	 * State values are bound to the ? placeholders that compare against the triggerState field, so
	 * they must match the stored text exactly, including case.
	 */
	String STATE_WAITING = "WAITING";
	String STATE_ACQUIRED = "ACQUIRED";
	String STATE_EXECUTING = "EXECUTING";
	String STATE_COMPLETE = "COMPLETE";
	String STATE_BLOCKED = "BLOCKED";
	String STATE_ERROR = "ERROR";
	String STATE_PAUSED = "PAUSED";
	String STATE_PAUSED_BLOCKED = "PAUSED_BLOCKED";
	String STATE_DELETED = "DELETED";

	String ALL_GROUPS_PAUSED = "_$_ALL_GROUPS_PAUSED_$_";

	String TTYPE_SIMPLE = "SIMPLE";
	String TTYPE_CRON = "CRON";
	String TTYPE_BLOB = "BLOB";
}
