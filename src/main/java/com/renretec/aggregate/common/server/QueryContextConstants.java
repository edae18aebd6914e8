/*
 * Names the data variable, the execute function, and the debug and execute actions; F_EXECUTE and
 * A_EXECUTE share one string.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of query contexts.
 */
public interface QueryContextConstants
{
  public static final String V_DATA = "data";
  public static final String F_EXECUTE = "execute";
  public static final String A_DEBUG = "debug";
  public static final String A_EXECUTE = "execute";
}
