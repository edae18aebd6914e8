/*
 * The contract of the permission check, implemented by DefaultPermissionChecker and by
 * ServerPermissionChecker. Levels travel as names, with the empty name meaning no access. getLevel
 * resolves them from rules, has and have compare held and required levels, and canSee and
 * canActivate serve path listing and rule granting.
 */
package com.renretec.aggregate.common.security;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityDefinition;

import java.util.Map;

/**
 * Decides whether a caller may access a context or an entity of it, from the caller's permission
 * rules and the permissions the context or entity requires.
 */
public interface PermissionChecker
{
  /**
   * True when the caller's level covers the required level at the accessed context. A null
   * context means the contexts named by the required rules themselves.
   */
  boolean has(CallerController caller, Permissions required, Context accessedContext);
  
  /**
   * Same as the three-argument form, but the level is resolved for one entity of the context; in
   * DefaultPermissionChecker a null entity means the whole context.
   */
  boolean has(CallerController caller, Permissions required, Context accessedContext, EntityDefinition accessedEntity);
  
  /**
   * The same check for a bare set of granted permissions.
   */
  boolean have(Permissions granted, Permissions required, Context accessedContext);
  
  /**
   * True when some rule grants a level below the given context, so the path leading to it must
   * stay visible even if the context itself is not granted.
   */
  boolean canSee(Permissions permissions, String context, ContextManager contextManager);
  
  /**
   * The level the permissions give at a context, or at one entity of it when an entity type is
   * given. An empty string means no access.
   */
  String getLevel(Permissions permissions, String context, Integer entityType, String entity, String entityGroup, ContextManager contextManager);
  
  /**
   * Null when the holder of the first permissions may grant the second ones, otherwise the reason
   * why not.
   */
  String canActivate(Permissions has, Permissions need, ContextManager contextManager);
  
  /**
   * Level names mapped to their descriptions, from no access to full access.
   */
  Map<Object, String> getPermissionLevels();
  
  /**
   * In DefaultPermissionChecker, the same map as getPermissionLevels.
   */
  Map<Object, String> getPermissions();
  
  /**
   * True when the name is a known level. The decoding constructor of Permission uses it to reject
   * unknown levels.
   */
  boolean isValid(String level);
}
