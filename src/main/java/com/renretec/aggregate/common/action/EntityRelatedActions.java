/*
 * Decides, for one descriptor and one entity, whether the descriptor applies and which context
 * runs its action. getTargetContext tests the mask against the context path, then the entity list
 * against the entity's name and group. Only after both pass does it resolve the target path
 * through the context manager with the caller's rights. EXECUTION_FORMAT is the one-record
 * parameter table such an action receives.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Finds where an entity-related action runs. Such an action is started with one EXECUTION_FORMAT
 * record naming the entity: its context, its name, and optionally a record and a field of it.
 */
public class EntityRelatedActions
{
  /**
   * Entity type codes compared in matchesEntity; any other code looks up no group, so only the
   * entity name can match.
   */
  public static final int ENTITY_VARIABLE = 1;
  public static final int ENTITY_EVENT = 4;
  
  public static final String FIELD_CONTEXT = "context";
  public static final String FIELD_ENTITY = "entity";
  public static final String FIELD_RECORD = "record";
  public static final String FIELD_FIELD = "field";
  
  /**
   * Allows exactly one record; the fields are added in the static block below, in the order shown.
   */
  public static final TableFormat EXECUTION_FORMAT = new TableFormat(1, 1);
  static
  {
    EXECUTION_FORMAT.addField("<" + FIELD_CONTEXT + "><S>");
    EXECUTION_FORMAT.addField("<" + FIELD_ENTITY + "><S>");
    EXECUTION_FORMAT.addField("<" + FIELD_RECORD + "><T><F=N>");
    EXECUTION_FORMAT.addField("<" + FIELD_FIELD + "><S><F=N>");
  }
  
  /**
   * The context whose action the descriptor offers for the entity (of the given type) of context;
   * null when the descriptor does not apply to that entity or its target is not available to the
   * caller.
   */
  public static Context getTargetContext(EntityRelatedActionDescriptor descriptor, Context context, String entity, int entityType, CallerController caller)
  {
    // The mask is tested first, so a failed mask test skips the entity lookup.
    if (descriptor.getMask() != null && !matchesMask(descriptor.getMask(), context.getPath()))
    {
      return null;
    }
    
    if (descriptor.getEntity() != null && !matchesEntity(descriptor.getEntity(), context, entity, entityType))
    {
      return null;
    }
    
    // With no target, the entity's own context is returned without asking the context manager, so
    // no availability check is made for it.
    if (descriptor.getTarget() == null)
    {
      return context;
    }
    
    // a target of every user's (users.%.widgets) is the caller's own
    String target = caller != null && caller.getUsername() != null ? descriptor.getTarget().replace("%", caller.getUsername()) : descriptor.getTarget();
    // For example, target "users.%.widgets" for caller "admin" becomes "users.admin.widgets";
    // whatever get returns, including null, is passed on.
    return context.getContextManager().get(target, caller);
  }
  
  /**
   * Paths and masks are dot-separated names; "*" in a mask stands for any one name.
   */
  private static boolean matchesMask(String mask, String path)
  {
    // split takes a regular expression, so the dot is escaped. For example, mask "users.*.devices"
    // matches "users.admin.devices" but not "users.admin" or "users.admin.devices.x".
    String[] maskParts = mask.split("\\.");
    String[] pathParts = path.split("\\.");
    // Lengths must be equal, so "*" stands for exactly one name and never for several.
    if (maskParts.length != pathParts.length)
    {
      return false;
    }
    for (int i = 0; i < maskParts.length; i++)
    {
      if (!maskParts[i].equals("*") && !maskParts[i].equals(pathParts[i]))
      {
        return false;
      }
    }
    return true;
  }
  
  private static boolean matchesEntity(String allowed, Context context, String entity, int entityType)
  {
    String group = null;
    // The group comes from the entity's definition; an unknown entity or another type code leaves
    // it null, so only the name can match.
    if (entityType == ENTITY_VARIABLE)
    {
      VariableDefinition vd = context.getVariableDefinition(entity);
      group = vd != null ? vd.getGroup() : null;
    }
    else if (entityType == ENTITY_EVENT)
    {
      EventDefinition ed = context.getEventDefinition(entity);
      group = ed != null ? ed.getGroup() : null;
    }
    
    // Both the group and ContextUtils.getBaseGroup of it are tried, each turned into a token by
    // EntityGroupHelper.createGroupName.
    String baseGroup = group != null ? ContextUtils.getBaseGroup(group) : null;
    
    // Tokens are split on single spaces; for example, "temp status" allows the entities named temp
    // and status.
    for (String token : allowed.split(" "))
    {
      if (token.equals(entity))
      {
        return true;
      }
      if (group != null && (token.equals(EntityGroupHelper.createGroupName(group)) || token.equals(EntityGroupHelper.createGroupName(baseGroup))))
      {
        return true;
      }
    }
    return false;
  }
}
