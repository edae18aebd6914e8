/*
 * Holds the string names of four events that administration contexts fire: log, action, email and
 * failover.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of administration contexts.
 */
public interface AdministrationContextConstants
{
  public static final String E_LOG = "log";
  public static final String E_ACTION = "action";
  public static final String E_EMAIL = "email";
  public static final String E_FAILOVER = "failover";
}
