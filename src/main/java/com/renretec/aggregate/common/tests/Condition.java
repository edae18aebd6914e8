/*
 * Contract for a yes-or-no test that may throw ContextException.
 */
package com.renretec.aggregate.common.tests;

import com.renretec.aggregate.common.context.ContextException;

public interface Condition
{
  public boolean check() throws ContextException;  
}
