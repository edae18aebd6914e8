/*
 * Shows event history one page at a time, driven by four states: not showing, initializing,
 * loading and showing. Toolbar buttons and the rows-per-page combo move the model's window and
 * then fire a load event. Entering the loading or initializing state disables the controls and
 * queues a LoadHistoryWorker on the log. That worker calls getHistory on the events context,
 * optionally reinitializing and sorting first. It ends by firing a loaded or discard event on the
 * event dispatch thread. HistorySorter never reorders rows locally; it stores its single key in
 * this section's sortKeys and requests a reload so the sort happens in the call to callSort.
 * Replacing the monitored event list discards the shown history.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.util.AdjustableRowSorter;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.State;
import com.renretec.aggregate.client.util.WidthAdjuster;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.event.EventLogHelper;
import com.renretec.aggregate.common.resource.ResourceManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.log4j.Level;

public class HistorySection extends EventLogSection
{
  /**
   * Event codes passed to processEvent. Each state's nextState maps them to a successor, and a
   * code a state does not handle leaves it where it is.
   */
  static final int EVENT_LOAD_HISTORY = 1;
  static final int EVENT_LOADED_HISTORY = 2;
  static final int EVENT_DISCARD_HISTORY = 3;
  static final int EVENT_REINIT_HISTORY = 4;
  
  /**
   * Replaced by the result of every processEvent call. isBusy compares it by identity with the
   * loading and initializing instances.
   */
  private State historyState;
  
  /**
   * Every choice is a decimal string, so the combo listener's Integer.parseInt always gets a
   * number.
   */
  private static final String[] ROWS_PER_PAGE_CHOICES = new String[]
      { "5", "10", "20", "50", "100", "200", "500", "1000", "2000", "5000", "10000", "20000", "50000", "100000" };
  
  /**
   * Shared by this section and HistorySorter and replaced wholesale through updateSortKeys. The
   * worker turns these keys into the column-to-ascending map it passes to callSort.
   */
  private List<RowSorter.SortKey> sortKeys = new LinkedList<RowSorter.SortKey>();
  
  /**
   * Set by HistorySorter.resort and cleared by the worker after sorting, so a changed key forces
   * callSort on the next load even without a reinitialization.
   */
  private boolean sortOrderChanged = false;
  
  private NotShowingHistoryState notShowingHistoryState;
  private ShowingHistoryState showingHistoryState;
  private LoadingHistoryState loadingHistoryState;
  private InitializingHistoryState initializingHistoryState;
  
  private JButton refreshButton;
  private JButton firstButton;
  private JButton lastButton;
  private JButton previousButton;
  private JButton nextButton;
  private JLabel rowsPerPageLabel;
  private JComboBox rowsPerPage;
  private JLabel shownRangeLabel;
  
  public HistorySection(EventLog log, EventLogModel model)
  {
    super(log, model, false);
    
    initializeLayout();
    initializeModel();
  }
  
  @Override
  protected void initializeModel()
  {
    // The constructor runs initializeLayout first, so the buttons these states enable exist by the
    // time start() calls enter().
    notShowingHistoryState = new NotShowingHistoryState();
    showingHistoryState = new ShowingHistoryState();
    loadingHistoryState = new LoadingHistoryState();
    initializingHistoryState = new InitializingHistoryState();
    
    setTable(new EventsTable(this));
    
    super.initializeModel();
    
    // Row order comes from the events context rather than being computed here, so the default
    // sorter is replaced with HistorySorter, which only records the chosen key.
    HistorySorter sorter = new HistorySorter(getTableModel());
    getTable().setRowSorter(sorter);
    getTable().getTableHeader().addMouseListener(new WidthAdjuster(getTable(), sorter));
    
    // The HistoryState created here serves only to call start(), which enters the not-showing
    // state directly without going through processEvent.
    historyState = new HistoryState().start();
    
    getModel().addPropertyChangeListener("monitoredEventList", new PropertyChangeListener()
    {
      
      @Override
      public void propertyChange(PropertyChangeEvent e)
      {
        // A new monitored list makes any loaded page stale. Showing, loading and initializing move
        // to not showing on DISCARD, while not showing ignores it.
        fireHistoryStateEvent(EVENT_DISCARD_HISTORY);
      }
    });
  }
  
  @Override
  protected void initializeLayout()
  {
    refreshButton = new JButton();
    firstButton = new JButton();
    lastButton = new JButton();
    previousButton = new JButton();
    nextButton = new JButton();
    rowsPerPageLabel = new JLabel();
    rowsPerPage = new JComboBox(ROWS_PER_PAGE_CHOICES);
    shownRangeLabel = new JLabel(Cres.get().getString("elHistoryNotLoaded"));
    
    refreshButton.setToolTipText(Cres.get().getString("elLoadHistory"));
    refreshButton.setIcon(ResourceManager.getImageIcon("el_refresh"));
    refreshButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // After the first click the tooltip reads as a reload. Every state, including initializing
        // itself, maps REINIT to the initializing state.
        refreshButton.setToolTipText(Cres.get().getString("elReloadHistory"));
        reinitHistory();
      }
    });
    
    firstButton.setToolTipText(Cres.get().getString("elFirst"));
    firstButton.setIcon(ResourceManager.getImageIcon("el_first"));
    firstButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Each paging button moves the model's window and then fires LOAD. Only the showing state
        // acts on LOAD, and the buttons are enabled only there.
        getModel().toStart();
        reloadHistory();
      }
    });
    
    lastButton.setToolTipText(Cres.get().getString("elLast"));
    lastButton.setIcon(ResourceManager.getImageIcon("el_last"));
    lastButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        getModel().toEnd();
        reloadHistory();
      }
    });
    
    previousButton.setToolTipText(Cres.get().getString("elPrevious"));
    previousButton.setIcon(ResourceManager.getImageIcon("el_previous"));
    previousButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        getModel().backward();
        reloadHistory();
      }
    });
    
    nextButton.setToolTipText(Cres.get().getString("elNext"));
    nextButton.setIcon(ResourceManager.getImageIcon("el_next"));
    nextButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        getModel().forward();
        reloadHistory();
      }
    });
    
    rowsPerPageLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    rowsPerPageLabel.setText(Cres.get().getString("events") + ": ");
    // Index 3 selects "50", and it is set before the listener is attached, so construction does
    // not trigger a reload.
    rowsPerPage.setSelectedIndex(3);
    rowsPerPage.setToolTipText(Cres.get().getString("elEventsPerPage"));
    rowsPerPage.setMaximumRowCount(20);
    rowsPerPage.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        JComboBox jc = (JComboBox) e.getSource();
        String rpp = (String) jc.getSelectedItem();
        
        getModel().setHistoryRowsPerPage(Integer.parseInt(rpp));
        reloadHistory();
      }
    });
    
    shownRangeLabel.setHorizontalAlignment(SwingConstants.CENTER);
    shownRangeLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    
    super.initializeLayout();
    
    getToolbar().add(firstButton);
    getToolbar().add(previousButton);
    getToolbar().add(nextButton);
    getToolbar().add(lastButton);
    getToolbar().add(rowsPerPageLabel);
    getToolbar().add(rowsPerPage);
    getTopPanel().add(shownRangeLabel, BorderLayout.CENTER);
  }
  
  JButton getRefreshButton()
  {
    return refreshButton;
  }
  
  void setEvents(EntityList eventList)
  {
    getModel().setMonitoredEventList(eventList);
  }
  
  @Override
  protected boolean isBusy()
  {
    // Busy also while a history worker is pending. toggleSortOrder uses this to ignore header
    // clicks during a load.
    if (((super.isBusy()) || (historyState == initializingHistoryState) || (historyState == loadingHistoryState)))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  @Override
  void filterActivationFinished()
  {
    super.filterActivationFinished();
    
    // History reloads automatically after a filter is activated only when the log's preload flag
    // is set. Otherwise the enabled refresh button leaves loading to the user.
    if (getLog().isPreloadHistory())
    {
      reinitHistory();
    }
    
    refreshButton.setEnabled(true);
  }
  
  @Override
  protected void disableFilter()
  {
    super.disableFilter();
    
    refreshButton.setEnabled(false);
  }
  
  @Override
  protected void disableAllButtons()
  {
    super.disableAllButtons();
    
    refreshButton.setEnabled(false);
    firstButton.setEnabled(false);
    nextButton.setEnabled(false);
    previousButton.setEnabled(false);
    lastButton.setEnabled(false);
    
    rowsPerPage.setEnabled(false);
  }
  
  void reloadHistory()
  {
    historyState = historyState.processEvent(EVENT_LOAD_HISTORY);
  }
  
  void reinitHistory()
  {
    historyState = historyState.processEvent(EVENT_REINIT_HISTORY);
  }
  
  void fireHistoryStateEvent(int event)
  {
    historyState = historyState.processEvent(event);
  }
  
  public List<RowSorter.SortKey> getSortKeys()
  {
    return sortKeys;
  }
  
  /**
   * Runs on the log's task queue, off the event dispatch thread. Each invokeAndWait blocks until
   * the label has changed, and the first one also empties the table before any new rows are
   * queued.
   */
  class LoadHistoryWorker implements Runnable
  {
    private final boolean reinitialize;
    
    public LoadHistoryWorker(boolean reinitialize)
    {
      this.reinitialize = reinitialize;
    }
    
    @Override
    public void run()
    {
      try
      {
        SwingUtilities.invokeAndWait(new Runnable()
        {
          @Override
          public void run()
          {
            shownRangeLabel.setText(Pres.get().getString("elLoading"));
            getTableModel().clearAllEvents();
          }
        });
        
        // With no monitored list there is nothing to fetch. done(null) fires DISCARD and restores
        // the not-loaded label.
        if (getModel().getMonitoredEventList() == null)
        {
          done(null);
          return;
        }
        
        final Context con = getLog().getContextManager().get("events");
        
        if (reinitialize)
        {
          // Reinitialization happens before sorting, so the sort below applies to the freshly
          // initialized history.
          EventLogHelper.reinitializeHistory(getModel(), con, getLog().getCallerController(), getListenerCode());
        }
        
        if ((reinitialize) || (sortOrderChanged))
        {
          SwingUtilities.invokeAndWait(new Runnable()
          {
            @Override
            public void run()
            {
              shownRangeLabel.setText(Pres.get().getString("elSorting"));
            }
          });
          
          // Maps each key's column to true for ascending and false otherwise. For example, the key
          // (2, DESCENDING) gives {2=false}, and an empty key list gives an empty map.
          Map<Integer, Boolean> sk = new HashMap<Integer, Boolean>();
          
          for (RowSorter.SortKey key : getSortKeys())
          {
            sk.put(key.getColumn(), (key.getSortOrder() == SortOrder.ASCENDING ? true : false));
          }
          
          EventLogHelper.callSort(getListenerCode(), getModel(), con, getLog().getCallerController(), sk);
          
          // Cleared only after callSort returns, so a failed sort keeps the flag and is retried on
          // the next load.
          sortOrderChanged = false;
        }
        
        SwingUtilities.invokeAndWait(new Runnable()
        {
          @Override
          public void run()
          {
            shownRangeLabel.setText(Pres.get().getString("elLoading"));
          }
        });
        
        // Fetches just the current window, starting at the model's first row index and at most
        // rows-per-page long.
        DataTable history = con.callFunction("getHistory", getLog().getCallerController(), getListenerCode(),
            getModel().getHistoryFirstRowIndex(), getModel().getHistoryRowsPerPage());
        
        for (DataRecord rec : history)            
        {
          final EventInfo ei = EventLogHelper.createEventInfo(rec);
          
          EventLogHelper.setHighlightingInfo(ei, getModel(), getLog().getContextManager());
          
          // Rows are added on the event dispatch thread without per-row notification. done() also
          // uses invokeLater, and invokeLater runs tasks in the order posted, so its
          // fireTableDataChanged and updateRange see every added row.
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              getTableModel().addEvent(ei, false);
              getLog().addTask(new GetInfoTimerTask(ei));
            }
          });
        }
        
        done(history);
      } catch (Exception ex)
      {
        // Any failure, including an interrupted invokeAndWait, is reported and treated like an
        // empty result, so the state machine still leaves the loading state.
        ClientUtils.showError(Level.INFO, null, Cres.get().getString("elErrLoadingHistory"), ex);
        done(null);
      }
    }
    
    /**
     * A non-null table fires LOADED, moving loading or initializing to showing, whose enter()
     * recomputes the paging buttons. A null table fires DISCARD instead.
     */
    public void done(final DataTable history)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            
            if (history != null)
            {
              fireHistoryStateEvent(HistorySection.EVENT_LOADED_HISTORY);
              
              getTableModel().fireTableDataChanged();
              updateRange();
            }
            else
            {
              fireHistoryStateEvent(HistorySection.EVENT_DISCARD_HISTORY);
              shownRangeLabel.setText(Cres.get().getString("elHistoryNotLoaded"));
            }
            
            if (reinitialize)
            {
              // Columns are re-packed only after a reinitialization, so paging keeps the widths
              // the user has set.
              getTable().pack();
            }
            
          } catch (Exception ex)
          {
            throw new IllegalStateException(ex);
          }
        }
      });
    }
  }
  
  @Override
  public void updateRange()
  {
    // The text is built from the model's paging values and the number of events actually loaded
    // into the table.
    String showing = EventLogHelper.getShowingText(getModel(), getTableModel().getEvents().size());
    
    shownRangeLabel.setText(showing);
  }
  
  /**
   * Base class of the four states. Each subclass supplies nextState and enter(), and the state
   * held in historyState is swapped on every event.
   */
  class HistoryState extends State
  {
    private HistoryState start()
    {
      notShowingHistoryState.enter();
      return notShowingHistoryState;
    }
  }
  
  /**
   * Rows arrive already sorted, so view and model indexes are identical and every row-change
   * callback is a no-op.
   */
  public class HistorySorter extends AdjustableRowSorter
  {
    public HistorySorter(TableModel model)
      {
        super(model);
      }
    
    @Override
    public void allRowsChanged()
    {
      
    }
    
    @Override
    public int convertRowIndexToModel(int index)
    {
      return index;
    }
    
    @Override
    public int convertRowIndexToView(int index)
    {
      return index;
    }
    
    @Override
    public int getModelRowCount()
    {
      // Nothing is filtered, so the model row count and the view row count are the same value.
      return getModel().getRowCount();
    }
    
    @Override
    public List<SortKey> getSortKeys()
    {
      return sortKeys;
    }
    
    @Override
    public int getViewRowCount()
    {
      return getModel().getRowCount();
    }
    
    @Override
    public void modelStructureChanged()
    {
    }
    
    @Override
    public void rowsDeleted(int firstRow, int endRow)
    {
    }
    
    @Override
    public void rowsInserted(int firstRow, int endRow)
    {
    }
    
    @Override
    public void rowsUpdated(int firstRow, int endRow)
    {
    }
    
    @Override
    public void rowsUpdated(int firstRow, int endRow, int column)
    {
    }
    
    private void resort()
    {
      setSortOrderChanged(true);
      
      reloadHistory();
    }
    
    /**
     * Each key's column must lie in [0, column count), or IllegalArgumentException is thrown. An
     * immutable copy is stored in the section. A reload is requested only when the new list
     * differs from the old one, so repeating the same keys costs nothing.
     */
    @Override
    public void setSortKeys(List<? extends SortKey> sortKeys)
    {
      List<SortKey> old = getSortKeys();
      if (sortKeys != null && sortKeys.size() > 0)
      {
        int max = getModel().getColumnCount();
        for (SortKey key : sortKeys)
        {
          if (key == null || key.getColumn() < 0 || key.getColumn() >= max)
          {
            throw new IllegalArgumentException("Invalid SortKey");
          }
        }
        updateSortKeys(Collections.unmodifiableList(new ArrayList<SortKey>(sortKeys)));
      }
      else
      {
        updateSortKeys(Collections.unmodifiableList(Collections.<SortKey> emptyList()));
      }
      if (!getSortKeys().equals(old))
      {
        fireSortOrderChanged();
        // Reload the history in the new order
        resort();
      }
    }
    
    @Override
    public int getMaxSortKeys()
    {
      // Only one sort column is supported, so toggleSortOrder truncates its list to a single key.
      return 1;
    }
    
    @Override
    public void toggleSortOrder(int column)
    {
      // A click during a load is dropped rather than queued.
      if (isBusy())
      {
        return;
      }
      // Create a List that we can check for modification.
      List<SortKey> keys = new ArrayList<SortKey>(getSortKeys());
      // Find the primary sort order, and update it accordingly.
      int sortIndex;
      // The search runs from the end, and sortIndex ends at -1 when no key uses the column.
      for (sortIndex = keys.size() - 1; sortIndex >= 0; sortIndex--)
      {
        if (keys.get(sortIndex).getColumn() == column)
        {
          break;
        }
      }
      // For example, with keys [(2,ASC)], clicking column 2 finds index 0 and toggles the key to
      // (2,DESC). Clicking column 5 instead gives [(5,ASC),(2,DESC)], which is then cut to
      // [(5,ASC)].
      if (sortIndex == -1)
      {
        // Key doesn't exist
        SortKey sortKey = new SortKey(column, SortOrder.ASCENDING);
        keys.add(0, sortKey);
      }
      else if (sortIndex == 0)
      {
        // It's the primary sorting key, toggle it
        keys.set(0, toggle(keys.get(0)));
      }
      else
      {
        // It's not the first, but we're still supposed to sort on it,
        // remove it and make it primary.
        keys.remove(sortIndex);
        keys.add(0, new SortKey(column, SortOrder.ASCENDING));
      }
      if (keys.size() > getMaxSortKeys())
      {
        // subList is a view of the local copy, and setSortKeys copies it again before storing it.
        keys = keys.subList(0, getMaxSortKeys());
      }
      setSortKeys(keys);
    }
    
    /**
     * Returns a key for the same column with the opposite order: DESCENDING if the key is ASCENDING, otherwise ASCENDING.
     */
    private SortKey toggle(SortKey key)
    {
      if (key.getSortOrder() == SortOrder.ASCENDING)
      {
        return new SortKey(key.getColumn(), SortOrder.DESCENDING);
      }
      return new SortKey(key.getColumn(), SortOrder.ASCENDING);
    }
  };
  
  /**
   * No page is loaded in this state, so the paging controls are disabled and only REINIT moves to
   * another state.
   */
  private class NotShowingHistoryState extends HistoryState
  {
    @Override
    public State nextState(int event)
    {
      switch (event)
      {
      case HistorySection.EVENT_REINIT_HISTORY:
        return initializingHistoryState;
      default:
        return this;
      }
    }
    
    @Override
    public void enter()
    {
      getFiltersCombo().setEnabled(true);
      refreshButton.setEnabled(true);
      firstButton.setEnabled(false);
      nextButton.setEnabled(false);
      previousButton.setEnabled(false);
      lastButton.setEnabled(false);
      rowsPerPage.setEnabled(false);
    }
  }
  
  private class ShowingHistoryState extends HistoryState
  {
    @Override
    public State nextState(int event)
    {
      switch (event)
      {
      case HistorySection.EVENT_LOAD_HISTORY:
        return loadingHistoryState;
      case HistorySection.EVENT_DISCARD_HISTORY:
        return notShowingHistoryState;
      case HistorySection.EVENT_REINIT_HISTORY:
        return initializingHistoryState;
      default:
        return this;
      }
    }
    
    @Override
    public void enter()
    {
      getFiltersCombo().setEnabled(true);
      refreshButton.setEnabled(true);
      // First and previous are enabled away from row 0. Next and last are enabled while the first
      // index is below total minus page size. For example, with total 120 and page size 50, index
      // 50 < 70 enables them, and index 100 disables them.
      firstButton.setEnabled(getModel().getHistoryFirstRowIndex() != 0);
      nextButton.setEnabled(getModel().getHistoryFirstRowIndex() < getModel().getHistoryTotalRows() - getModel().getHistoryRowsPerPage());
      previousButton.setEnabled(getModel().getHistoryFirstRowIndex() != 0);
      lastButton.setEnabled(getModel().getHistoryFirstRowIndex() < getModel().getHistoryTotalRows() - getModel().getHistoryRowsPerPage());
      rowsPerPage.setEnabled(true);
    }
  }
  
  private class LoadingHistoryState extends HistoryState
  {
    @Override
    public State nextState(int event)
    {
      switch (event)
      {
      case HistorySection.EVENT_LOADED_HISTORY:
        return showingHistoryState;
      case HistorySection.EVENT_DISCARD_HISTORY:
        return notShowingHistoryState;
      case HistorySection.EVENT_REINIT_HISTORY:
        return initializingHistoryState;
      default:
        return this;
      }
    }
    
    @Override
    public void enter()
    {
      // Controls stay disabled until the worker fires LOADED or DISCARD, whose target state's
      // enter() re-enables them.
      disableAllButtons();
      getLog().addTask(new LoadHistoryWorker(false));
    }
  }
  
  private class InitializingHistoryState extends HistoryState
  {
    @Override
    public State nextState(int event)
    {
      switch (event)
      {
      case HistorySection.EVENT_LOADED_HISTORY:
        return showingHistoryState;
      case HistorySection.EVENT_DISCARD_HISTORY:
        return notShowingHistoryState;
      case HistorySection.EVENT_REINIT_HISTORY:
        // REINIT while already initializing returns this same instance.
        return initializingHistoryState;
      default:
        return this;
      }
    }
    
    @Override
    public void enter()
    {
      disableAllButtons();
      getLog().addTask(new LoadHistoryWorker(true));
    }
  }
  
  /**
   * Takes a raw List. HistorySorter always passes an unmodifiable copy, so the stored keys are not
   * changed in place.
   */
  void updateSortKeys(List sortKeys)
  {
    this.sortKeys = sortKeys;
  }
  
  void setSortOrderChanged(boolean sortOrderChanged)
  {
    this.sortOrderChanged = sortOrderChanged;
  }
}
