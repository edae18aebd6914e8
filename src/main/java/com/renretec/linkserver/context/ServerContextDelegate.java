/*
 * Tracks, for one server context, the paths of the groups it belongs to and its active alerts, and
 * turns both into data tables. Membership is stored as paths and resolved to live group contexts
 * on each read, dropping paths whose group no longer exists. Whether the context should be hidden
 * depends on its groups. Adding or removing a group compares the hidden state before and after,
 * and when it flips a BaseServerContext parent fires a visible-child removed or added event.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.user.UserContext;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ServerContextDelegate {
  private final ServerContext context;
  private final Set<String> groups = new LinkedHashSet<String>();
  /**
   * Guards the groups set; every access shown takes the write lock.
   */
  private final ReentrantReadWriteLock groupsLock = new ReentrantReadWriteLock();
  /**
   * Maps each active alert event to its type; this map is thread-safe on its own and does not use
   * groupsLock.
   */
  private final Map<Event, Integer> activeAlerts = new ConcurrentHashMap<Event, Integer>();

  public ServerContextDelegate(ServerContext context) {
    this.context = context;
  }

  public boolean shouldBeHidden(CallerController callerController) {
    // Groups are checked in insertion order. When the group and this context both have user
    // contexts, a group owned by another user than a known caller is skipped, and a group owner
    // who differs from this context's owner makes the context visible at once. Otherwise the first
    // group that hides members hides it.
    for (GroupContext gc : getGroups()) {
      if (gc instanceof EditableChildContext && context instanceof EditableChildContext) {
        final UserContext userContext = ((EditableChildContext)gc).getUserContext();
        final UserContext currentUserContext = ((EditableChildContext)context).getUserContext();
        if (userContext != null && currentUserContext != null) {
          final User groupUser = userContext.getUser();
          final User currentUser = currentUserContext.getUser();
          if (callerController != null && callerController.getUsername() != null && groupUser != null && (!groupUser.getName().equals(callerController.getUsername())))
            continue;
          // Reached only for a group owned by the caller, or when the caller or their name is
          // unknown.
          if (groupUser != null && (!groupUser.getName().equals(currentUser.getName()))) {
            return false;
          }
        }
      }
      if (gc.isHidesMembers())
        return true;
    }

    return false;
  }

  /**
   * Hidden for any caller: groups of every user count.
   */
  public boolean shouldBeHidden() {
    return shouldBeHidden(null);
  }

  public void addedToGroup(GroupContext groupContext) {
    addedToGroup(groupContext, null);
  }

  public void removedFromGroup(GroupContext groupContext) {
    removedFromGroup(groupContext, null);
  }

  public void addedToGroup(GroupContext groupContext, CallerController callerController) {
    // Sampled before the change with the same caller so that a flip in hidden state can be
    // detected.
    boolean shouldBeHidden = shouldBeHidden(callerController);
    groupsLock.writeLock().lock();

    try {
      groups.add(groupContext.getPath());
    } finally {
      groupsLock.writeLock().unlock();
    }

    // Only a visible-to-hidden flip fires; for example, joining a hiding group while already
    // hidden fires nothing.
    if (!shouldBeHidden && shouldBeHidden(callerController)) {
      Context parent = context.getParent();

      if (parent instanceof BaseServerContext){
        ((BaseServerContext) parent).fireVisibleChildRemoved(context.getPath());
      }
    }
  }

  public void removedFromGroup(GroupContext groupContext, CallerController callerController) {
    boolean shouldBeHidden = shouldBeHidden(callerController);
    groupsLock.writeLock().lock();

    try {
      groups.remove(groupContext.getPath());
    } finally {
      groupsLock.writeLock().unlock();
    }

    // Mirror of addedToGroup: only a hidden-to-visible flip fires the added event.
    if (shouldBeHidden && !shouldBeHidden(callerController)) {
      Context parent = context.getParent();

      if (parent instanceof BaseServerContext){
        ((BaseServerContext) parent).fireVisibleChildAdded(context.getPath());
      }
    }
  }

  public Set<GroupContext> getGroups() {
    Set<GroupContext> res = new LinkedHashSet<GroupContext>();
    // Entries are removed from the set, so the write lock is held.
    groupsLock.writeLock().lock();

    try {
      for (Iterator<String> iterator = groups.iterator(); iterator.hasNext();) {
        String group = iterator.next();
        GroupContext gc = (GroupContext) context.getContextManager().get(group, Server.getCallerController());

        // Paths of groups that no longer exist are dropped
        if (gc != null)
          res.add(gc);
        else
          iterator.remove();
      }
    } finally {
      groupsLock.writeLock().unlock();
    }

    return res;
  }

  public Map<Event, Integer> getActiveAlerts() {
    return activeAlerts;
  }

  public void alertActivated(Event alert, Integer type) {
    activeAlerts.put(alert, type);
  }

  public void alertDeactivated(Event alert) {
    activeAlerts.remove(alert);
  }

  public DataTable getGroupMembershipTable() {
    DataTable res = new SimpleDataTable(BaseServerContext.VFT_GROUP_MEMBERSHIP);

    for (GroupContext group : getGroups()) {
      // One record per live group, with the path in field 0; pruned paths do not appear.
      res.addRecord(0, group.getPath());
    }

    return res;
  }

  public DataTable getActiveAlertsTable() {
    DataTable res = new SimpleDataTable(BaseServerContext.VFT_ACTIVE_ALERTS);

    for (Map.Entry<Event, Integer> entry : activeAlerts.entrySet()) {
      Event alert = entry.getKey();

      DataRecord rec = res.addRecord();
      // Values are added by position, so this order must match the fields of VFT_ACTIVE_ALERTS;
      // the first value is always 0.
      rec.addInt(0);
      rec.addLong(alert.getId());
      rec.addString(alert.getContext());
      rec.addInt(entry.getValue());
      rec.addDate(alert.getCreationtime());
      rec.addInt(alert.getLevel());
      // Message, trigger, cause and nested data come from named fields of the alert's data record.
      rec.addString(alert.getData().rec().getString("message"));
      rec.addString(alert.getData().rec().getString("trigger"));
      rec.addString(alert.getData().rec().getString("cause"));
      rec.addDataTable(alert.getData().rec().getDataTable("data"));
    }

    return res;
  }
}
