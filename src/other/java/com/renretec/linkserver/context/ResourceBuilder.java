/*
 * Contract for a resource built per user, whose own path and container path are both derived from
 * the username and used by RepositoryManager for its checks.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;

public interface ResourceBuilder
{
  String getContainerPattern();

  String getName();

  String getTypeDescription();

  String getDescription();

  String getContainerPath(String username);

  String getPath(String username);

  void build(String username) throws ContextException;
}
