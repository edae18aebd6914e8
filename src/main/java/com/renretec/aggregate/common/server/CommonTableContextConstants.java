/*
 * Names for common table contexts: variables, the view function with its viewer input field, two
 * edit actions, and the modified field of the status variable.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of common table contexts.
 */
public interface CommonTableContextConstants
{
  public static final String V_FIELDS = "fields";
  public static final String V_CUSTOM_PROPERTIES = "customProperties";
  public static final String V_VALUE = "value";
  /**
   * V_STATUS has the same string as the status names in AlertContextConstants and
   * JobContextConstants. Each string belongs to its own context type.
   */
  public static final String V_STATUS = "status";
  public static final String F_VIEW = "view";
  public static final String A_EDIT_DATA = "editData";
  public static final String A_EDIT_CUSTOM_PROPERTIES = "editCustomProperties";
  public static final String VF_STATUS_MODIFIED = "modified";
  public static final String FIF_VIEW_VIEWER = "viewer";
}
