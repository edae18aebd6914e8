/*
 * Resolves permission levels by scanning ordered rules and compares levels as bit masks through
 * PermissionType. getLevelInfo takes the first rule that matches both the context (through
 * matches, which subclasses may widen) and the entity. check resolves the level needed from the
 * required rules and the level held from the granted rules, and hasNecessaryLevel compares the
 * two. getCallerLevel puts a caller's PermissionCache in front of the rule scan, and canActivate
 * repeats the comparison at every point that a rule of either side names.
 */
package com.renretec.aggregate.common.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.ActionEntityDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityDefinition;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves levels from ordered permission rules: the first rule whose context mask covers the
 * accessed context (the context itself or one of its ancestors) and that applies to the accessed
 * entity gives the level. A rule without a context covers everything, as does the mask "*".
 */
public class DefaultPermissionChecker implements PermissionChecker
{
  /**
   * The empty level has pattern 0, which every known level covers.
   */
  public static final String NULL_PERMISSIONS = "";
  public static final String OBSERVER = "observer";
  public static final String OPERATOR = "operator";
  public static final String MANAGER = "manager";
  public static final String ENGINEER = "engineer";
  public static final String ADMIN = "admin";
  
  private static final String ANY_CONTEXT = "*";
  
  private PermissionType[] permissionTypes;
  
  public DefaultPermissionChecker()
  {
    // Patterns grow one bit at a time, so each level covers every level listed before it: admin
    // 0x1F covers engineer 0x0F because 0x1F & 0x0F = 0x0F.
    setPermissions(new PermissionType[] {
        new PermissionType(0x00, NULL_PERMISSIONS, Cres.get().getString("secNoPerms")),
        new PermissionType(0x01, OBSERVER, Cres.get().getString("secObserverPerms")),
        new PermissionType(0x03, OPERATOR, Cres.get().getString("secOperatorPerms")),
        new PermissionType(0x07, MANAGER, Cres.get().getString("secManagerPerms")),
        new PermissionType(0x0F, ENGINEER, Cres.get().getString("secEngineerPerms")),
        new PermissionType(0x1F, ADMIN, Cres.get().getString("secAdminPerms")) });
  }
  
  /**
   * Permissions that every caller meets, including one that is not logged in.
   */
  public static Permissions getNullPermissions()
  {
    // The empty string decodes into one rule with the empty level and no context, which matches
    // every context and grants nothing.
    return new Permissions(NULL_PERMISSIONS);
  }
  
  /**
   * The known levels, listed from no bits to the most bits.
   */
  protected void setPermissions(PermissionType[] types)
  {
    this.permissionTypes = types;
  }
  
  protected PermissionType getPermissionType(String level)
  {
    for (PermissionType type : permissionTypes)
    {
      if (type.getName().equals(level))
      {
        return type;
      }
    }
    return null;
  }
  
  public boolean isValid(String level)
  {
    return getPermissionType(level) != null;
  }
  
  public Map<Object, String> getPermissionLevels()
  {
    Map<Object, String> res = new LinkedHashMap<Object, String>();
    for (PermissionType type : permissionTypes)
    {
      res.put(type.getName(), type.getDescription());
    }
    return res;
  }
  
  public Map<Object, String> getPermissions()
  {
    return getPermissionLevels();
  }
  
  /**
   * True when the level held covers the level needed. Every level covers the empty one; an
   * unknown level covers nothing else.
   */
  public boolean hasNecessaryLevel(String has, String need)
  {
    // This holds even for a null or unknown held level, because the method returns before any
    // lookup.
    if (need == null || need.length() == 0)
    {
      return true;
    }
    
    // A null or unknown name on either side gives false, as does a known level that lacks bits of
    // the needed one: observer (0x01) needing operator (0x03) fails, since 0x01 & 0x03 = 0x01.
    PermissionType hasType = has != null ? getPermissionType(has) : null;
    PermissionType needType = getPermissionType(need);
    
    if (hasType == null || needType == null)
    {
      return false;
    }
    
    return hasType.covers(needType);
  }
  
