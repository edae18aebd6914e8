/*
 * Names the execute function and the editSource and execute actions of script contexts; the
 * function and the action share the string "execute".
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of script contexts.
 */
public interface ScriptContextConstants
{
  public static final String F_EXECUTE = "execute";
  public static final String A_EDIT_SOURCE = "editSource";
  public static final String A_EXECUTE = "execute";
}
