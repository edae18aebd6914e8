/*
 * Names for dashboard contexts. FIF_PARAMETERS_TYPE and FIF_PARAMETERS_PARAMETERS are input fields
 * of the parameters function, and the second repeats the function's own name as its string.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of dashboard contexts.
 */
public interface DashboardContextConstants
{
  public static final String V_ELEMENTS = "elements";
  public static final String F_ELEMENT_PARAMETERS = "elementParameters";
  public static final String F_DASHBOARD_PROPERTIES = "dashboardProperties";
  public static final String F_PARAMETERS = "parameters";
  public static final String A_OPEN = "open";
  public static final String FIF_PARAMETERS_TYPE = "type";
  public static final String FIF_PARAMETERS_PARAMETERS = "parameters";
}
