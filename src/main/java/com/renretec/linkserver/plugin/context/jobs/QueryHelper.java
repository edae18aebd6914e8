package com.renretec.linkserver.plugin.context.jobs;

/**
 * Contains definition of many queries used by the context delegate class.
 */
public abstract class QueryHelper {

  /**
   * Count the triggers whose next fire time is before the given time and that are in either of two given states.
   */
  public static String countMisfiredTriggersInStates() {
    // Parameters in order: cutoff time, first state, second state.
    return "SELECT" + " COUNT(var.triggers$triggerName) FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "nextFireTime" + " < ? " + "AND ((" + "var.triggers$" + "triggerState" + " = ?) OR (" + "var.triggers$" + "triggerState" + " = ?))";
  }

  public static String selectNumTriggersInGroup() {
    return "SELECT" + " COUNT(var.triggers$triggerName)  FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "triggerGroup" + " = ?";
  }

  public static String selectMisfiredTriggers() {
    return "SELECT" + " var.triggers$triggerName, var.triggers$triggerGroup" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "nextFireTime" + " < ?" + " ORDER BY var.triggers$startTime ASC";
  }

  /**
   * Get the names of all of the triggers that are misfired, and in the given trigger group and state.
   */
  public static String selectMisfiredTriggersInGroupInState() {
    // Parameters in order: cutoff time, group, state.
    return "SELECT" + " var.triggers$triggerName FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "nextFireTime" + " < ? AND " + "var.triggers$" + "triggerGroup" + " = ? AND " + "var.triggers$" + "triggerState" + " = ?";
  }

  /**
   * Get the names of all of the triggers that are misfired and in the given state.
   */
  public static String selectMisfiredTriggersInState() {
    return "SELECT" + " var.triggers$triggerName, var.triggers$triggerGroup FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "nextFireTime" + " < ? AND " + "var.triggers$" + "triggerState" + " = ?";
  }

  /**
   * Get the names of all of the triggers that are misfired and in the given state.
   */
  public static String selectMisfiredTriggersInStates() {
    return "SELECT" + " var.triggers$triggerName, var.triggers$triggerGroup" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "nextFireTime" + " < ? " + "AND (" + "var.triggers$" + "triggerState" + " = ?)";
  }

  /**
   * Get the earliest non-negative next fire time of the triggers in the given state.
   */
  public static String selectNextFireTime() {
    // The ">= 0" bound skips triggers with a negative next fire time. The result is null when no
    // trigger matches.
    return "SELECT" + " MIN(var.triggers$nextFireTime) FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "triggerState" + " = ? AND " + "var.triggers$" + "nextFireTime" + " >= 0";
  }

  /**
   * Joins triggers to job details through CONTEXT_ID. Parameters are group, then the stateful
   * flag.
   */
  public static String selectStatefulJobsOfTriggerGroup() {
    return "SELECT DISTINCT" + " J.childInfo$name, J.childInfo$jobGroup FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS T, " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "childInfo:details" + " AS J" + " WHERE T." + "triggers$triggerGroup" + " = ? AND " + "T.CONTEXT_ID = J.CONTEXT_ID AND " + "J." + "details$isStateful" + " = ?";
  }

  /**
   * Select the trigger of a certain trigger name and group
   */
  public static String selectTrigger() {
    // Returns every column of the trigger joined with its job details on CONTEXT_ID.
    return "SELECT *" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS T, " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "childInfo:details" + " AS J " + "WHERE T." + "triggers$triggerName" + " = ? AND " + "T." + "triggers$triggerGroup" + " = ? AND " + "T.CONTEXT_ID = J.CONTEXT_ID";
  }

  public static String selectTriggerForFireTime() {
    // Matches an exact fire time. Parameters are state, then time.
    return "SELECT" + " var.triggers$triggerName, var.triggers$triggerGroup" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE" + " var.triggers$triggerState" + " = ? AND" + " var.triggers$nextFireTime" + " = ?";
  }

  /**
   * Get the distinct names of all trigger groups.
   */
  public static String selectTriggerGroups() {
    return "SELECT DISTINCT" + "(var.triggers$triggerGroup) FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var";
  }

  /**
   * Parameters are trigger name, then group.
   */
  public static String selectTriggerData() {
    return "SELECT var.triggers$jobData" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "triggerName" + " = ? AND " + "var.triggers$" + "triggerGroup" + " = ?";
  }

  /**
   * Parameters are job name, then job group.
   */
  public static String selectTriggersForJob() {
    return "SELECT" + " var.triggers$triggerName, var.triggers$triggerGroup" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE var.triggers$name" + " = ? AND var.triggers$jobGroup" + " = ?";
  }

  /**
   * Get the names of all of the triggers that reference a given calendar.
   */
  public static String selectTriggersForCalendar() {
    return "SELECT" + " var.triggers$triggerName, var.triggers$triggerGroup" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE" + " var.triggers$calendarName" + " = ?";
  }

  public static String selectTriggersInGroup() {
    return "SELECT var.triggers$triggerName" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "triggerGroup" + " = ?";
  }

  public static String selectTriggersInState() {
    return "SELECT" + " var.triggers$triggerName, var.triggers$triggerGroup" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "triggerState" + " = ?";
  }

  /**
   * Get the state column of the trigger with the given name in the given trigger group.
   */
  public static String selectTriggerState() {
    return "SELECT var.triggers$triggerState" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "triggerName" + " = ? AND " + "var.triggers$" + "triggerGroup" + " = ?";
  }

  public static String selectTriggerStatus() {
    return "SELECT var.triggers$triggerState" + ", var.triggers$nextFireTime" + ", var.triggers$name, var.triggers$jobGroup" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "triggerName" + " = ? AND " + "var.triggers$" + "triggerGroup" + " = ?";
  }

  /**
   * Parameters are state, upper bound (exclusive) and lower bound (inclusive). Triggers due at the
   * same time come out highest priority first.
   */
  public static String selectNextTriggerToAquire() {
    return "SELECT var.triggers$triggerName" + ", var.triggers$triggerGroup" + ", var.triggers$nextFireTime" + " FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "triggerState" + " = ? AND " + "var.triggers$" + "nextFireTime" + " < ? " + "AND " + "var.triggers$" + "nextFireTime" + " >= ? " + "ORDER BY " + "var.triggers$" + "nextFireTime" + " ASC, " + "var.triggers$" + "priority" + " DESC";
  }

  /**
   * The parameter is the volatile flag to match.
   */
  public static String selectVolatileJobs() {
    return "SELECT var.childInfo$name, var.childInfo$jobGroup FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "childInfo:details" + " AS var" + " WHERE var." + "details$isVolatile" + " = ?";
  }

  public static String selectVolatileTriggers() {
    return "SELECT var.triggers$triggerName, var.triggers$triggerGroup FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE var." + "triggers$isVolatile" + " = ?";
  }

  /**
   * An empty result means no trigger with this name and group exists.
   */
  public static String selectTriggerExistence() {
    return "SELECT var.triggers$triggerName FROM " + ContextDelegate.JOB_CONTEXT_MASK + ":" + "triggers" + " AS var" + " WHERE " + "var.triggers$" + "triggerName" + " = ? AND " + "var.triggers$" + "triggerGroup" + " = ?";
  }
}
