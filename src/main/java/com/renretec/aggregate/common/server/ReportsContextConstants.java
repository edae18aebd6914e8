/*
 * Names the actions of reports contexts: create, and making a report for a variable or for an
 * event.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of reports contexts.
 */
public interface ReportsContextConstants
{
  public static final String A_CREATE = "create";
  public static final String A_REPORT_FOR_VARIABLE = "reportForVariable";
  public static final String A_REPORT_FOR_EVENT = "reportForEvent";
}