  /**
   * True when the rule's context mask covers the context: the mask names it or one of its
   * ancestors, possibly with "*" parts.
   */
  protected boolean matches(String mask, String context, ContextManager contextManager)
  {
    // A null mask comes from a rule encoded as a bare level and covers every context, even a null
    // one.
    if (mask == null || ANY_CONTEXT.equals(mask))
    {
      return true;
    }
    
    if (context == null)
    {
      return false;
    }
    
    // An empty mask covers any non-null context. A non-empty mask never covers the empty context,
    // which only the empty, null or "*" masks reach.
    if (mask.length() == 0 || context.length() == 0)
    {
      return mask.length() == 0;
    }
    
    return ContextUtils.matchesToMask(mask, context, true, false);
  }
  
  public LevelInfo getLevelInfo(Permissions permissions, String context, Integer entityType, String entity, String entityGroup, ContextManager contextManager)
  {
    if (permissions != null)
    {
      // Zero-based position among all rules, counted whether or not a rule matched, so it indexes
      // the Permissions list directly.
      int index = 0;
      for (Permission permission : permissions)
      {
        if (matches(permission.getContext(), context, contextManager) && permission.appliesTo(entityType, entity, entityGroup))
        {
          return new LevelInfo(permission.getLevel(), permission, index);
        }
        index++;
      }
    }
    
    // No rule matched or permissions is null: the result is the empty level, which only an empty
    // requirement passes.
    return new LevelInfo(NULL_PERMISSIONS, null, null);
  }
  
  public String getLevel(Permissions permissions, String context, Integer entityType, String entity, String entityGroup, ContextManager contextManager)
  {
    return getLevelInfo(permissions, context, entityType, entity, entityGroup, contextManager).getLevel();
  }
  
  public boolean canSee(Permissions permissions, String context, ContextManager contextManager)
  {
    if (permissions == null || context == null)
    {
      return false;
    }
    
    for (Permission permission : permissions)
    {
      String mask = permission.getContext();
      
      // Only rules with a real level and a specific mask count. Null, empty and "*" masks are
      // skipped because they cover the context itself and reveal nothing below it.
      if (permission.getLevel().length() == 0 || mask == null || mask.length() == 0 || ANY_CONTEXT.equals(mask))
      {
        continue;
      }
      
      if (context.length() == 0)
      {
        return true;
      }
      
      // Otherwise the mask must match the context through ContextUtils.matchesToMask and have more
      // path parts than it, e.g. mask "users.a.devices" (3 parts) against context "users" (1
      // part).
      if (ContextUtils.matchesToMask(mask, context, false, true) && ContextUtils.splitPath(mask).size() > ContextUtils.splitPath(context).size())
      {
        return true;
      }
    }
    
    return false;
  }
  
  public boolean has(CallerController caller, Permissions required, Context accessedContext)
  {
    return has(caller, required, accessedContext, null);
  }
  
  public boolean has(CallerController caller, Permissions required, Context accessedContext, EntityDefinition accessedEntity)
  {
    // A missing caller, or one with checking turned off, passes every check.
    if (caller == null || !caller.isPermissionCheckingEnabled())
    {
      return true;
    }
    
    // A caller that is not logged in is checked with no rules, so it reaches only the empty level.
    Permissions granted = caller.isLoggedIn() ? caller.getPermissions() : null;
    
    return check(caller, granted, required, accessedContext, accessedEntity);
  }
  
  public boolean have(Permissions granted, Permissions required, Context accessedContext)
  {
    return check(null, granted, required, accessedContext, null);
  }
  
  private boolean check(CallerController caller, Permissions granted, Permissions required, Context accessedContext, EntityDefinition accessedEntity)
  {
    if (required == null)
    {
      return true;
    }
    
    // The entity details stay null when no entity is given, so only context-wide rules then apply.
    // The group is reduced to its base group so it can be compared with group rules.
    ContextManager cm = accessedContext != null ? accessedContext.getContextManager() : null;
    Integer entityType = accessedEntity != null ? getEntityType(accessedEntity) : null;
    String entity = accessedEntity != null ? accessedEntity.getName() : null;
    String entityGroup = accessedEntity != null ? ContextUtils.getBaseGroup(accessedEntity.getGroup()) : null;
    
    if (accessedContext != null)
    {
      String path = accessedContext.getPath();
      // Both sides are resolved at the same path and entity: the required rules give the level
      // needed, the granted rules the level held.
      String need = getLevel(required, path, entityType, entity, entityGroup, cm);
      String has = getCallerLevel(caller, granted, path, entityType, entity, entityGroup, cm);
      return hasNecessaryLevel(has, need);
    }
    
    // Without a context every required rule is checked at the context it names.
    for (Permission permission : required)
    {
      // A required rule without a context is checked at the empty path.
      String path = permission.getContext() != null ? permission.getContext() : "";
      String has = getCallerLevel(caller, granted, path, entityType, entity, entityGroup, cm);
      if (!hasNecessaryLevel(has, permission.getLevel()))
      {
        return false;
      }
    }
    
    return true;
  }
  
