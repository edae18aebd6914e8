/*
 * Names the createFromVariable function of common data contexts and its two input fields, context
 * and variable.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of common data contexts.
 */
public interface CommonDataContextConstants
{
  public static final String F_CREATE_FROM_VARIABLE = "createFromVariable";
  public static final String FIF_CREATE_FROM_VARIABLE_CONTEXT = "context";
  public static final String FIF_CREATE_FROM_VARIABLE_VARIABLE = "variable";
}
