/*
 * Serves as the composite identifier of ag_properties rows, holding the context and property name
 * inherited from EntityReference.
 */
package com.renretec.linkserver.plugin.persistence.sql.dao;

import com.renretec.aggregate.common.context.EntityReference;

import java.io.Serializable;

/**
 * The key of a stored property (context and property name), serializable as Hibernate needs an identifier to be.
 */
public class PropertyKey extends EntityReference implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Hibernate needs a no-argument constructor to create identifiers when it reads rows.
   */
  public PropertyKey()
  {
  }
  
  public PropertyKey(EntityReference key)
  {
    // Copies only the context and entity of the given reference.
    super(key.getContext(), key.getEntity());
  }
  
  public PropertyKey(String context, String property)
  {
    super(context, property);
  }
}
