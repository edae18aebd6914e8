/*
 * Per-caller state store. It holds maps keyed by listener hash code for realtime and history event
 * filters, event history and sort directives, plus context passwords, known table format ids,
 * available data ids and a capped action history. Most getters return the live collections so
 * callers change them in place; only the action history is exposed read-only. The action manager
 * stays null until setActionManager is called.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.data.ActionHistoryItem;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventSortDirective;
import com.renretec.aggregate.common.event.EventsFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server-side data kept for a caller: event filters and history, context passwords, action history and so on.
 */
public class ServerCallerData implements CallerData {

  /**
   * Upper bound on kept action history items; the oldest are dropped beyond it.
   */
  public static final int ACTION_HISTORY_SIZE = 20;

  /**
   * Plain LinkedHashSet, not synchronized, returned directly by getAvailableDataIds.
   */
  private Set<Long> availableDataIds = new LinkedHashSet();
  /**
   * Hashtable makes each single call synchronized but not compound sequences; Hashtable also
   * rejects null keys and values.
   */
  private Map<Integer, EventsFilter> realtimeEventFilters = new Hashtable();
  private Map<Integer, EventsFilter> historyEventFilters = new Hashtable();
  private Map<Integer, List<Event>> eventHistory = new Hashtable();
  private Map<Integer, List<EventSortDirective>> eventSortDirectives = new Hashtable();
  private ActionManager actionManager;
  /**
   * Unsynchronized HashMap returned directly to callers.
   */
  private Map<String, String> contextPasswords = new HashMap();
  private Map<Integer, Boolean> knownTableFormatIds = Collections.synchronizedMap(new LinkedHashMap<Integer, Boolean>());
  private List<ActionHistoryItem> actionHistory = Collections.synchronizedList(new LinkedList<ActionHistoryItem>());

  public void storeEventHistory(int listenerHashCode, List<Event> history) {
    eventHistory.put(listenerHashCode, history);
  }

  public List<Event> getEventHistory(int listenerHashCode) {
    return eventHistory.get(listenerHashCode);
  }

  @Override
  public Map<Integer, List<Event>> getEventHistory() {
    return eventHistory;
  }

  @Override
  public List<EventSortDirective> getEventSortDirectives(int listenerHashCode) {
    return eventSortDirectives.get(listenerHashCode);
  }

  @Override
  public void storeEventSortDirectives(int listenerHashCode, List<EventSortDirective> sortDirectives) {
    eventSortDirectives.put(listenerHashCode, sortDirectives);
  }

  @Override
  public Map<Integer, EventsFilter> getHistoryEventFilters() {
    return historyEventFilters;
  }

  @Override
  public Map<Integer, EventsFilter> getRealtimeEventFilters() {
    return realtimeEventFilters;
  }

  @Override
  public Set<Long> getAvailableDataIds() {
    return availableDataIds;
  }

  @Override
  public Map<String, String> getContextPasswords() {
    return contextPasswords;
  }

  @Override
  public ActionManager getActionManager() {
    return actionManager;
  }

  @Override
  public Map<Integer, Boolean> getKnownTableFormatIds() {
    return knownTableFormatIds;
  }

  @Override
  public synchronized void addToActionHistory(ActionHistoryItem item) {
    actionHistory.add(item);
    if (actionHistory.size() > ACTION_HISTORY_SIZE) {
      actionHistory.remove(0);
    }
  }

  @Override
  public List<ActionHistoryItem> getActionHistory() {
    // Read-only view, not a copy, so it shows later additions and removals.
    return Collections.unmodifiableList(actionHistory);
  }

  public void setActionManager(ActionManager actionManager) {
    this.actionManager = actionManager;
  }

}
