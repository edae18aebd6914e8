/*
 * Extends ServerContext with the calls a group receives when its members change, plus path-based
 * removal and renaming of members.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.context.ContextException;

/**
 * A context whose members are other contexts, named by path.
 */
public interface GroupContext<C extends ServerContext, M extends ServerContextManager> extends ServerContext<C, M>
{
  /**
   * Called when a context became a member of this group, directly or through a nested group.
   */
  public void memberAdded(ServerContext member) throws ContextException;
  
  /**
   * Group-side counterpart of memberAdded; on the member side, ServerContext has removedFromGroup.
   */
  public void memberRemoved(ServerContext member) throws ContextException;
  
  /**
   * @param failIfDynamic true to refuse removing a member that the group adds by its own rules
   */
  public void removeMember(String path, boolean failIfDynamic) throws ContextException;
  
  /**
   * Members are named by path, so a renamed member needs both its old and its new path here.
   */
  public void renameMember(String oldPath, String newPath) throws ContextException;
  
  /**
   * @return true if members of this group are hidden from the tree
   */
  public boolean isHidesMembers();
}
