/*
 * Contract for creating and removing one kind of resource context for a user, identified by a path
 * pattern, with checks for whether it is available and whether it already exists.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.ContextException;

public interface ResourceContainerBuilder
{
  public String getPattern();

  public boolean available(UserContext uc);

  public boolean exists(UserContext uc);

  public void build(UserContext uc) throws ContextException;

  public void dismantle(UserContext uc) throws ContextException;

}
