/*
 * Builds a Swing panel that lists event log entries in a table under a toolbar for choosing,
 * reactivating and configuring filters, toggling horizontal scrolling, viewing severity statistics
 * and exporting. A subclass supplies setEvents, may add a refresh button, and must call setTable
 * before initializeModel, which wires the table model and starts the idle/working state pair.
 * Picking a filter in the combo runs reactivateFilter and then activateFilter, which queues a
 * FilterActivator task on the log only while the section is idle. fireGlobalStateEvent moves
 * between the states, whose enter and exit methods enable or disable the filter controls. Column
 * widths are remembered per filter context name in the columns map.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.client.util.ClientTableUtils;
import com.renretec.aggregate.client.util.State;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.AbstractEventLogModel;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventLogHelper;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.linkserver.web.eventlog.FilterListElement;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class EventLogSection extends JComponent {
	
	
	/**
	 * Base file name handed to the log's export helper when the shown events are exported.
	 */
	private static final String EVENTS_FILE_NAME = "events";

	/**
	 * Suffix checked by updateFiltersList in realtime mode; a context such as "a.b.allevents" ends
	 * with ".allevents" and can be picked automatically.
	 */
	private static final String AUTO_ACTIVATED_FILTER = "allevents";

	private final EventLog log;

	private EventsTable table;

	private EventsTableModel tableModel;

	private final EventLogModel model;

	/**
	 * Forwarded to every FilterActivator and required for automatic selection of the all-events
	 * filter.
	 */
	private final boolean realtime;

	/**
	 * Created in initializeModel, so the time and acknowledgement string getters must not be used
	 * before that call.
	 */
	private SimpleDateFormat formatter;

	private final ContextEventListener filterAddedListener = new FilterAddedListener();

	private final ContextEventListener filterRemovedListener = new FilterRemovedListener();

	/**
	 * Codes passed to fireGlobalStateEvent: START moves idle to working, STOP moves working back
	 * to idle, and any other code keeps the current state.
	 */
	final static int EVENT_START_WORKING = 1;

	final static int EVENT_STOP_WORKING = 2;

	/**
	 * Null until initializeModel; isBusy compares it by identity with idleState.
	 */
	private State globalState;

	private final IdleState idleState = new IdleState();

	private final WorkingState workingState = new WorkingState();

	/**
	 * Maps a filter context name to column index to width; setColumns may replace it with null,
	 * which makes updateColumnSizes do nothing.
	 */
	private Map<String, Map<Integer, Integer>> columns = new HashMap<String, Map<Integer, Integer>>();

	/**
	 * Item last deselected in the combo, kept so undoFilterSelection can restore it once.
	 */
	private FilterListElement previousFilterSelection;

	private static final String EVENT_BROWSER_FRAME_PREFIX = "event";

	private final JComboBox filtersCombo = new JComboBox();

	private final JToolBar toolbar = new JToolBar();

	private final JButton reactivateFilterButton = new JButton();

	private final JButton configureFilterButton = new JButton();

	private final JButton toggleHorizontalScrollingButton = new JButton();

	private final JButton severityStatsButton = new JButton();

	private final JButton exportButton = new JButton();

	private final JScrollPane eventsScrollPane = new JScrollPane();
	
	private final JPanel topPanel = new JPanel(new BorderLayout());

	/**
	 * Only stores its arguments and subscribes to model changes; the layout and the table model
	 * are built later by initializeLayout and initializeModel.
	 */
	public EventLogSection(EventLog log, EventLogModel model, boolean realtime) {
		
		this.log = log;
		this.realtime = realtime;
		this.model = model;

		registerModelListeners();
		
	}

	protected void initializeModel() {
		
		formatter = log.getSettings().createDateFormatter();
				
		String timezone = log.getSettings().getTimeZone();
		
		// Without a configured zone the formatter keeps whatever zone createDateFormatter gave it.
		if (timezone != null) {
			
			formatter.setTimeZone(TimeZone.getTimeZone(timezone));
			
		}

		// table must already have been set through setTable, or this line throws.
		tableModel = new EventsTableModel(this);
		table.setModel(tableModel);
		updateColumnSizes();
		
		// start enters the idle state, enabling the combo and, when a context name is set, the
		// reactivate and configure buttons.
		globalState = new GlobalState().start();
		
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);

		eventsScrollPane.setViewportView(table);
		
	}

	protected void initializeLayout() {
		
		setLayout(new BorderLayout());

		reactivateFilterButton.setToolTipText(Cres.get().getString("elReactivateFilter"));
		reactivateFilterButton.setIcon(ResourceManager.getImageIcon("el_reactivate"));
		reactivateFilterButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				reactivateFilter(true);
				
			}
		});
		
		configureFilterButton.setToolTipText(Cres.get().getString("elConfigureFilter"));
		configureFilterButton.setIcon(ResourceManager.getImageIcon("el_configure"));
		configureFilterButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {

				// Configuration is offered only while a filter context is active; with none the
				// click does nothing.
				if (model.getContextName() != null) {
					
					Context con = log.getContextManager().get(model.getContextName());
					
					InvokeActionOperation.invoke("configureFromLog", con, log.getSettings(), null);
					
				}
				
			}
		});

		toggleHorizontalScrollingButton.setToolTipText(Cres.get().getString("clEnableHorizontalScrolling"));
		toggleHorizontalScrollingButton.setIcon(ResourceManager.getImageIcon("el_enable_hscroll"));
		toggleHorizontalScrollingButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				
				// The model's useHorizontalScrolling listener changes the resize mode; this
				// handler updates the icon and tooltip, which describe the next click, and fixes
				// the column widths.
				boolean wasEnabled = getModel().isUseHorizontalScrolling();

				getModel().setUseHorizontalScrolling(!wasEnabled);
				
				toggleHorizontalScrollingButton.setToolTipText(!wasEnabled ? Cres.get().getString("clDisableHorizontalScrolling") : Cres.get().getString("clEnableHorizontalScrolling"));
				toggleHorizontalScrollingButton.setIcon(!wasEnabled ? ResourceManager.getImageIcon("el_disable_hscroll") : ResourceManager.getImageIcon("el_enable_hscroll"));
				
				if (!wasEnabled) { // Here we mean that actual state is useHorizontalScrolling = true
					
					// Scrolling just turned on, so columns are sized to their content; turning it
					// off reapplies saved or default widths instead.
					getTable().pack();
					
				} else {
					
					updateColumnSizes();
					
				}
				
			}
			
		});

		severityStatsButton.setToolTipText(Cres.get().getString("elViewSeverityStatistics"));
		severityStatsButton.setIcon(ResourceManager.getImageIcon("el_severity_stats"));
		severityStatsButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				
				// Statistics are built from a copy of the current event list, so later table
				// changes do not affect the dialog.
				DataTableEditor dte = new DataTableEditor(ComponentHelper.getMainFrame(), getModel().getSeverityStatistics(new ArrayList<EventInfo>(getTableModel().getEvents())), getLog().getSettings(), true);
				dte.setToolbarVisible(false);
				dte.getModel().setContextManager(log.getContextManager());
				DataTableEditorDialog dial = new DataTableEditorDialog(ComponentHelper.getMainFrame(), Cres.get().getString("elEventSeverityStatistics"), true, false, dte);
				dial.setSize(new Dimension(400, 220));
				dial.run();
				
			}
			
		});

		exportButton.setToolTipText(Cres.get().getString("elExportEvents"));
		exportButton.setIcon(ResourceManager.getImageIcon("el_export"));
		exportButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				// Export likewise works on a copy of the events shown right now.
				DataTable values = EventLogHelper.getExportData(new ArrayList<EventInfo>(getTableModel().getEvents()), getModel());
				
				getLog().getImportExportHelper().exportDataTable(values, EVENTS_FILE_NAME, getLog().getContextManager());
				
			}
			
		});

		toolbar.setFloatable(false);
		filtersCombo.setMinimumSize(new Dimension(100, filtersCombo.getMinimumSize().height));
		filtersCombo.setMaximumSize(new Dimension(200, filtersCombo.getMaximumSize().height));
		filtersCombo.addItemListener(filterChangeListener);
		
		// Filter controls appear only when the log has no fixed event list, and the combo only
		// when the log also has no fixed filter context.
		if (log.getEvents() == null) {
			
			if (log.getFilterContext() == null) {
				
				toolbar.add(filtersCombo);
				
			}
			
			toolbar.add(reactivateFilterButton);
			toolbar.add(configureFilterButton);
			
		}
		
		// Subclasses may return a button; the default is null, meaning none is added.
		JButton refreshButton = getRefreshButton();
		
		if (refreshButton != null) {
			
			toolbar.add(refreshButton);
			
		}
		
		
		toolbar.add(toggleHorizontalScrollingButton);
		toolbar.add(severityStatsButton);	
		toolbar.add(exportButton);
		
		topPanel.add(toolbar, BorderLayout.WEST);
		add(topPanel, BorderLayout.NORTH);
		add(eventsScrollPane, BorderLayout.CENTER);
		
	}

	private void registerModelListeners() {
		
		// Any of the five field-visibility properties below rebuilds the table columns, queued
		// onto the event dispatch thread.
		PropertyChangeListener shownFieldsListener = new PropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent e) {
				
				SwingUtilities.invokeLater(new Runnable() {
					
					public void run() {
						
	      			getTableModel().fireTableStructureChanged();
						
					}
					
				});
				
			}
			
		};
		
		model.addPropertyChangeListener("additionalShownFields", shownFieldsListener);
		
		model.addPropertyChangeListener("showEventName", shownFieldsListener);

		model.addPropertyChangeListener("showEventData", shownFieldsListener);

		model.addPropertyChangeListener("showContextName", shownFieldsListener);

		model.addPropertyChangeListener("showAck", shownFieldsListener);
		
		model.addPropertyChangeListener("useHorizontalScrolling", new HorizontalScrollingChangeListener());
		
	}

	abstract void setEvents(EntityList events);

	/**
	 * True whenever the state is not idle, including before initializeModel while globalState is
	 * still null.
	 */
	protected boolean isBusy() {
		
		if (globalState != idleState) {
			
			return true;
			
		} else {
			
			return false;
			
		}
		
	}

	void filterActivationFinished() {
		
	}

	public void updateRange() {
		
	}

	/**
	 * Ignored while busy, so a click during a running activation does not queue a second task.
	 */
	void activateFilter(final String filterContext, boolean askForParams) {
		
		if (!isBusy()) {
			
			getLog().addTask(new FilterActivator(this, filterContext, realtime, askForParams));
			
		}
		
	}

	/**
	 * Order of precedence: the log's fixed filter context, then the combo selection (the empty
	 * entry passes a null context), and disableFilter only when nothing is selected.
	 */
	private void reactivateFilter(boolean askForParams) {
		
		if (getLog().getFilterContext() != null) {
			
			activateFilter(getLog().getFilterContext(), askForParams);
			
		} else {
			
			FilterListElement fle = getSelectedFilter();
			
			if (fle != null) {
				
				activateFilter(fle.getContext(), askForParams);
				
			} else {
				
				disableFilter();
				
			}
			
		}
		
	}

	/**
	 * Clears the shown events and forgets the context; setEvents(null) is skipped while
	 * ComponentHelper's stop flag is set.
	 */
	protected void disableFilter() {
		
		tableModel.clearAllEvents();
		model.setContextName(null);

		configureFilterButton.setEnabled(false);
		reactivateFilterButton.setEnabled(false);
		
		if (!ComponentHelper.isStopFlag()) {
			
			setEvents(null);
			
		}

	}

	protected void disableAllButtons() {
		
		filtersCombo.setEnabled(false);
		
	}

	/**
	 * Restores the remembered item once; with the item listener attached, that selection activates
	 * the filter again.
	 */
	void undoFilterSelection() {
		
	    if (previousFilterSelection != null) {
	        
	    	filtersCombo.setSelectedItem(previousFilterSelection);
	        
	    	previousFilterSelection = null;
	    	
	    }
	    
	}

	void eventDeleted(EventInfo ei) {
		
	}

	/**
	 * processEvent returns the state to keep, which replaces the current one.
	 */
	void fireGlobalStateEvent(int event) {
		
		globalState = globalState.processEvent(event);
		
	}

	/**
	 * Uses the log's custom listener code when present, otherwise this component's hashCode.
	 */
	public int getListenerCode() {
		
		return log.getCustomListenerCode() != null ? log.getCustomListenerCode().intValue() : hashCode();
		
	}

	FilterListElement getSelectedFilter() {
		
		return (FilterListElement) filtersCombo.getSelectedItem();
		
	}

	protected EventsTable getTable() {
		
		return table;
		
	}

	protected EventsTableModel getTableModel() {
		
		return tableModel;
		
	}

	public EventLogModel getModel() {
		
		return model;
		
	}

	EventLog getLog() {
		
		return log;
		
	}

	/**
	 * Saves the current widths first, so the returned map includes the active context's latest
	 * sizes.
	 */
	public Map<String, Map<Integer, Integer>> getColumns() {
		
		saveColumnsData();
		
		return columns;
		
	}

	boolean isRealtime() {
		
		return realtime;
		
	}

	protected JToolBar getToolbar() {
		
		return toolbar;
		
	}

	protected JComboBox getFiltersCombo() {
		
		return filtersCombo;
		
	}

	protected JPanel getTopPanel() {
		
		return topPanel;
		
	}

	protected SimpleDateFormat getFormatter() {
		
		return formatter;
		
	}

	/**
	 * Null when the event has no acknowledgements; otherwise they are formatted with the shared
	 * date formatter.
	 */
	String getEventAckString(EventInfo ei) {
		
		if (ei.getEvent().getAcknowledgements().size() == 0) {
			
			return null;
			
		} else {
			
			return EventLogHelper.getEventAckString(ei.getEvent().getAcknowledgements(), formatter);
			
		}
		
	}

	String getEventLevelString(EventInfo ei) {
		
		return EventLevel.getName(ei.getEvent().getLevel());
		
	}

	/**
	 * Example: description "Alarm", server name "alarm1": with full false and server names hidden
	 * this gives "Alarm"; with full true it gives "Alarm (alarm1)". Without a description the raw
	 * name is returned.
	 */
	String getEventNameString(EventInfo ei, boolean full) {
		
		if (ei.getDescription() != null) {
			
			return ei.getDescription() + (full || model.isShowServerEventNames() ? " (" + ei.getEvent().getName() + ")" : "");
			
		} else {
			
			return ei.getEvent().getName();
			
		}
		
	}

	/**
	 * Same rule as event names: description, with the server context path in parentheses when full
	 * or when the model asks for it, else the raw path.
	 */
	String getContextNameString(EventInfo ei, boolean full) {
		
		if (ei.getContextDescription() != null) {
			
			return ei.getContextDescription() + (full || model.isShowServerContextNames() ? " (" + ei.getEvent().getContext() + ")" : "");
			
		} else {
			
			return ei.getEvent().getContext();
			
		}
		
	}

	String getCreationTimeString(EventInfo ei) {
		
		return formatter.format(ei.getEvent().getCreationtime());
		
	}

	public ContextEventListener getFilterAddedListener() {
		
		return filterAddedListener;
		
	}

	public ContextEventListener getFilterRemovedListener() {
		
		return filterRemovedListener;
		
	}

	/**
	 * Rebuilds the combo with a new empty-filter entry first. The item listener is detached during
	 * the rebuild so that clearing and adding items cannot start an activation.
	 */
	@SuppressWarnings("unchecked")
	void updateFiltersList(List<FilterListElement> items) {
		
	    boolean activated = false;
	    
	    FilterListElement oldSelection = getSelectedFilter();
	    
	    filtersCombo.removeItemListener(filterChangeListener);
	    
	    filtersCombo.removeAllItems();

	    FilterListElement nof = new FilterListElement(null, Pres.get().getString("elEmptyFilter"));
	    filtersCombo.addItem(nof);

	    FilterListElement newSelection = nof;
	    
	    for (int i = 0; i < items.size(); i++) {
	        
	    	FilterListElement fle = items.get(i);
	        
	    	filtersCombo.addItem(fle);

	        // The last matching assignment wins: a later item equal to the old selection overrides
	        // an earlier auto match, and the first auto match overrides an earlier equal item.
	        if (fle.getContext().endsWith("." + AUTO_ACTIVATED_FILTER) && realtime && !activated) {
	            
	        	newSelection = fle;
	            
	        	activated = true;
	        	
	        }

	        if (fle.equals(oldSelection)) {
	            
	        	newSelection = fle;
	        	
	        }
	        
	    }
	    
	    // When the selection changes, the listener is attached first so the new filter gets
	    // activated; when it is unchanged, the selection is restored silently and the listener is
	    // reattached after.
	    if (!Util.equals(oldSelection, newSelection)) {
	        
	    	filtersCombo.addItemListener(filterChangeListener);
	        
	    	filtersCombo.setSelectedItem(newSelection);
	    	
	    } else {
	        
	    	filtersCombo.setSelectedItem(newSelection);
	        
	    	filtersCombo.addItemListener(filterChangeListener);
	    	
	    }
	    
	}

	@SuppressWarnings("unchecked")
	void addFilter(FilterListElement fle) {
		
	    filtersCombo.addItem(fle);
	    
	}

	/**
	 * Removes the last combo item whose context equals the given name. If that was the active
	 * filter, activation with a null context runs.
	 */
	void remoteFilter(String context) {
	    
		FilterListElement activeFilter = (FilterListElement) filtersCombo.getSelectedItem();
	    
		int index = -1;
	    
		for (int i = 0; i < filtersCombo.getItemCount(); i++) {
	        
	        FilterListElement fle = (FilterListElement) filtersCombo.getItemAt(i);

	        if (Util.equals(context, fle.getContext())) {
	            
	        	index = i;
	            
	        }
	        
	    }
		
	    if (index != -1) {
	        
	        filtersCombo.removeItemAt(index);
	        
	    }

	    if (Util.equals(context, activeFilter.getContext())) {
	        
	        activateFilter(null, false);
	        
	    }
	    
	}

	/**
	 * Reapplies saved widths for the current context, or defaults when none are saved: creation
	 * time, context and event name 100 each, level 70, data 500, ack 80.
	 */
	void updateColumnSizes() {
		
		if (columns == null) {
			
			return;
			
		}
		
		Map<Integer, Integer> sizes = columns.get(model.getContextName());
		
		if (sizes == null) {

			sizes = new HashMap<Integer, Integer>();

			sizes.put(getModel().getCreationTimeColumnIndex(), 100);
			sizes.put(getModel().getContextNameColumnIndex(), 100);
			sizes.put(getModel().getEventNameColumnIndex(), 100);
			sizes.put(getModel().getEventLevelColumnIndex(), 70);
			sizes.put(getModel().getEventDataColumnIndex(), 500);
			sizes.put(getModel().getEventAckColumnIndex(), 80);

		}
		
		ClientTableUtils.updateColumnsWidth(table, sizes);
	    
	}

	/**
	 * Widths are stored only when a context is active, so the empty filter's widths are never
	 * kept.
	 */
	void saveColumnsData() {
		
	    if (model.getContextName() != null) {

	    	columns.put(model.getContextName(), ClientTableUtils.getColumnsWidth(table));
	        
	    }
	    
		
	}

	void setColumns(Map<String, Map<Integer,Integer>> columns) {
		
		this.columns = columns;
		
	}

	/**
	 * Each call adds the double-click listener again, so a table should be set only once.
	 */
	void setTable(EventsTable table) {
		
		this.table = table;
		
		table.addMouseListener(tableMouseAdaptor);
		
	}

	JButton getRefreshButton() {
		
		return null;
		
	}

    /**
     * Opens the event's data table in an editor. It is docked into the enclosing InternalFrame's
     * docking manager when one exists, otherwise opened as a new internal frame when a main frame
     * exists, and otherwise shown in a plain dialog.
     */
    void showEventData(EventInfo ei) {
    	
        DataTable data = ei.getEvent().getData();
        
        String header = AbstractEventLogModel.createEventBrowserHeader(ei);

        DataTableEditor dte = new DataTableEditor(ComponentHelper.getMainFrame(), data, getLog().getSettings(), true);
        dte.getModel().setContextManager(getLog().getContextManager());
        dte.start();

        // A random suffix gives each opened frame its own key, "event" followed by a decimal
        // number.
        String key = EVENT_BROWSER_FRAME_PREFIX + (Math.random() * Integer.MAX_VALUE);
        InternalFrame holder = (InternalFrame) getLog().getParentComponent(InternalFrame.class);
        WindowLocation location = new WindowLocation(WindowLocation.STATE_FLOATING, InternalFrame.SIZE_GENERIC);

        InternalFrame frame = new InternalFrame(key, header, location, dte, true, true, "cl_data_table_editor");

        if (holder != null) {
        	
            holder.getDockingManager().addFrame(frame);
            
            holder.getDockingManager().showFrame(frame.getKey(), true);
            
        } else if (ComponentHelper.getMainFrame() != null) {
            
        	InternalFrame.create(key, header, dte, true, null, "cl_data_table_editor");
        	
        } else {
        	
            DataTableEditorDialog.showData(null, header, data);
            
        }
        
    }

	/**
	 * Adds a combo entry for the created child context, labelled with the context and its
	 * grandparent, separated by " - ".
	 */
	private class FilterAddedListener extends DefaultContextEventListener {
		
		@SuppressWarnings("unchecked")
		public void handle(Event ev) {
			
			String context = ContextUtils.createName(ev.getContext(), ev.getData().rec().getString("child"));

			Context con = getLog().getContextManager().get(context);
			
			addFilter(new FilterListElement(context, con.toString() + " - " + con.getParent().getParent().toString()));

		}

	}

	/**
	 * Builds the same full child name as the add listener and removes the matching combo entry.
	 */
	private class FilterRemovedListener extends DefaultContextEventListener {
		
		public void handle(Event ev) {
			
			String context = ContextUtils.createName(ev.getContext(), ev.getData().rec().getString("child"));

			remoteFilter(context);
			
		}

	}

	/**
	 * Shared parent of both states; start enters idle directly and returns it as the first state.
	 */
	class GlobalState extends State {
	    
		private GlobalState start() {
	        
	    	idleState.enter();
	        
	    	return idleState;
	    	
	    }

	}

	/**
	 * Leaves only on EVENT_START_WORKING. Entering enables the combo and, with an active context,
	 * both filter buttons; leaving disables all three.
	 */
	private class IdleState extends GlobalState {
		
		@Override
		public State nextState(int event) {
			
			switch (event) {

			case EVENT_START_WORKING:
				
				return workingState;

			default:
				
				return this;
				
			}
			
		}

		@Override
		public void enter() {
			
			filtersCombo.setEnabled(true);

			if (model.getContextName() != null) {

				reactivateFilterButton.setEnabled(true);
				configureFilterButton.setEnabled(true);
				
			}

		}

		@Override
		public void exit() {
			
			filtersCombo.setEnabled(false);
			reactivateFilterButton.setEnabled(false);
			configureFilterButton.setEnabled(false);
			
		}

	}

	/**
	 * Defines no enter or exit, so the controls stay disabled as idle's exit left them until STOP
	 * returns to idle.
	 */
	private class WorkingState extends GlobalState {

		public State nextState(int event) {
			
			switch (event) {

			case EVENT_STOP_WORKING:
				
				return idleState;

			default:
			
				return this;
				
			}
			
		}

	}

	/**
	 * Fills in event and context descriptions for one event; if anything changed, the matching row
	 * is redrawn on the event dispatch thread, and any exception is logged rather than passed on.
	 */
	protected class GetInfoTimerTask implements Runnable {
		
		private final EventInfo ei;

		public GetInfoTimerTask(EventInfo ei) {
			
			this.ei = ei;
			
		}

		public void run() {
			
			try {

				boolean updated = EventLogHelper.updateEventDescriptions(ei, log.getContextManager(), Logger.getLogger("ag.event_log"), getLog().getCallerController());
				if (!updated) {
					return;
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The index is looked up on the dispatch thread because the event list may
						// have been cleared or replaced since the task started.
						int index = tableModel.getEvents().indexOf(ei);
						if (index != -1 && tableModel.getRowCount() > index) {
							tableModel.fireTableRowsUpdated(index, index);
						}

					}
				});
				
			} catch (Exception ex) {
				
				Logger.getLogger("ag.event_log").warn("Error getting event info", ex);
				
			}
			
		}

	}

	/**
	 * On: no auto-resize and a horizontal scrollbar when needed; off: columns share the viewport
	 * width and no horizontal scrollbar is shown.
	 */
	private class HorizontalScrollingChangeListener implements PropertyChangeListener {
		
		public void propertyChange(PropertyChangeEvent e) {

			boolean enabled = (Boolean)e.getNewValue();
			
			if (enabled) {
				
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				eventsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED); 
				
			} else {
				
				table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
				eventsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			}
			
		}
		
	}

	/**
	 * Double-clicks on a cell open that event's data; clicks outside any row or column are
	 * ignored.
	 */
	private final MouseAdapter tableMouseAdaptor = new MouseAdapter() {

		@Override
		public void mouseClicked(MouseEvent e) {
			
			if (e.getClickCount() == 2) {
				
				int col = getTable().columnAtPoint(e.getPoint());
				int row = getTable().rowAtPoint(e.getPoint());
				
				if (col == -1 || row == -1) {
					
					return;
				
				}
				
				{
					
					// The view row is converted to a model row, since sorting can make the two
					// differ.
					int mrow = getTable().convertRowIndexToModel(row);
					
					EventInfo ei = getTableModel().getEventInfo(mrow);

					showEventData(ei);
					
					e.consume();
					
				}
				
			}
			
		}
	
	};
	
	/**
	 * On SELECTED, reactivates and asks for parameters only when the filter differs from the
	 * model's context; for example, picking the empty entry while no context is set gives changed
	 * false. On DESELECTED it remembers the item for undoFilterSelection.
	 */
	private final ItemListener filterChangeListener = new ItemListener() {
		
		public void itemStateChanged(ItemEvent e) {
			
	          FilterListElement fle = (FilterListElement) e.getItem();

	          boolean changed = fle.getContext() == null ? model.getContextName() != null :!fle.getContext().equals(model.getContextName()); 
	          
			if (e.getStateChange() == ItemEvent.SELECTED) {
				
				reactivateFilter(changed);
				
			} else {
				
				previousFilterSelection = (FilterListElement) e.getItem();
				
			}
			
		}
		
	};
	
}
