/*
 * Describes the session a request runs as: its user and effective names, its permissions and their
 * cache, login state, connection details such as type, address, session ID, creation time and
 * properties, and a way to send feedback. login is given the user name, the inherited user name
 * and the permissions, the same three values the name and permission getters expose.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.security.PermissionCache;
import com.renretec.aggregate.common.security.Permissions;

import java.util.Date;
import java.util.Map;

/**
 * The identity of whoever calls a context: the user, the permissions granted at login and the
 * session data. Every read, write, call and event delivery is checked against it.
 */
public interface CallerController<T extends CallerData>
{
  String getUsername();
  
  /**
   * The name whose permissions apply: the inherited user name when one was given at login,
   * otherwise the user name.
   */
  String getEffectiveUsername();
  
  String getInheritedUsername();
  
  Permissions getPermissions();
  
  /**
   * The permissions, under their short name.
   */
  Permissions getPerms();
  
  PermissionCache getPermissionCache();
  
  boolean isPermissionCheckingEnabled();
  
  boolean isLoggedIn();
  
  void login(String username, String inheritedUsername, Permissions permissions);
  
  void logout();
  
  boolean isHeadless();
  
  /**
   * T ties the session data type to the controller, so code holding a CallerController<T> gets its
   * own CallerData subtype back without a cast.
   */
  T getCallerData();
  
  String getType();
  
  String getAddress();
  
  Date getCreationTime();
  
  String getSessionID();
  
  Map<String, String> getProperties();
  
  void sendFeedback(int level, String message);
  
  void sendFeedback(String message);
}
