/*
 * Holds one name, the createByDnD action of jobs contexts.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of jobs contexts.
 */
public interface JobsContextConstants
{
  public static final String A_CREATE_BY_DND = "createByDnD";
}
