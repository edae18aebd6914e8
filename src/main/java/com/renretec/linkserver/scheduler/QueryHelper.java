/*
 * Builds the query strings used to read trigger and job-detail records, one static method per
 * query. Each call returns a new string with ? placeholders that the caller binds positionally, in
 * the order they appear in the text. Every query reads from a source named by
 * ContextDelegate.JOB_CONTEXT_MASK, then a colon, then a view name from SchedulerConstants:
 * trigger queries use triggers, and job queries use childInfo:details. The source is aliased var,
 * T or J, and columns are written alias.view$field, for example var.triggers$triggerName. All
 * methods are static and share no state, so they can be called in any order.
 */
package com.renretec.linkserver.scheduler;

import static com.renretec.linkserver.scheduler.SchedulerConstants.*;

public abstract class QueryHelper {

	/**
	 * Counts triggers whose nextFireTime is below the first parameter and whose triggerState
	 * equals either the second or the third parameter. Binding (1000, WAITING, BLOCKED) counts a
	 * trigger due at 900 in BLOCKED but not one due at 1000, because the comparison is strict.
	 */
	public static String countMisfiredTriggersInStates() {
		return new StringBuilder("SELECT COUNT(var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME)
				.append(") FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS)
				.append(" AS var WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME)
				.append(" < ? ").append("AND ((").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE)
				.append(" = ?) OR (").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE)
				.append(" = ?))").toString();
	}

	/**
	 * Counts the trigger names in the group bound to the single parameter.
	 */
	public static String selectNumTriggersInGroup() {
		return new StringBuilder("SELECT COUNT(var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME)
				.append(")  FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var")
				.append(" WHERE ").append("var.").append(V_TRIGGERS).append("$")
				.append(VF_TRIGGERS_TRIGGER_GROUP).append(" = ?").toString();
	}

	/**
	 * Returns name and group of each trigger due strictly before the single parameter. Results are
	 * ordered by startTime ascending, so triggers that started earlier come first.
	 */
	public static String selectMisfiredTriggers() {
		return new StringBuilder("SELECT var." + V_TRIGGERS + "$" + VF_TRIGGERS_TRIGGER_NAME + ", var." + V_TRIGGERS + "$" + VF_TRIGGERS_TRIGGER_GROUP + " FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS)
				.append(" AS var WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(" < ? ORDER BY var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_START_TIME).append(" ASC").toString();
	}

	/**
	 * Only the name is selected, because the group is already fixed by a parameter. Bind three
	 * values in order: the fire-time cutoff, the group, then the state.
	 */
	public static String selectMisfiredTriggersInGroupInState() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(" FROM ")
		.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var")
		.append(" WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(" < ? AND ")
		.append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" = ? AND ")
		.append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE).append(" = ?").toString();
	}

	/**
	 * Bind two values in order: the fire-time cutoff, then the state. Each row returns a name and
	 * a group.
	 */
	public static String selectMisfiredTriggersInState() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(", var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS)
				.append(" AS var WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(" < ? AND ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE)
				.append(" = ?").toString();
	}

	/**
	 * Bind two values in order: the fire-time cutoff, then the state. The state test is wrapped in
	 * parentheses after AND.
	 */
	public static String selectMisfiredTriggersInStates() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(", var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS)
				.append(" AS var WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(" < ? ").append("AND (")
				.append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE).append(" = ?)").toString();
	}

	/**
	 * Returns the smallest nextFireTime among triggers in the bound state, skipping negative
	 * values through the literal >= 0. With times -1, 500 and 300 the result is 300. Under
	 * standard SQL, MIN yields NULL when no row matches.
	 */
	public static String selectNextFireTime() {
		return new StringBuilder("SELECT MIN(var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME)
				.append(") FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var")
				.append(" WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE).append(" = ? AND ")
				.append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(" >= 0").toString();
	}

	/**
	 * Joins triggers (T) with job details (J) on CONTEXT_ID, so each trigger is matched to its
	 * job's record. Parameters are the trigger group, then the stateful flag. DISTINCT collapses a
	 * job that has several triggers in the group into one row.
	 */
	public static String selectStatefulJobsOfTriggerGroup() {
		return new StringBuilder("SELECT DISTINCT J.").append("childInfo").append("$").append(VF_JOB_DETAILS_JOB_NAME).append(", J.")
				.append("childInfo").append("$").append(VF_JOB_DETAILS_JOB_GROUP).append(" FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS T, ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append("childInfo").append(":").append(V_DETAILS).append(" AS J WHERE T.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP)
				.append(" = ? AND ").append("T.").append("CONTEXT_ID").append(" = ").append("J.").append("CONTEXT_ID").
				append(" AND J.").append(V_DETAILS).append("$").append(VF_JOB_DETAILS_IS_STATEFUL).append(" = ?").toString();
	}

	/**
	 * Selects every column of both the trigger and its joined job-detail record. The two records
	 * are linked by equal CONTEXT_ID, and the trigger is picked by the name and group parameters,
	 * in that order.
	 */
	public static String selectTrigger() {
		return new StringBuilder("SELECT * FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS T, ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append("childInfo").append(":").append(V_DETAILS).append(" AS J ")
				.append("WHERE ").append("T.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(" = ? AND ")
				.append("T.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" = ? AND ")
				.append("T.").append("CONTEXT_ID").append(" = ").append("J.").append("CONTEXT_ID").toString();
	}

	/**
	 * Finds triggers in the bound state whose nextFireTime exactly equals the second parameter.
	 * Callers must bind the state first and the time second.
	 */
	public static String selectTriggerForFireTime() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(", var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS)
				.append(" AS var WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE).append(" = ? AND ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME)
				.append(" = ?").toString();
	}

	/**
	 * Lists each trigger group once and takes no parameters.
	 */
	public static String selectTriggerGroups() {
		return new StringBuilder("SELECT DISTINCT(var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(") FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var").toString();
	}

	/**
	 * Reads the jobData field from the trigger view for the trigger picked by name, then group.
	 */
	public static String selectTriggerData() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_JOB_DETAILS_JOB_DATAMAP).append(" FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS)
				.append(" AS var WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(" = ? AND ")
				.append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" = ?").toString();
	}

	/**
	 * Matches the job name and job group fields stored on the trigger records. It returns name and
	 * group for each trigger bound to that job.
	 */
	public static String selectTriggersForJob() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(", var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS)
				.append(" AS var WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_JOB_DETAILS_JOB_NAME).append(" = ? AND ")
				.append("var.").append(V_TRIGGERS).append("$").append(VF_JOB_DETAILS_JOB_GROUP).append(" = ?").toString();
	}

	/**
	 * Matches triggers by the calendarName field stored on the trigger record, using one
	 * parameter.
	 */
	public static String selectTriggersForCalendar() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(", var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP)
				.append(" FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var")
				.append(" WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_CALENDARS_CALENDAR_NAME).append(" = ?").toString();
	}

	/**
	 * Returns only names, since every row shares the bound group.
	 */
	public static String selectTriggersInGroup() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME)
				.append(" FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS)
				.append(" AS var WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" = ?").toString();
	}

	/**
	 * Returns name and group of every trigger in the bound state.
	 */
	public static String selectTriggersInState() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(", var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS)
				.append(" AS var WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE).append(" = ?").toString();
	}

	/**
	 * Reads the state of a single trigger, picked by name and then group.
	 */
	public static String selectTriggerState() {
		return new StringBuilder("SELECT var." + V_TRIGGERS + "$" + VF_TRIGGERS_TRIGGER_STATE + " FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var")
				.append(" WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(" = ? AND ")
				.append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" = ?").toString();
	}

	/**
	 * Returns four columns in order: state, next fire time, job name and job group, for the
	 * trigger picked by name and then group.
	 */
	public static String selectTriggerStatus() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE).append(", var.")
				.append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(", var.")
				.append(V_TRIGGERS).append("$").append(VF_JOB_DETAILS_JOB_NAME).append(", var.")
				.append(V_TRIGGERS).append("$").append(VF_JOB_DETAILS_JOB_GROUP).append(" FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var")
				.append(" WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(" = ? AND ")
				.append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" = ?").toString();
	}
	
	/**
	 * Selects triggers in the bound state whose nextFireTime falls in the range from the third
	 * parameter (inclusive) to the second parameter (exclusive). Bind in the order state, upper
	 * bound, lower bound. Rows are ordered by earliest fire time, and ties put the higher priority
	 * first. Two triggers due at 1000 with priorities 5 and 10 come back with the priority-10
	 * trigger first.
	 */
	public static String selectNextTriggerToAquire() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(", var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP)
				.append(", var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(" FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var")
				.append(" WHERE ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_STATE).append(" = ? AND ").append("var.").append(V_TRIGGERS)
				.append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(" < ? ").append("AND ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(" >= ? ").append("ORDER BY ")
				.append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_NEXT_FIRE_TIME).append(" ASC, ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_PRIORITY).append(" DESC").toString();
	}
	
	/**
	 * Reads job details through the childInfo:details path. It returns name and group of jobs
	 * whose isVolatile field equals the parameter.
	 */
	public static String selectVolatileJobs() {
		return new StringBuilder("SELECT var.").append("childInfo").append("$").append(VF_JOB_DETAILS_JOB_NAME).append(", var.").append("childInfo")
				.append("$").append(VF_JOB_DETAILS_JOB_GROUP).append(" FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append("childInfo").append(":").append(V_DETAILS).append(" AS var")
				.append(" WHERE ").append("var.").append(V_DETAILS).append("$").append(VF_JOB_DETAILS_IS_VOLATILE).append(" = ?").toString();
	}

	/**
	 * Filters trigger records on an isVolatile field stored in the trigger view, using one
	 * parameter.
	 */
	public static String selectVolatileTriggers() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(", var.").append(V_TRIGGERS).append("$")
				.append(VF_TRIGGERS_TRIGGER_GROUP).append(" FROM ").append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var")
				.append(" WHERE ").append("var." + V_TRIGGERS + "$").append(VF_JOB_DETAILS_IS_VOLATILE).append(" = ?").toString();
	}
	
	/**
	 * Any returned row means the trigger with that name and group exists. An empty result means it
	 * does not.
	 */
	public static String selectTriggerExistence() {
		return new StringBuilder("SELECT var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(" FROM ")
				.append(ContextDelegate.JOB_CONTEXT_MASK).append(":").append(V_TRIGGERS).append(" AS var WHERE ").append("var.").append(V_TRIGGERS)
				.append("$").append(VF_TRIGGERS_TRIGGER_NAME).append(" = ? AND ").append("var.").append(V_TRIGGERS).append("$").append(VF_TRIGGERS_TRIGGER_GROUP).append(" = ?").toString();
	}

}
