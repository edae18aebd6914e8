/*
 * Holds the autorun and add action names of an autorun actions context.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of autorun actions contexts.
 */
public interface AutorunActionsContextConstants
{
  public static final String A_AUTORUN = "autorun";
  public static final String A_ADD = "add";
}
