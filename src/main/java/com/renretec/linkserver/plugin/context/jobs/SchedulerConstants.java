/*
 * Shared constants for the jobs scheduler, with no behaviour of their own. The V_ constants name
 * collections of scheduler data: job details, triggers of each kind, fired triggers, listeners,
 * calendars, paused trigger groups, locks and scheduler state. The VF_ constants name the fields
 * inside those collections, grouped under a comment for each one. The rest give a default table
 * prefix, the upper-case state strings, a marker for the case where every group is paused, and the
 * trigger type codes.
 */
package com.renretec.linkserver.plugin.context.jobs;

public interface SchedulerConstants {

  /**
   * The sentinel repeat count is zero, so code that compares a repeat count against this constant
   * treats a count of zero as this special case rather than as an ordinary count.
   */
  public static final int REPEAT_INDEFINITELY = 0;

  /**
   * Collection names are plain camel-case strings, so they have to match exactly, case included,
   * wherever they are used as keys.
   */
  public static final String V_DETAILS = "details";

  /**
   * The general triggers collection sits beside one collection per trigger kind, and the names of
   * those three match the three TTYPE_ codes below.
   */
  public static final String V_TRIGGERS = "triggers";
  public static final String V_SIMPLE_TRIGGERS = "simpleTriggers";
  public static final String V_CRON_TRIGGERS = "cronTriggers";
  public static final String V_BLOB_TRIGGERS = "blobTriggers";

  public static final String V_FIRED_TRIGGERS = "firedTriggers";
  public static final String V_JOB_LISTENERS = "jobListeners";
  public static final String V_TRIGGER_LISTENERS = "triggerListeners";
  public static final String V_CALENDARS = "calendars";
  public static final String V_PAUSED_TRIGGERS = "pausedTriggerGroups";
  public static final String V_LOCKS = "locks";
  public static final String V_SCHEDULER_STATE = "schedulerState";

  //
  // Job
  //
  public static final String VF_JOB_DETAILS_JOB_NAME = "name";
  public static final String VF_JOB_DETAILS_JOB_GROUP = "jobGroup";
  public static final String VF_JOB_DETAILS_IS_DURABLE = "isDurable";
  public static final String VF_JOB_DETAILS_IS_VOLATILE = "isVolatile";
  public static final String VF_JOB_DETAILS_IS_STATEFUL = "isStateful";
  public static final String VF_JOB_DETAILS_REQUESTS_RECOVERY = "requestsRecovery";
  public static final String VF_JOB_DETAILS_JOB_DATAMAP = "jobData";
  /**
   * TestScheduler sets this field to false in a job's childInfo table to disable the job, and then
   * expects newly added triggers not to run its action.
   */
  public static final String VF_JOB_DETAILS_JOB_ENABLED = "jobEnabled";
  public static final String VF_JOB_DETAILS_JOB_CLASS = "jobClassName";
  public static final String VF_JOB_DETAILS_DESCRIPTION = "description";
  public static final String VF_JOB_DETAILS_CONTEXT = "context";
  public static final String VF_JOB_DETAILS_ACTION = "action";
  public static final String VF_JOB_DETAILS_INPUT = "input";
  
  //
  // Job Listeners
  //
  public static final String VF_JOB_LISTENERS_JOB_LISTENER = "jobListener";
  
  //
  // Triggers
  //
  public static final String VF_TRIGGERS_TRIGGER_NAME = "triggerName";
  public static final String VF_TRIGGERS_TRIGGER_GROUP = "triggerGroup";
  /**
   * The next and previous fire times pair with startTime and endTime below as the time fields of a
   * trigger record.
   */
  public static final String VF_TRIGGERS_NEXT_FIRE_TIME = "nextFireTime";
  public static final String VF_TRIGGERS_PREV_FIRE_TIME = "prevFireTime";
  public static final String VF_TRIGGERS_TRIGGER_STATE = "triggerState";
  public static final String VF_TRIGGERS_TRIGGER_TYPE = "triggerType";
  public static final String VF_TRIGGERS_START_TIME = "startTime";
  public static final String VF_TRIGGERS_END_TIME = "endTime";
  public static final String VF_TRIGGERS_PRIORITY = "priority";
  public static final String VF_TRIGGERS_MISFIRE_INSTRUCTION = "misfireInstr";
  
  //
  // Simple Triggers
  //
  public static final String VF_SIMPLE_TRIGGERS_REPEAT_COUNT = "repeatCount";
  public static final String VF_SIMPLE_TRIGGERS_REPEAT_INTERVAL = "repeatInterval";
  public static final String VF_SIMPLE_TRIGGERS_TIMES_TRIGGERED = "timesTriggered";
  
  //
  // Cron triggers
  //
  public static final String VF_CRON_TRIGGERS_CRON_EXPRESSION = "cronExpression";
  public static final String VF_CRON_TRIGGERS_TIME_ZONE_ID = "timeZoneId";

  //
  // Trigger listeners
  //
  public static final String VF_TRIGGER_LISTENERS_TRIGGER_LISTENER = "triggerListener";
  
  //
  // Fired Triggers
  //
  public static final String VF_FIRED_TRIGGERS_INSTANCE_NAME = "instanceName";
  public static final String VF_FIRED_TRIGGERS_FIRED_TIME = "firedTime";
  public static final String VF_FIRED_TRIGGERS_ENTRY_ID = "entryId";
  public static final String VF_FIRED_TRIGGERS_ENTRY_STATE = "state";
  
  //
  // Calendars
  //
  public static final String VF_CALENDARS_CALENDAR_NAME = "calendarName";
  public static final String VF_CALENDARS_CALENDAR = "calendar";
  
  //
  // Locks
  //
  public static final String VF_LOCKS_LOCK_NAME = "lockName";
  public static final String VF_LOCKS_LAST_CHECKIN_TIME = "lastCheckinTime";
  public static final String VF_LOCKS_CHECKIN_INTERVAL = "checkinInterval";

  /**
   * The default table prefix is lower case and ends in an underscore, so a table name is formed by
   * appending directly to it.
   */
  public static final String DEFAULT_TABLE_PREFIX = "qrtz_";
  
  /**
   * These state strings are compared by exact value, so any state that is stored or read must use
   * these upper-case spellings.
   */
  public static final String STATE_WAITING = "WAITING";
  public static final String STATE_ACQUIRED = "ACQUIRED";
  public static final String STATE_EXECUTING = "EXECUTING";
  public static final String STATE_COMPLETE = "COMPLETE";
  public static final String STATE_BLOCKED = "BLOCKED";
  public static final String STATE_ERROR = "ERROR";
  public static final String STATE_PAUSED = "PAUSED";
  /**
   * PAUSED_BLOCKED is its own value and not a mix of PAUSED and BLOCKED, so a check for either of
   * those must also test for this one.
   */
  public static final String STATE_PAUSED_BLOCKED = "PAUSED_BLOCKED";
  public static final String STATE_DELETED = "DELETED";

  /**
   * This is a reserved marker string, and the _$_ wrapping keeps it from clashing with a group
   * name a user would choose.
   */
  public static final String ALL_GROUPS_PAUSED = "_$_ALL_GROUPS_PAUSED_$_";

  /**
   * These type codes are upper case, unlike the camel-case collection names they correspond to.
   */
  public static final String TTYPE_SIMPLE = "SIMPLE";
  public static final String TTYPE_CRON = "CRON";
  public static final String TTYPE_BLOB = "BLOB";
}
