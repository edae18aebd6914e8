/*
 * Holds one name, the launch action of an autorun action context.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of autorun action contexts.
 */
public interface AutorunActionContextConstants
{
  public static final String A_LAUNCH = "launch";
}
