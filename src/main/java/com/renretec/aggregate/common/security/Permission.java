/*
 * One permission rule that round-trips through a colon-separated text form: the decoding
 * constructor splits it, encode joins it back, and equals and hashCode compare the encoded text.
 * DefaultPermissionChecker matches the context mask itself and then asks appliesTo whether the
 * rule covers the entity. setContext and setLevel change a rule in place, and with it its equality
 * and hash.
 */
package com.renretec.aggregate.common.security;

import com.renretec.aggregate.common.Cres;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One permission rule: a context mask, optionally narrowed to one entity, and the level granted
 * there. Encoded as "level", "context:level", "context:entityType:level" or
 * "context:entityType:entity:level". Entity types are 1 (variable), 2 (function), 4 (event) and 8
 * (action); 200 plus one of them names an entity group instead of a single entity. Type 0 stands
 * for the whole context.
 */
public class Permission implements Cloneable
{
  public static final int ENTITY_CONTEXT = 0;
  public static final int ENTITY_VARIABLE = 1;
  public static final int ENTITY_FUNCTION = 2;
  public static final int ENTITY_EVENT = 4;
  public static final int ENTITY_ACTION = 8;
  public static final int ENTITY_GROUP_OFFSET = 200;
  
  public static final String SEPARATOR = ":";
  
  /**
   * Null for a rule without a context, which every context matches and which encode omits.
   */
  private String context;
  private int entityType;
  /**
   * Never null; empty when the rule names no entity.
   */
  private String entity = "";
  /**
   * Never null; the empty level grants nothing.
   */
  private String level;
  
  public Permission(String context, String level)
  {
    this.context = context;
    this.level = level != null ? level : "";
  }
  
  public Permission(String context, int entityType, String entity, String level)
  {
    this(context, level);
    this.entityType = entityType;
    this.entity = entity != null ? entity : "";
  }
  
  public Permission(String context, Integer entityType, String entity, String level)
  {
    this(context, entityType != null ? entityType : ENTITY_CONTEXT, entity, level);
  }
  
  /**
   * Decodes a rule. The checker, when given, must know the level.
   */
  public Permission(String encoded, PermissionChecker checker)
  {
    // The -1 limit keeps trailing empty parts, so "users.a:" decodes to context "users.a" with the
    // empty level rather than to a one-part rule whose level is "users.a".
    String[] parts = encoded.split(SEPARATOR, -1);
    
    switch (parts.length)
    {
      case 1:
        level = parts[0];
        break;
      case 2:
        context = parts[0];
        level = parts[1];
        break;
      case 3:
        context = parts[0];
        entityType = parseType(parts[1], encoded);
        level = parts[2];
        break;
      case 4:
        context = parts[0];
        // E.g. "users.a:1:status:operator" gives a rule for the variable status in users.a at
        // level operator.
        entityType = parseType(parts[1], encoded);
        entity = parts[2];
        level = parts[3];
        break;
      default:
        throw new IllegalArgumentException("Invalid permission: " + encoded);
    }
    
    // Without a checker, any level text is accepted.
    if (checker != null && !checker.isValid(level))
    {
      throw new IllegalArgumentException("Invalid permission level '" + level + "' in: " + encoded);
    }
  }
  
  private static int parseType(String type, String encoded)
  {
    try
    {
      // An empty type part means the whole context, as in "users.a::operator".
      return type.length() > 0 ? Integer.parseInt(type) : ENTITY_CONTEXT;
    }
    catch (NumberFormatException ex)
    {
      throw new IllegalArgumentException("Invalid entity type in permission: " + encoded, ex);
    }
  }
  
  public static Map<Object, String> getUserEntitiesSelectionValues()
  {
    Map<Object, String> res = new LinkedHashMap<Object, String>();
    // Keys are the entity type codes, including the group codes 201, 202, 204 and 208, each mapped
    // to its display text in that order.
    res.put(ENTITY_CONTEXT, Cres.get().getString("context"));
    res.put(ENTITY_VARIABLE, Cres.get().getString("variable"));
    res.put(ENTITY_FUNCTION, Cres.get().getString("function"));
    res.put(ENTITY_EVENT, Cres.get().getString("event"));
    res.put(ENTITY_ACTION, Cres.get().getString("action"));
    res.put(ENTITY_GROUP_OFFSET + ENTITY_VARIABLE, Cres.get().getString("variableGroup"));
    res.put(ENTITY_GROUP_OFFSET + ENTITY_FUNCTION, Cres.get().getString("functionGroup"));
    res.put(ENTITY_GROUP_OFFSET + ENTITY_EVENT, Cres.get().getString("eventGroup"));
    res.put(ENTITY_GROUP_OFFSET + ENTITY_ACTION, Cres.get().getString("actionGroup"));
    return res;
  }
  
  public String encode()
  {
    StringBuilder sb = new StringBuilder();
    // Without a context only the level is written, so type and entity are dropped. With a context,
    // the type is written whenever a type or an entity is set, and the entity only when it is
    // non-empty, e.g. "users.a:operator" or "users.a:2:reset:operator".
    if (context != null)
    {
      sb.append(context).append(SEPARATOR);
      if (entityType != ENTITY_CONTEXT || entity.length() > 0)
      {
        sb.append(entityType).append(SEPARATOR);
        if (entity.length() > 0)
        {
          sb.append(entity).append(SEPARATOR);
        }
      }
    }
    sb.append(level);
    return sb.toString();
  }
  
  /**
   * True when this rule applies to the given entity: a context-wide rule applies to all of them,
   * an entity rule to the named one, a group rule to every entity of the named base group.
   */
  public boolean appliesTo(Integer type, String entityName, String entityGroup)
  {
    // The checks are ordered: a context-wide rule applies first, and a null or type-0 query then
    // rejects every entity rule.
    if (entityType == ENTITY_CONTEXT)
    {
      return true;
    }
    
    if (type == null || type == ENTITY_CONTEXT)
    {
      return false;
    }
    
    if (entityType == type)
    {
      return entity.equals(entityName);
    }
    
    // A group rule is stored with 200 plus the entity's type, so a variable (type 1) is covered by
    // a 201 rule whose entity equals the variable's base group; a null group compares as empty.
    if (entityType == ENTITY_GROUP_OFFSET + type)
    {
      return entity.equals(entityGroup != null ? entityGroup : "");
    }
    
    return false;
  }
  
  public String getContext()
  {
    return context;
  }
  
  public void setContext(String context)
  {
    this.context = context;
  }
  
  public int getEntityType()
  {
    return entityType;
  }
  
  public String getEntity()
  {
    return entity;
  }
  
  public String getLevel()
  {
    return level;
  }
  
  public void setLevel(String level)
  {
    this.level = level != null ? level : "";
  }
  
  @Override
  public Permission clone()
  {
    try
    {
      return (Permission) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof Permission))
    {
      return false;
    }
    Permission other = (Permission) obj;
    // Equality follows the encoded form, so a rule without a context equals any other context-less
    // rule with the same level, whatever their types and entities.
    return encode().equals(other.encode());
  }
  
  @Override
  public int hashCode()
  {
    return encode().hashCode();
  }
  
  @Override
  public String toString()
  {
    return encode();
  }
}
