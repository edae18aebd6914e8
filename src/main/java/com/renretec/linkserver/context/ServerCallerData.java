/*
 * Holds per-caller session state: event filters, event history and sort directives keyed by
 * listener hash code, data IDs marked available, context passwords, a bounded action history, open
 * view storage sessions, session variables and a local data-table registry. cleanup closes every
 * registered view session and clears view sessions and session variables, leaving the other
 * collections as they are.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionHistoryItem;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.KnownFormatCollector;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.event.EventSortDirective;
import com.renretec.aggregate.common.view.StorageSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerCallerData implements CallerData {
  private final Set<Long> availableDataIds = new LinkedHashSet<Long>();
  private final Map<Integer, EventsFilter> realtimeEventFilters = new Hashtable<Integer, EventsFilter>();
  private final Map<Integer, EventsFilter> historyEventFilters = new Hashtable<Integer, EventsFilter>();
  private final Map<Integer, List<Event>> eventHistory = new Hashtable<Integer, List<Event>>();
  private final Map<Integer, List<EventSortDirective>> eventSortDirectives = new Hashtable<Integer, List<EventSortDirective>>();
  private ActionManager actionManager;
  private final Map<String, String> contextPasswords = new HashMap<String, String>();
  private final KnownFormatCollector knownFormatCollector = new KnownFormatCollector();
  private final List<ActionHistoryItem> actionHistory = Collections.synchronizedList(new LinkedList<ActionHistoryItem>());
  /**
   * Upper bound on the entries kept by addToActionHistory.
   */
  public static final int ACTION_HISTORY_SIZE = 20;
  private final Map<Long, StorageSession> viewSessions = Collections.synchronizedMap(new HashMap<Long, StorageSession>());
  private final Map<String, DataTable> sessionVariables = Collections.synchronizedMap(new HashMap<String, DataTable>());
  private final Map<Long, DataTable> localDataTableRegistry = Collections.synchronizedMap(new HashMap<Long, DataTable>());

  /**
   * Keyed by the listener's hash code, so listeners with equal hash codes share one entry and a
   * later store replaces the earlier history.
   */
  public void storeEventHistory(int listenerHashCode, List<Event> history) {
    eventHistory.put(listenerHashCode, history);
  }

  public List<Event> getEventHistory(int listenerHashCode) {
    return eventHistory.get(listenerHashCode);
  }

  /**
   * Returns the field itself, so changes callers make affect this object.
   */
  public Map<Integer, List<Event>> getEventHistory() {
    return eventHistory;
  }

  public List<EventSortDirective> getEventSortDirectives(int listenerHashCode) {
    return eventSortDirectives.get(listenerHashCode);
  }

  public void storeEventSortDirectives(int listenerHashCode, List<EventSortDirective> sortDirectives) {
    eventSortDirectives.put(listenerHashCode, sortDirectives);
  }

  public Map<Integer, EventsFilter> getHistoryEventFilters() {
    return historyEventFilters;
  }

  public Map<Integer, EventsFilter> getRealtimeEventFilters() {
    return realtimeEventFilters;
  }

  public boolean isDataIdAvailable(Long id) {
    return availableDataIds.contains(id);
  }

  /**
   * The set ignores duplicates, and an id stays available once added because nothing here removes
   * it.
   */
  public void makeDataIdAvailable(Long id) {
    availableDataIds.add(id);
  }

  public Map<String, String> getContextPasswords() {
    return contextPasswords;
  }

  @Override
  public ActionManager getActionManager() {
    return actionManager;
  }

  public KnownFormatCollector getKnownFormatCollector() {
    return knownFormatCollector;
  }

  /**
   * The method lock keeps add-then-trim together across calls of this method; adding the 21st item
   * pushes the size to 21, so index 0, the oldest, is removed.
   */
  public synchronized void addToActionHistory(ActionHistoryItem item) {
    actionHistory.add(item);

    if (actionHistory.size() > ACTION_HISTORY_SIZE)
      actionHistory.remove(0);
  }

  public List<ActionHistoryItem> getActionHistory() {
    // Read-only view over the live list, so it shows later additions rather than a snapshot.
    return Collections.unmodifiableList(actionHistory);
  }

  public void setActionManager(ActionManager actionManager) {
    this.actionManager = actionManager;
  }

  public void registerViewSession(long id, StorageSession session) {
    viewSessions.put(id, session);
  }

  public StorageSession getViewSession(long id) {
    return viewSessions.get(id);
  }

  public void removeViewSession(long id) {
    viewSessions.remove(id);
  }

  public void cleanup() {
    // Each session is closed before the map is cleared, so none is left open after its entry goes
    // away.
    for (StorageSession vs : viewSessions.values()) {
      vs.close();
    }

    viewSessions.clear();
    sessionVariables.clear();
  }

  public void setSessionValue(String variable, DataTable value) {
    sessionVariables.put(variable, value);
  }

  public DataTable getSessionValue(String variable) {
    // Yields null both for an unknown variable and for one stored with a null value.
    if (sessionVariables.containsKey(variable))
      return sessionVariables.get(variable);
    else
      return null;
  }

  public Map<String, DataTable> getSessionVariables() {
    return sessionVariables;
  }

  public DataTable addToLocalRegistry(Long id, DataTable table) {
    // Returns the table previously registered under the id, or null if there was none, as Map.put
    // does.
    return localDataTableRegistry.put(id, table);
  }
}
