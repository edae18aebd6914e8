/*
 * Names the two actions of alerts contexts that create an alert for a variable or for an event.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of alerts contexts.
 */
public interface AlertsContextConstants
{
  public static final String A_CREATE_FOR_VARIABLE = "createForVariable";
  public static final String A_CREATE_FOR_EVENT = "createForEvent";
}
