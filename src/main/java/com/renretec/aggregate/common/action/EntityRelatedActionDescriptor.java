/*
 * Holds the six string fields of an entity-related action immutably, built directly or from a
 * table record whose field names are the FIELD_ constants. EntityRelatedActions.getTargetContext
 * reads the mask, entity and target to decide where the action runs, while the action, description
 * and icon are carried along.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataRecord;

/**
 * An action offered for entities (variables or events): for those of the contexts matching the
 * mask (any when null) and named in entity (names or entity groups separated by spaces, any when
 * null), the action of the target context (the entity's own context when null) is offered.
 */
public class EntityRelatedActionDescriptor
{
  /**
   * These field names are looked up in records; a record using other names gives nulls.
   */
  public static final String FIELD_MASK = "mask";
  public static final String FIELD_ENTITY = "entity";
  public static final String FIELD_TARGET = "target";
  public static final String FIELD_ACTION = "action";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_ICON = "icon";
  
  private final String mask;
  private final String entity;
  private final String target;
  private final String action;
  private final String description;
  private final String icon;
  
  public EntityRelatedActionDescriptor(String mask, String entity, String target, String action, String description, String icon)
  {
    this.mask = mask;
    this.entity = entity;
    this.target = target;
    this.action = action;
    this.description = description;
    this.icon = icon;
  }
  
  /**
   * Reads a descriptor listed in a table (e.g. by the variableActions function); absent fields are
   * null.
   */
  public EntityRelatedActionDescriptor(DataRecord rec)
  {
    this(read(rec, FIELD_MASK), read(rec, FIELD_ENTITY), read(rec, FIELD_TARGET), read(rec, FIELD_ACTION), read(rec, FIELD_DESCRIPTION), read(rec, FIELD_ICON));
  }
  
  private static String read(DataRecord rec, String field)
  {
    // hasField is checked first, so a record of a narrower format still reads and missing fields
    // come out as null rather than failing.
    return rec.hasField(field) ? rec.getString(field) : null;
  }
  
  public String getMask()
  {
    return mask;
  }
  
  public String getEntity()
  {
    return entity;
  }
  
  public String getTarget()
  {
    return target;
  }
  
  public String getAction()
  {
    return action;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public String getIcon()
  {
    return icon;
  }
  
  @Override
  public String toString()
  {
    // A null action or description prints as "null".
    return action + " (" + description + ")";
  }
}
