/*
 * Immutable result of DefaultPermissionChecker.getLevelInfo. getLevel there reads only the level,
 * while the rule and its zero-based index show which rule decided.
 */
package com.renretec.aggregate.common.security;

/**
 * The level found for a context or entity, with the rule that gave it and its index in the rule
 * list. Without a matching rule the level is empty and the rule null.
 */
public class LevelInfo
{
  private final String level;
  private final Permission permission;
  /**
   * Null, like the rule, when no rule matched.
   */
  private final Integer permissionIndex;
  
  public LevelInfo(String level, Permission permission, Integer permissionIndex)
  {
    this.level = level;
    this.permission = permission;
    this.permissionIndex = permissionIndex;
  }
  
  public String getLevel()
  {
    return level;
  }
  
  public Permission getPermission()
  {
    return permission;
  }
  
  public Integer getPermissionIndex()
  {
    return permissionIndex;
  }
}
