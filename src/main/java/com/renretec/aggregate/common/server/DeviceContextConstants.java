/*
 * Names for device contexts: cache, status and cache-part variables, the synchronize and reset
 * functions, setup and sync actions, the synchronized event, and three fields of the cache
 * variable.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of device contexts.
 */
public interface DeviceContextConstants
{
  public static final String V_CACHE = "cache";
  public static final String V_GENERIC_PROPERTIES = "genericProperties";
  public static final String V_SETTINGS_STATUS = "settingsStatus";
  public static final String V_ASSETS = "assets";
  public static final String V_MANAGED_VARIABLES = "managedVariables";
  public static final String V_MANAGED_FUNCTIONS = "managedFunctions";
  public static final String V_MANAGED_EVENTS = "managedEvents";
  public static final String V_STATUS_EXPRESSIONS = "statusExpressions";
  public static final String V_SETTING_STATUSES = "settingStatuses";
  public static final String V_LOCATION = "location";
  public static final String V_SETTING_SYNC_OPTIONS = "settingSyncOptions";
  /**
   * variablesCache, functionsCache and eventsCache are names of their own, separate from the
   * single cache variable above.
   */
  public static final String V_VARIABLES_CACHE = "variablesCache";
  public static final String V_FUNCTIONS_CACHE = "functionsCache";
  public static final String V_EVENTS_CACHE = "eventsCache";
  /**
   * F_SYNCHRONIZE and A_SYNCHRONIZE share the string "synchronize". Keep the F_ or A_ prefix to
   * tell whether the function or the action is meant.
   */
  public static final String F_SYNCHRONIZE = "synchronize";
  public static final String F_RESET = "reset";
  public static final String A_MANAGE = "manage";
  public static final String A_EDIT_VARIABLE_SYNC_OPTIONS = "editVariableSyncOptions";
  public static final String E_SYNCHRONIZED = "synchronized";
  public static final String A_SYNCHRONIZE = "synchronize";
  public static final String A_SETUP = "setup";
  /**
   * By prefix, these are fields of V_CACHE: type, syncTime and statisticsApproved.
   */
  public static final String VF_CACHE_TYPE = "type";
  public static final String VF_CACHE_SYNC_TIME = "syncTime";
  public static final String VF_CACHE_STATISTICS_APPROVED = "statisticsApproved";
}
