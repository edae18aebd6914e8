/*
 * Identifies an entity by context path and entity name. Both fields are mutable and may be null.
 * Equality and hash use both fields, and ordering compares the toString text joined by the
 * separator.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.util.Util;

import java.io.Serializable;

/**
 * Names one entity (variable, function, event or action) of one context by path.
 */
public class EntityReference implements Comparable<EntityReference>, Cloneable, Serializable
{
  public static final String SEPARATOR = ":";
  
  private String context;
  private String entity;
  
  public EntityReference()
  {
  }
  
  public EntityReference(String context, String entity)
  {
    this.context = context;
    this.entity = entity;
  }
  
  public String getContext()
  {
    return context;
  }
  
  public void setContext(String context)
  {
    this.context = context;
  }
  
  public String getEntity()
  {
    return entity;
  }
  
  public void setEntity(String entity)
  {
    this.entity = entity;
  }
  
  /**
   * The entity name, under its name for stored properties.
   */
  public String getProperty()
  {
    return entity;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof EntityReference))
    {
      return false;
    }
    EntityReference other = (EntityReference) obj;
    return Util.equals(context, other.context) && Util.equals(entity, other.entity);
  }
  
  @Override
  public int hashCode()
  {
    // The context hash is scaled by 31 and added to the entity hash, and a null field adds 0, so a
    // reference with both fields null hashes to 0.
    return (context != null ? context.hashCode() * 31 : 0) + (entity != null ? entity.hashCode() : 0);
  }
  
  public int compareTo(EntityReference other)
  {
    // Compares the joined strings, so a null field sorts as the text "null".
    return toString().compareTo(other.toString());
  }
  
  @Override
  public EntityReference clone()
  {
    // Copies the two strings into a new reference, so changing the copy's fields leaves this one
    // unchanged.
    return new EntityReference(context, entity);
  }
  
  @Override
  public String toString()
  {
    return context + SEPARATOR + entity;
  }
}
