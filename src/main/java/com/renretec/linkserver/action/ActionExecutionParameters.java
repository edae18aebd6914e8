/*
 * Names of the parameters passed with an action execution: location, dashboard and dashboard
 * context path.
 */
package com.renretec.linkserver.action;

public class ActionExecutionParameters {
  
  public static final String PARAMETER_LOCATION = "location";
  public static final String PARAMETER_DASHBOARD = "dashboard";
  public static final String PARAMETER_DASHBOARD_CONTEXT_PATH = "dashboardContextPath";

}
