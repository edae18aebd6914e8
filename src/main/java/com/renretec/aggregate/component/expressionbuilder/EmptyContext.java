/*
 * A context that holds just a name, passed to the superclass, and a description set after
 * construction.
 */
package com.renretec.aggregate.component.expressionbuilder;

import com.renretec.aggregate.common.context.AbstractContext;

public class EmptyContext extends AbstractContext
{
  public EmptyContext(String name, String description)
  {
    super(name);
    
    setDescription(description);
  }
}
