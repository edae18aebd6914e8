/*
 * Callbacks for errors raised while loading components and their properties, plus access to the
 * collected errors keyed by entity reference.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.context.EntityReference;

import java.util.Map;

public interface LoadErrorProcessor
{
  public boolean processComponentLoadError(Exception ex, String auxText);
  
  public boolean processPropertyLoadError(Exception ex, String auxText1, String auxText2);

  public Map<EntityReference, Exception> getErrors();
}
