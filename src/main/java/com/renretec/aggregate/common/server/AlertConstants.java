/*
 * Alert event names and the alertsConfig variable name; the three event names equal those in
 * AlertContextConstants.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the events of alerts.
 */
public interface AlertConstants
{
  public static final String E_ALERT = "alert";
  public static final String E_ALERTNOTIFY = "alertnotify";
  public static final String E_DEACTIVATION = "deactivation";
  public static final String V_ALERTS_CONFIG = "alertsConfig";
}
