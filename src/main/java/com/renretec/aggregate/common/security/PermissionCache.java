/*
 * Holds two maps of resolved levels for one caller, which DefaultPermissionChecker.getCallerLevel
 * fills and reads: context-wide levels by path, and entity levels by a composite key built with
 * key. Both maps are synchronized wrappers.
 */
package com.renretec.aggregate.common.security;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Levels a caller was found to have, kept per context path and per entity so that repeated
 * checks skip resolving the rules again. Cleared whenever the caller's permissions change.
 */
public class PermissionCache
{
  private final Map<String, String> levelByContext = Collections.synchronizedMap(new TreeMap<String, String>());
  private final Map<String, String> levelByEntity = Collections.synchronizedMap(new HashMap<String, String>());
  
  public static String key(String context, Integer entityType, String entity)
  {
    if (entityType == null)
    {
      return context;
    }
    // E.g. context "users.a", type 1 and entity "status" give "users.a:1:status"; a null type
    // gives the path alone.
    return context + Permission.SEPARATOR + entityType + Permission.SEPARATOR + (entity != null ? entity : "");
  }
  
  /**
   * The cached level, or null if none was cached.
   */
  public String getLevel(String context, Integer entityType, String entity)
  {
    String res = levelByEntity.get(key(context, entityType, entity));
    // A null type looks up the bare path in the entity map first and only then in the context map.
    if (res == null && entityType == null)
    {
      res = levelByContext.get(context);
    }
    return res;
  }
  
  public void putContextLevel(String context, String level)
  {
    levelByContext.put(context, level);
  }
  
  public void putEntityLevel(String context, Integer entityType, String entity, String level)
  {
    levelByEntity.put(key(context, entityType, entity), level);
  }
  
  public Map<String, String> getLevelByContext()
  {
    // Returns the live synchronized map; iterating it requires holding the map's own lock, as
    // Collections.synchronizedMap demands.
    return levelByContext;
  }
  
  public Map<String, String> getLevelByEntity()
  {
    return levelByEntity;
  }
  
  public void clear()
  {
    levelByContext.clear();
    levelByEntity.clear();
  }
}
