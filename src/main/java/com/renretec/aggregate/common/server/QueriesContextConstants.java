/*
 * Holds one name, the executeNativeQuery action of queries contexts.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of queries contexts.
 */
public interface QueriesContextConstants
{
  public static final String A_EXECUTE_NATIVE_QUERY = "executeNativeQuery";
}
