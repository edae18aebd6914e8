/*
 * Names the variables, events and one action of alert contexts. Through AlertEventFormat,
 * implementers also get the alert and deactivation event formats.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of alert contexts.
 */
public interface AlertContextConstants extends AlertEventFormat
{
  public static final String V_EVENT_TRIGGERS = "eventTriggers";
  public static final String V_VARIABLE_TRIGGERS = "variableTriggers";
  public static final String V_NOTIFICATIONS = "notifications";
  public static final String V_ESCALATION = "escalation";
  public static final String V_ALERT_ACTIONS = "alertActions";
  public static final String V_INTERACTIVE_ACTIONS = "interactiveActions";
  public static final String V_STATUS = "status";
  public static final String V_ACTIVE_INSTANCES = "activeInstances";
  public static final String V_EVENT_TRIGGER_STATUS = "eventTriggerStatus";
  public static final String V_VARIABLE_TRIGGER_STATUS = "variableTriggerStatus";
  /**
   * E_ALERT, E_ALERTNOTIFY and E_DEACTIVATION hold the same strings as in AlertConstants. A class
   * implementing both interfaces must qualify them, because Java treats an unqualified field
   * inherited from two interfaces as ambiguous, even when the values are equal.
   */
  public static final String E_ALERT = "alert";
  public static final String E_ALERTNOTIFY = "alertnotify";
  public static final String E_DEACTIVATION = "deactivation";
  public static final String A_PENDING_ALERTS = "pendingAlerts";
}
