/*
 * Declares what every context of the server tree adds to the base Context. It keeps visible
 * children by path and group membership alongside GroupContext, whose members are named by path.
 * It also receives alert and acknowledgement callbacks and sets up default statistics channels for
 * variables.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * A context of the server's context tree. Besides the context operations it keeps the children
 * shown to users (visible children), its memberships in groups and the alerts raised on it.
 */
public interface ServerContext<C extends ServerContext, M extends ServerContextManager> extends Context<C, M>
{
  /**
   * Shows the context of this path among the children of this one.
   */
  public void addVisibleChild(String path);
  
  /**
   * Visible children are kept as paths, so removal and lookup take the same path string that was
   * given to addVisibleChild.
   */
  public void removeVisibleChild(String path);
  
  public boolean hasVisibleChild(String path);
  
  public String getShortDescription();
  
  public void removeVariableValue(String name);
  
  /**
   * @return true if the context is not to be shown to this caller (e.g. hidden by a group it is a
   *         member of)
   */
  public boolean shouldBeHidden(CallerController caller);
  
  /**
   * @return true for a context whose children are mapped from other parts of the tree
   */
  public boolean isMapped();
  
  /**
   * Receives the group and the caller; the group-side call is GroupContext.memberAdded, which gets
   * the member instead.
   */
  public void addedToGroup(GroupContext groupContext, CallerController caller);
  
  public void removedFromGroup(GroupContext groupContext, CallerController caller);
  
  public Set<GroupContext> getGroups();
  
  /**
   * Paths of the members of this context when it is a group, else an empty collection.
   */
  public Collection<String> getMembers(boolean includeSubgroups, CallerController caller);
  
  /**
   * Same as the two-argument form, with an added detectNestedLoop flag.
   */
  public Collection<String> getMembers(boolean includeSubgroups, boolean detectNestedLoop, CallerController caller);
  
  /**
   * Activation gets the alert event and a boxed Integer type, so the type may be null.
   * Deactivation gets the event alone.
   */
  public void alertActivated(Event alert, Integer type);
  
  public void alertDeactivated(Event alert);
  
  /**
   * Called when a user acknowledges an event that this context fired.
   */
  public void eventAcknowledged(Event ev, Date date, String author, String comment) throws ContextException;
  
  /**
   * Sets up the statistics channels that the variable gets by default.
   */
  public void createDefaultStatisticsChannels(VariableDefinition vd);
}
