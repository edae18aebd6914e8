/*
 * Callback receiving an entity's reference when it is double-clicked.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.expression.Reference;

public interface EntitySelectorListener
{
  public void entitySelected(Reference ref);
}
