/*
 * Constant name for the location execution parameter.
 */
package com.renretec.linkserver.action;

public class ActionExecutionParameters {
  public static final String PARAMETER_LOCATION = "location";
}