  private String getCallerLevel(CallerController caller, Permissions granted, String path, Integer entityType, String entity, String entityGroup, ContextManager cm)
  {
    // Only a caller supplies a cache, so the bare checks made through have always resolve the
    // rules afresh.
    PermissionCache cache = caller != null ? caller.getPermissionCache() : null;
    
    // Context-wide lookups (no entity type, or type 0) use the context slot of the cache.
    Integer cacheType = entityType != null && entityType != Permission.ENTITY_CONTEXT ? entityType : null;
    
    if (cache != null)
    {
      String cached = cache.getLevel(path, cacheType, entity);
      if (cached != null)
      {
        return cached;
      }
    }
    
    String level = getLevel(granted, path, entityType, entity, entityGroup, cm);
    
    // Results for mask paths are not stored. Concrete paths are cached in the entity map or in the
    // context map, depending on cacheType.
    if (cache != null && path != null && !ContextUtils.isMask(path))
    {
      if (cacheType != null)
      {
        cache.putEntityLevel(path, cacheType, entity, level);
      }
      else
      {
        cache.putContextLevel(path, level);
      }
    }
    
    return level;
  }
  
  /**
   * Permission entity type of a definition: 1 variable, 2 function, 4 event, 8 action.
   */
  public static Integer getEntityType(Object definition)
  {
    // Any other definition gives null, which makes check resolve context-wide rules only.
    if (definition instanceof VariableDefinition)
    {
      return Permission.ENTITY_VARIABLE;
    }
    if (definition instanceof FunctionDefinition)
    {
      return Permission.ENTITY_FUNCTION;
    }
    if (definition instanceof EventDefinition)
    {
      return Permission.ENTITY_EVENT;
    }
    if (definition instanceof ActionDefinition || definition instanceof ActionEntityDefinition)
    {
      return Permission.ENTITY_ACTION;
    }
    return null;
  }
  
  public String canActivate(Permissions has, Permissions need, ContextManager contextManager)
  {
    // Need rules come first, then held rules. The context and entity of each rule become a point
    // at which both sides are compared.
    List<Permission> points = new ArrayList<Permission>();
    if (need != null)
    {
      points.addAll(need.getPermissions());
    }
    if (has != null)
    {
      points.addAll(has.getPermissions());
    }
    
    for (Permission point : points)
    {
      // A point without a context is resolved at "*", where a rule with a null or "*" mask always
      // matches.
      String context = point.getContext() != null ? point.getContext() : ANY_CONTEXT;
      // Type 0 becomes null, so context-wide points are resolved against context-wide rules only.
      Integer type = point.getEntityType() != Permission.ENTITY_CONTEXT ? point.getEntityType() : null;
      String entity = type != null ? point.getEntity() : null;
      // A group rule is checked for the group itself, so both sides resolve it the same way.
      String group = type != null && type > Permission.ENTITY_GROUP_OFFSET ? point.getEntity() : null;
      
      String needLevel = getLevel(need, context, type, entity, group, contextManager);
      String hasLevel = getLevel(has, context, type, entity, group, contextManager);
      
      // The first point where the held level lacks a bit of the needed level ends the scan with a
      // message naming that point, e.g. "users.a:1:status" for a variable point.
      if (!hasNecessaryLevel(hasLevel, needLevel))
      {
        String key = type != null ? PermissionCache.key(context, type, entity) : context;
        return "Cannot set permissions for '" + key + "' to '" + needLevel + "' because your own permission level for '" + key + "' is '" + hasLevel + "'";
      }
    }
    
    return null;
  }
}
