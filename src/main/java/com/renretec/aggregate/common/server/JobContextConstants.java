/*
 * Names for job contexts: the status, details and trigger variables, and the execute function.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of job contexts.
 */
public interface JobContextConstants
{
  public static final String V_STATUS = "status";
  public static final String V_DETAILS = "details";
  public static final String V_TRIGGERS = "triggers";
  /**
   * triggersView and cronTriggersView are separate variables from triggers itself.
   */
  public static final String V_TRIGGERS_VIEW = "triggersView";
  public static final String V_CRON_TRIGGERS_VIEW = "cronTriggersView";
  public static final String F_EXECUTE = "execute";
}
