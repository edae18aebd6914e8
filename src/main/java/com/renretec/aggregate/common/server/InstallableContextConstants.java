/*
 * Holds one name, the validity variable of installable contexts.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of installable contexts.
 */
public interface InstallableContextConstants
{
  public static final String V_VALIDITY = "validity";
}
