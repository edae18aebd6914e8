/*
 * Backs one web session's event-log view. It keeps the user's event filter contexts, the filter
 * chosen in a single-cell combo editor, and one page of events loaded from the server's "events"
 * context. Activating a filter hands it to EventLogHelper and builds the monitored event list from
 * the enabled rules. In realtime mode that list becomes a live subscription whose listener
 * prepends incoming events; otherwise the list is only recorded. History is then reloaded into
 * eventList and the table is rebuilt, which must happen while the session view lock is held.
 * Changes to eventList are announced to PropertyChangeListeners under the "eventList" property.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.event.AbstractEventLogModel;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.event.EventLogHelper;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.FilteringContextEventListener;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.ViewLockedRunnable;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.Utilities;
import com.renretec.web.lang.Res;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.Editor;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.WebDataTableEditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class EventLogModel extends AbstractEventLogModel
{
  private static final String EVENT_LIST_PROPERTY = "eventList";
  public static final String DEFAULT_FILTER_CONTEXT = "allevents";
  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  
  private final ContextManager contextManager;
  private final SessionContext sessionContext;
  private final List<FilterListElement> filters = new LinkedList<FilterListElement>();
  /**
   * Defaults to this model's identity hash. It is the first argument of getHistory and is also
   * passed to the helper's reinitialize and sort calls, which ties the server-side history to this
   * model.
   */
  private int listenerCode = System.identityHashCode(this);
  /**
   * Built after listenerCode is initialised, so its superclass receives that initial code.
   */
  private final LogModelEventListener currentEventListener = new LogModelEventListener();
  private FilterListElement currentFilter;
  /**
   * Synchronized because the realtime handler inserts events while history reloads clear and
   * refill the same list.
   */
  private final List<EventInfo> eventList = Collections.synchronizedList(new LinkedList<EventInfo>());
  private boolean realtime;

  private final Editor eventFilterSelectionCombo;
  /**
   * Handed to EventLogHelper.callSort only when history is reinitialised or sortOrderChanged is
   * set.
   */
  private Map<Integer, Boolean> sortKeys = new HashMap<Integer, Boolean>();
  private final ContextEventListener filtersChangeListener;
  /**
   * Set from outside when sorting changes; loadHistory clears it after re-sorting.
   */
  private boolean sortOrderChanged;
  private final WebDataTableEditor editor;
  private final LoadEventsAndRebuildTableTask loadEventsTask;

  
  /**
   * Has a null context, which activateFilter treats as "monitor nothing". Its localized label is
   * also the first entry of the combo, and getFilterByStringDescription matches it before any real
   * filter.
   */
  private static FilterListElement EMPTY_FILTER = new FilterListElement(null, Res.get().getString("wdEventLogEmptyFilter"));
  
  public EventLogModel(SessionContext sessionContext, WebDataTableEditor editor, boolean realtime)
  {
    // The session is required, because every listener, lock and render call below goes through it.
    if (sessionContext == null) {
      throw new NullPointerException();
    }

    this.editor = editor;
    
    contextManager = (ContextManager) Server.getContextManager();
    this.sessionContext = sessionContext;
    filtersChangeListener = new FiltersChangeListener(sessionContext);
    
    this.realtime = realtime;
    // The combo starts with this one-field format; reloadFilterList later swaps in a clone that
    // carries the real selection values.
    FieldFormat<Object> ff = FieldFormat.create("<s><S><F=N>");
    eventFilterSelectionCombo = new Editor(sessionContext, ff, null);

    eventFilterSelectionCombo.setTitle(Lsres.get().getString("efFilter"));

    loadEventsTask = new LoadEventsAndRebuildTableTask(sessionContext);
  }
  
  /**
   * Keys and labels are both the display strings, so the combo's value is a string that
   * getFilterByStringDescription maps back to an element. The empty filter comes first, and
   * LinkedHashMap keeps the filter order. Filters with equal labels collapse into one entry: two
   * filters labelled "Alarms" give a single "Alarms" choice.
   */
  private Map<Object, String> createComboSelectionValues() {
    Map<Object, String> selVal = new LinkedHashMap<Object, String>();
    selVal.put(EMPTY_FILTER.toString(), EMPTY_FILTER.toString());
    
    LinkedList<FilterListElement> filters = new LinkedList<FilterListElement>(getFilters());
    
    synchronized (filters)
    {
      for (FilterListElement fle : filters)
      {
        selVal.put(fle.toString(), fle.toString());
      }

      return selVal;
    }

  }

  /**
   * Runs as a view-locked operation, because loadHistory and activateFilter end in
   * loadEventsAndRebuildTable, which requires that lock. Filters are reloaded first so the
   * default-filter search below sees the current list. A history error is shown but does not stop
   * the realtime activation.
   */
  public void initHistory()
  {
    ViewLockedRunnable operation = new ViewLockedRunnable(sessionContext)
    {

      @Override
      public void execute()
      {
        reloadFilterList();
        try
        {
          loadHistory(true);
        } catch (ContextException e)
        {
          Utilities.showError(sessionContext, e, Cres.get().getString("elErrLoadingHistory"), false);
        }
        
        if (realtime)
        {
          // In realtime mode, the filter whose context path equals the user's "allevents" filter
          // context is activated. Parameters are requested, and displayability is not checked.
          String def = ContextUtils.eventFilterContextName(sessionContext.getUsername(), DEFAULT_FILTER_CONTEXT);
          LinkedList<FilterListElement> filters = new LinkedList<FilterListElement>(getFilters());

          synchronized (filters)
          {
            for (FilterListElement item : filters)
            {
              if (item.getContext().equals(def))
              {
                activateRealtimeFilter(item, true, false);
                break;
              }
            }
          }
        }
      }
    };
    
    Utilities.executeOperation(sessionContext, operation);
  }
  
  /**
   * Refreshes the filter list and re-subscribes to the current monitored events without loading
   * any history.
   */
  public void initSubscription() 
  {
    reloadFilterList();
    updateEventSubscription(getMonitoredEventList(), contextManager, currentEventListener, Logger.getLogger("ag.web"));
  }
  
  /**
   * Returns without touching eventList until a monitored list has been set. Reinitialising resets
   * and re-sorts the server-side history; otherwise a re-sort happens only when sortOrderChanged
   * is set. One page is then fetched, starting at the base class's first row index and limited to
   * its rows per page. For example, 40 and 20 request twenty rows starting at row 40.
   */
  private void loadHistory(boolean reinitialize) throws ContextException
  {
    if (getMonitoredEventList() == null)
    {
      return;
    }
    
    CallerController callerController = sessionContext.getCallerController();
    Context con = contextManager.get("events", callerController);
    
    if (reinitialize)
    {
      EventLogHelper.reinitializeHistory(this, con, callerController, listenerCode);
    }
    if (reinitialize || sortOrderChanged)
    {
      EventLogHelper.callSort(getListenerCode(), this, con, callerController, getSortKeys());
      sortOrderChanged = false;
    }
    
    DataTable history = con.callFunction("getHistory", callerController, new Object[]{getListenerCode(), getHistoryFirstRowIndex(), getHistoryRowsPerPage()});
    
    // Cleared only after getHistory has returned, so a failing call leaves the previous page in
    // place.
    eventList.clear();
    
    for (DataRecord rec : history)
    {
      // Each record becomes an EventInfo with highlighting and resolved descriptions before it is
      // added, so the list only ever holds fully prepared entries.
      EventInfo ei = EventLogHelper.createEventInfo(rec);
      EventLogHelper.setHighlightingInfo(ei, this, contextManager);
      EventLogHelper.updateEventDescriptions(ei, contextManager, Logger.getLogger("ag.web"), callerController);
      eventList.add(ei);
    }
    
    Logger.getLogger("ag.web").debug("--- events loaded to model: " + eventList.size());
  }
  
  public boolean isRealtime()
  {
    return realtime;
  }
  
  public void setRealtime(boolean realtime)
  {
    this.realtime = realtime;
  }
  
  public boolean isSortOrderChanged()
  {
    return sortOrderChanged;
  }
  
  public void setSortOrderChanged(boolean sortOrderChanged)
  {
    this.sortOrderChanged = sortOrderChanged;
  }
  
  /**
   * Expands the user's filters-context mask into paths. Every child of each existing filters
   * context becomes a FilterListElement, and the combo's choices and selection are rebuilt. The
   * rebuild runs once for each filters context found, so the last one leaves the final combo
   * state.
   */
  public void reloadFilterList()
  {
    CallerController caller = sessionContext.getCallerController();
    
    List<String> filterContexts = ContextUtils.expandMaskToPaths(ContextUtils.eventFiltersContextName(caller.getUsername()), contextManager, caller);
    
    synchronized (filters)
    {
      filters.clear();
      
      for (String filtersContextName : filterContexts)
      {
        Context<?, ?> filtersContext = contextManager.get(filtersContextName, caller);
        
        if (filtersContext != null)
        {
          for (Context filterContext : filtersContext.getChildren(caller))
          {
            String descr = filterContext.toString();
            // A filter whose toString is null or empty is labelled with its context name instead.
            if (descr == null || descr.equals(""))
            {
              descr = filterContext.getName();
            }
            
            final FilterListElement fle = new FilterListElement(filterContext.getPath(), descr);
            filters.add(fle);
            
            // Re-activate the current filter when its definition changes
            sessionContext.addMaskListener(filterContext.getPath(), "updated", new WebContextEventListener(sessionContext)
            {
              public void handle(Event ev)
              {
                // Only the filter currently in use is re-activated. Its parameters are requested
                // again, listeners are notified, and the page is re-rendered, all under the
                // session lock.
                if (fle.equals(currentFilter))
                {
                  sessionContext.lockAndExecute(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      activateFilter(fle, true, true);
                      
                      firePropertyChange(EVENT_LIST_PROPERTY, null, null);
                      sessionContext.render();
                    }
                    
                  });
                }
              }
              });
            
            // Adding or removing a filter under this context triggers a full reloadFilterList
            // through filtersChangeListener.
            sessionContext.addMaskListener(filtersContextName, "childAdded", filtersChangeListener);
            sessionContext.addMaskListener(filtersContextName, "childRemoved", filtersChangeListener);
          }
          
          Map<Object, String> selVals = createComboSelectionValues();
          
          DataRecord record = eventFilterSelectionCombo.getCellEditor().getRecord();
          
          // The existing field format is cloned, its selection values are replaced, and it is
          // wrapped into a new record so the cell editor shows the new choices.
          FieldFormat newFF = record.getFormat().getField(0).clone();
          newFF.setSelectionValues(newFF.getSelectionValues());
          newFF.setSelectionValues(selVals);

          DataRecord newRecord = new DataRecord(newFF.wrap());
          
          eventFilterSelectionCombo.getCellEditor().setRecord(newRecord);
          eventFilterSelectionCombo.getCellEditor().cellUpdated();
          
          Object selection;
          if (currentFilter == null)
          {
            // Without a current filter the first key is selected, which is the empty filter's
            // label.
            selection = selVals.keySet().toArray()[0];
          }
          else {
            selection = currentFilter;
          }
          CellEditor cellEditor = eventFilterSelectionCombo.getCellEditor();
          DataRecord rec = cellEditor.getRecord();
          int i = cellEditor.getEditor().getRecordIndex(rec);
          cellEditor.getEditor().setValueAt(selection, i, rec, cellEditor.getFieldFormat(), false);
        }
      }
    }
  }
  
  /**
   * 
   * @return Editor with a single filter selection cell
   */
  public Editor getEventFilterSelectionCombo()
  {
    return eventFilterSelectionCombo;
  }
  
  /**
   * Re-subscribes with whatever monitored list activateFilter left behind, including an empty one
   * for the empty filter.
   */
  public void activateRealtimeFilter(FilterListElement filter, boolean askForParams, boolean checkDisplayable)
  {
    activateFilter(filter, askForParams, checkDisplayable);
    updateEventSubscription(getMonitoredEventList(), contextManager, currentEventListener, Logger.getLogger("ag.web"));
  }
  
  /**
   * Updates the combo, currentFilter and the cleared event list before the filter's context is
   * looked up. A missing context is therefore only logged, and the new filter stays selected. A
   * rejected activation restores the previous filter. This method ends in
   * loadEventsAndRebuildTable, which throws IllegalStateException unless the view lock is held, so
   * callers must hold it.
   */
  public void activateFilter(FilterListElement filter, boolean askForParams, boolean checkDisplayable)
  {
    try
    {
      CallerController caller = sessionContext.getCallerController();
      
      if (filter == null)
      {
        throw new IllegalArgumentException("Unexpected null value of 'filter' parameter");
      }
      
      Logger.getLogger("ag.web").debug("Activating filter: " + filter.getContext());
      
      FilterListElement previousFilter = currentFilter;
      
      CellEditor cellEditor = getEventFilterSelectionCombo().getCellEditor();
      DataRecord record = cellEditor.getRecord();
      cellEditor.getEditor().setValueAt(filter.toString(), cellEditor.getEditor().getRecordIndex(record), record, cellEditor.getFieldFormat(), false);
      
      currentFilter = filter;
      
      clearEventList();
      
      if (filter.getContext() == null)
      {
        // The empty filter monitors nothing. In realtime mode the subscription is replaced with an
        // empty list; otherwise only the recorded list is.
        if (realtime)
        {
          updateEventSubscription(new EntityList(), contextManager, currentEventListener, Logger.getLogger("ag.web"));
        }
        else
        {
          setMonitoredEventList(new EntityList());
        }
        return;
      }
     
      Context con = contextManager.get(filter.getContext(), caller);
      if (con == null)
      {
        Logger.getLogger("ag.web").warn("Error activating filter: context '" + filter.getContext() + "' not available");
        return;
      }
      
      DataTable parameters;
      if (askForParams)
      {
        // A fresh parameter table is fetched from the filter. If it has fields and earlier
        // parameters exist, the earlier values are copied into it so the user's last entries carry
        // over.
        parameters = con.callFunction("getParameters", caller, new Object[]{false});
        
        if (parameters.getFieldCount() > 0 && getParameters() != null)
        {
          DataTableReplication.copy(getParameters(), parameters);
        }
        
        setParameters(parameters);
      }
      else
      {
        parameters = getParameters();
      }
      
      boolean displayable;
      if (checkDisplayable)
      {
        // Counts as displayable only when the session frame currently has an event log renderable.
        Renderable elr = sessionContext.getFrameModel().getEventLog();
        displayable = (elr != null);
      }
      else
      {
        displayable = true;
      }
      
      boolean res =  EventLogHelper.activateFilter(this, con, realtime, listenerCode, askForParams, displayable, null, null, caller);
      
      if (!res)
      {
        restoreFilter(previousFilter);
        return;
      }
      
      // Only enabled rules contribute, each adding its mask and event name to the monitored list.
      EntityList events = new EntityList();
          
      for (EventFilterRule rule : getRules())
      {
        if (rule.isEnabled())
        {
          DataTableReplication.copy(getParameters(), parameters);
          events.add(rule.getMask(), rule.getEvent());
        }
      }
      
      if (realtime)
      {
        updateEventSubscription(events, contextManager, currentEventListener, Logger.getLogger("ag.web"));
      }
      else
      {
        setMonitoredEventList(events);
      }
      
      // Reloads without reinitialising, then rebuilds the table from the new page.
      loadEventsAndRebuildTable(false);

    } catch (ContextException ex)
    {
      // Context errors are shown under the session lock and then rendered; they are not rethrown.
      sessionContext.lockAndExecute(new Runnable()
      {
        @Override
        public void run()
        {
          Utilities.showError(sessionContext, ex, Cres.get().getString("error"), false);
        }
      });
      
      sessionContext.render();
    }
  }

  /**
   * Sets the combo cell to the element object itself, not its label, and makes it current again.
   */
  public void restoreFilter(FilterListElement filter) throws ContextException
  {
    getEventFilterSelectionCombo().getCellEditor().setData(filter);
    currentFilter = filter;
  }
  
  public List<EventInfo> getEventList()
  {
    return eventList;
  }
  
  public void clearEventList()
  {
    eventList.clear();
    
    // Fires with null old and new values, which PropertyChangeSupport still delivers, so listeners
    // are always notified.
    firePropertyChange(EVENT_LIST_PROPERTY, null, null);
  }
  
  public List<FilterListElement> getFilters()
  {
    return filters;
  }
  
  /**
   * Resolves a combo label back to a filter. The localized empty-filter label wins, and otherwise
   * the first filter with an equal label is returned. An unknown label throws
   * IllegalArgumentException, and a null label fails on the first equals call.
   */
  public FilterListElement getFilterByStringDescription(String fleDescr)
  {
    if (fleDescr.equals(Res.get().getString("wdEventLogEmptyFilter")))
    {
      return EMPTY_FILTER;
    }
    
    for(FilterListElement filter: getFilters())
    {
      if (fleDescr.equals(filter.toString()))
      {
        return filter;
      }
    }
    
    throw new IllegalArgumentException("Unexpected filter value: " + fleDescr);
  }

  public FilterListElement getCurrentFilter()
  {
    return currentFilter;
  }
  
  public int getListenerCode()
  {
    return listenerCode;
  }
  
  /**
   * Rebuilds the whole filter list on any child added to or removed from a filters context.
   */
  class FiltersChangeListener extends WebContextEventListener
  {
    public FiltersChangeListener(SessionContext sessionContext)
    {
      super(sessionContext);
    }
    
    public void handle(Event event) throws EventHandlingException
    {
      reloadFilterList();
    }
  }
  
  /**
   * Receives live events for the realtime subscription and adds them to the top of eventList.
   */
  class LogModelEventListener extends FilteringContextEventListener
  {
    private static final String PROPERTY_EVENT_LIST = "eventList";
    
    public LogModelEventListener()
    {
      super(null, null, listenerCode);
    }
    
    public void handle(final Event contextEvent) throws EventHandlingException
    {
      sessionContext.startRenderingSession("handleEvent");
      
      try
      {
        Logger.getLogger("ag.web").debug("Handling event '" + contextEvent.getName() + "' of context '" + contextEvent.getContext() + "'");
       
        // Skip events that are already in the list
        if (contextEvent.getId() != null)
        {
          for (EventInfo ei : eventList)
          {
            if (contextEvent.getId().equals(ei.getEvent().getId()))
            {
              return;
            }
          }
        }
        
        final EventInfo ei = new EventInfo(contextEvent);
        
        // Preparation, insertion at index 0 (newest first), notification and the table rebuild all
        // run under the session lock so the view never sees a half-updated list.
        sessionContext.lockAndExecute(new Runnable()
        {
          @Override
          public void run()
          {
            EventLogHelper.setHighlightingInfo(ei, EventLogModel.this, contextManager);
            EventLogHelper.updateEventDescriptions(ei, contextManager, Logger.getLogger("ag.web"), sessionContext.getCallerController());
            
            eventList.add(0, ei);
           
            firePropertyChange(PROPERTY_EVENT_LIST, null, null);
            
            EventLogUIProducer.rebuildEventsTable(EventLogModel.this, editor);
          }
        });
        
        sessionContext.render();
      }
      finally
      {
        sessionContext.commitRenderingSession();
      }
    }
    
    public CallerController getCallerController()
    {
      return sessionContext.getCallerController();
    }
    
    /**
     * Reads the field on each call, so it reflects setListenerCode even though the superclass got
     * the initial code.
     */
    public Integer getListenerCode()
    {
      return listenerCode;
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }
  
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
  {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }
  
  protected void firePropertyChange(PropertyChangeEvent evt)
  {
    propertyChangeSupport.firePropertyChange(evt);
  }
  
  /**
   * Changes the code used for later server calls; the value already given to the event listener's
   * superclass is unaffected.
   */
  public void setListenerCode(int listenerCode)
  {
    this.listenerCode = listenerCode;
  }

  protected PropertyChangeSupport getPropertyChangeSupport()
  {
    return propertyChangeSupport;
  }

  public Map<Integer, Boolean> getSortKeys()
  {
    return sortKeys;
  }

  public void setSortKeys(Map<Integer, Boolean> sortKeys)
  {
    this.sortKeys = sortKeys;
  }
  
  /**
   * Shows the parameters in a modal editor and blocks the calling thread until the dialog closes.
   * OK is accepted only when the editor content is correct, and only then is the edited table
   * captured. Closing by any other route returns null. An interrupt while waiting is rethrown as
   * IllegalStateException.
   */
  public DataTable showParametersDialog(DataTable parameters, boolean displayable, UserSettings settings, ContextManager contextManager)
  {
    final DataTable result[] = new DataTable[1];
    final CountDownLatch latch = new CountDownLatch(1);
    
    DataTableUIProducer datatableUI = new DataTableUIProducer(parameters, Res.get().getString("wdEventLogFilterParams"), false, sessionContext, null, null);
    final WebDataTableEditor datatableEditor = datatableUI.execute();
    datatableEditor.addCloseListener(new Renderable.RenderableClosedListener() {
      @Override
      public void renderableClosed()
      {
        latch.countDown();
      }
    });
    
    final OkCancelButtons dialogButtons = new OkCancelButtons(sessionContext)
    {
      @Override
      public boolean additionalOkCondition()
      {
        if(datatableEditor.isCorrect())
        {
          result[0] = datatableEditor.getEditorModel().getDataTable();
          return true;
        }
        return false;
      }
    };
    
    sessionContext.lockAndExecute(new Runnable()
    {
      @Override
      public void run()
      {
        Utilities.showDialog(sessionContext, datatableEditor, dialogButtons, null, false);
      }
    });
    
    sessionContext.render();
    
    // Wait until the dialog is closed
    try
    {
      latch.await();
    } catch (InterruptedException e)
    {
      throw new IllegalStateException(e);
    }
    
    return result[0];
  }
  
  /**
   * One shared instance is reused for every reload. runLoadRebuildTask sets reinitialize just
   * before execution, so the latest call's flag is the one used.
   */
  public class LoadEventsAndRebuildTableTask extends ViewLockedRunnable
  {
    private boolean reinitialize;
    
    public LoadEventsAndRebuildTableTask(SessionContext sessionContext)
    {
      super(sessionContext);
    }
    
    public boolean isReinitialize()
    {
      return reinitialize;
    }

    public void setReinitialize(boolean reinitialize)
    {
      this.reinitialize = reinitialize;
    }

    @Override
    public void execute()
    {
      // Must be executed in view-locked mode.
      loadEventsAndRebuildTable(reinitialize);
    }

  }

  public void runLoadRebuildTask(boolean reinitialize) 
  {
    loadEventsTask.setReinitialize(reinitialize);
    Utilities.executeOperation(sessionContext, loadEventsTask);
  }

  /**
   * very important to be run in View-locked mode!
   */
  public void loadEventsAndRebuildTable(boolean reinitialize)
  {
    // Guards the precondition: history and table must change only while the view update lock is
    // held.
    if(!sessionContext.getViewUpdateLock().isLocked())
      throw new IllegalStateException("This method should be invoked within sessionContext View-Locked block");
    
    try
    {
      loadHistory(reinitialize);
    } catch (ContextException e)
    {
      Utilities.showError(sessionContext, e, Cres.get().getString("elErrLoadingHistory"), false);
    }
    
    EventLogUIProducer.rebuildEventsTable(this, editor);
  }

  /**
   * Registers through the session's mask listener, using the reference's context as the mask and
   * its entity as the event name.
   */
  public void addEventListener(ContextManager contextManager, ContextEventListener listener, EntityReference ref)
  {
    sessionContext.addMaskListener(ref.getContext(), ref.getEntity(), listener);
  }

  public void removeEventListener(ContextManager contextManager, ContextEventListener listener, EntityReference ref)
  {
    sessionContext.removeMaskListener(ref.getContext(), ref.getEntity(), listener);
  }
}
