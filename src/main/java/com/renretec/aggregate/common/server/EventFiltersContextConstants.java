/*
 * Names the two actions of event filters contexts that filter for a variable or for an event.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of event filters contexts.
 */
public interface EventFiltersContextConstants
{
  public static final String A_FILTER_FOR_VARIABLE = "filterForVariable";
  public static final String A_FILTER_FOR_EVENT = "filterForEvent";
}
