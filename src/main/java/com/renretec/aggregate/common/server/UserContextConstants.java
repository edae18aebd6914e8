/*
 * Holds the names a user context is addressed by: the status, settings, resources, permissions,
 * photo and ui variables. After them come the VF_ names for enabled, activation and expiration
 * time, type, mask, and update, creation and login time.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of user contexts.
 */
public interface UserContextConstants
{
  public static final String V_STATUS = "status";
  public static final String V_SETTINGS = "settings";
  public static final String V_RESOURCES = "resources";
  public static final String V_PERMISSIONS = "permissions";
  public static final String V_PHOTO = "photo";
  public static final String V_UI = "ui";
  public static final String VF_SETTINGS_ENABLED = "enabled";
  public static final String VF_SETTINGS_ACTIVATION_TIME = "activationTime";
  public static final String VF_SETTINGS_EXPIRATION_TIME = "expirationTime";
  public static final String VF_PERMISSIONS_TYPE = "type";
  public static final String VF_PERMISSIONS_MASK = "mask";
  /**
   * These three names are all lower case, unlike activationTime and expirationTime, and lookups
   * must use them exactly as written.
   */
  public static final String VF_STATUS_UPDATETIME = "updatetime";
  public static final String VF_STATUS_CREATIONTIME = "creationtime";
  public static final String VF_STATUS_LOGINTIME = "logintime";
}
