/*
 * Names the add and creationProperties functions and the create and guide actions of the devices
 * context.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of devices contexts.
 */
public interface DevicesContextConstants
{
  public static final String F_ADD = "add";
  public static final String F_CREATION_PROPERTIES = "creationProperties";
  public static final String A_CREATE = "create";
  public static final String A_GUIDE = "guide";
}
