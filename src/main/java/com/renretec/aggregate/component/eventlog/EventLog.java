/*
 * Swing component that shows events in a realtime section, a history section, or both stacked in a
 * vertical split pane. Constructors store where contexts come from (a device controller, a remote
 * connector, or an explicit context manager with caller and settings) and either a fixed event
 * list or a filter context. initialize then builds one EventLogModel per visible section with the
 * chosen columns. start must be called afterwards to feed the sections: a fixed list goes straight
 * to them, a filter context activates that filter, and otherwise filters are loaded in the
 * background. Background work runs on one single-thread executor that shutdown stops, and
 * readFrameData and writeFrameData save and restore column widths and the divider position.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.util.ClientImportExportHelper;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JSplitPane;

import org.apache.log4j.Logger;

public class EventLog extends DmfComponent<EventLogFrameData>
{
	/**
	 * Either this or contextManager supplies contexts; getContextManager and getSettings prefer
	 * the explicit fields and fall back to this controller.
	 */
	private AggreGateDeviceController deviceController;
	private ContextManager contextManager;
	private CallerController callerController;
	private UserSettings userSettings;
	
	/**
	 * When set, start hands these entities to the sections and filterContext is ignored.
	 */
	private EntityList events;
	private String filterContext;
	private boolean preloadHistory;
	private boolean showEnrichments;
	private boolean ignoreListenerCode;
	/**
	 * Stored by initialize; null for constructors that do not take it.
	 */
	private Integer customListenerCode;
	
	private RealtimeSection realtime;
	private HistorySection history;
	private final JSplitPane splitPane = new JSplitPane();
	
	private final ContextEventListener filtersChangeListener = new FiltersChangeListener();
	private ClientImportExportHelper importExportHelper;
	
	/**
	 * A single worker thread runs tasks one at a time in submission order, so filter reloads
	 * queued by FiltersChangeListener never overlap; each thread is named after the task's
	 * toString.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(final Runnable r)
		{
			return new Thread(r, "EventLogExecutor/" + r.toString());
		}
	});
	
	public EventLog(final AggreGateDeviceController deviceController)
	{
		this.deviceController = deviceController;
		// Shows every section and column with no filter context and no events, so start loads
		// filters in the background.
		initialize(true, true, true, true, true, true, true, null);
	}
	
	public EventLog(final AggreGateDeviceController deviceController, final String filterContext, final boolean showRealtime, final boolean showHistory, final boolean showContextField,
			final boolean showEventField, final boolean showLevelField, final boolean showDataField, final boolean showAckField, Integer customListenerCode)
	{
		this.deviceController = deviceController;
		this.filterContext = filterContext;
		initialize(showRealtime, showHistory, showContextField, showEventField, showLevelField, showDataField, showAckField, customListenerCode);
	}
	
	public EventLog(final AggreGateDeviceController deviceController, final EntityList events, final boolean showRealtime, final boolean showHistory, final boolean showContextField,
			final boolean showEventField, final boolean showLevelField, final boolean showDataField, final boolean showAckField, Integer customListenerCode)
	{
		this.deviceController = deviceController;
		this.events = events;
		initialize(showRealtime, showHistory, showContextField, showEventField, showLevelField, showDataField, showAckField, customListenerCode);
	}
	
	/**
	 * Reads the context manager, caller and user settings from the connector; a connector that is a
	 * device controller is used as the log's controller. showEnrichments is kept for the sections
	 * that show event enrichments.
	 */
	public EventLog(final RemoteConnector connector, final String filterContext, final boolean showRealtime, final boolean showHistory, final boolean showContextField,
			final boolean showEventField, final boolean showLevelField, final boolean showDataField, final boolean showAckField, final boolean showEnrichments, Integer customListenerCode)
	{
		setConnector(connector);
		this.filterContext = filterContext;
		this.showEnrichments = showEnrichments;
		initialize(showRealtime, showHistory, showContextField, showEventField, showLevelField, showDataField, showAckField, customListenerCode);
	}
	
	public EventLog(final RemoteConnector connector, final EntityList events, final boolean showRealtime, final boolean showHistory, final boolean showContextField,
			final boolean showEventField, final boolean showLevelField, final boolean showDataField, final boolean showAckField, final boolean showEnrichments, Integer customListenerCode)
	{
		setConnector(connector);
		this.events = events;
		this.showEnrichments = showEnrichments;
		initialize(showRealtime, showHistory, showContextField, showEventField, showLevelField, showDataField, showAckField, customListenerCode);
	}
	
	/**
	 * A connector that is a device controller is kept whole, and contexts and settings are later
	 * taken from it on demand. Any other connector yields its context manager, caller controller
	 * and settings, and a null connector leaves all of these fields null.
	 */
	private void setConnector(final RemoteConnector connector)
	{
		if (connector instanceof AggreGateDeviceController)
		{
			this.deviceController = (AggreGateDeviceController) connector;
		}
		else if (connector != null)
		{
			this.contextManager = connector.getContextManager();
			this.callerController = connector.getCallerController();
			this.userSettings = connector.getSettings();
		}
	}
	
	public boolean isShowEnrichments()
	{
		return showEnrichments;
	}
	
	public EventLog(final ContextManager contextManager, final CallerController callerController, final UserSettings userSettings, final EntityList events, final boolean showRealtime,
			final boolean showHistory, final boolean showContextField, final boolean showEventField, final boolean showLevelField, final boolean showDataField, final boolean showAckField)
	{
		this.contextManager = contextManager;
		this.callerController = callerController;
		this.userSettings = userSettings;
		this.events = events;
		initialize(showRealtime, showHistory, showContextField, showEventField, showLevelField, showDataField, showAckField, null);
	}
	
	/**
	 * As the constructor above; showDataFieldNames also shows the names of the data fields in the
	 * data column.
	 */
	public EventLog(final ContextManager contextManager, final CallerController callerController, final UserSettings userSettings, final EntityList events, final boolean showRealtime,
			final boolean showHistory, final boolean showContextField, final boolean showEventField, final boolean showLevelField, final boolean showDataField, final boolean showAckField,
			final boolean showDataFieldNames)
	{
		this(contextManager, callerController, userSettings, events, showRealtime, showHistory, showContextField, showEventField, showLevelField, showDataField, showAckField);
		// Runs after initialize, so the flag reaches models already attached to the sections; a
		// section is null when its show flag was false.
		if (realtime != null)
		{
			realtime.getModel().setShowDataFieldNames(showDataFieldNames);
		}
		if (history != null)
		{
			history.getModel().setShowDataFieldNames(showDataFieldNames);
		}
	}
	
	public EventLog(final AggreGateDeviceController deviceController, final EntityList events)
	{
		this(deviceController, events, true, true, true, true, true, true, true, null);
	}
	
	private void initialize(final boolean showRealtime, final boolean showHistory, final boolean showContextField, final boolean showEventField, final boolean showLevelField,
			final boolean showDataField, final boolean showAckField, Integer customListenerCode)
	{
		setLayout(new BorderLayout());
		
		// Checked after the layout is set but before any model or section is built.
		if (!showRealtime && !showHistory)
		{
			throw new IllegalArgumentException("At least one section (realtime or history) should be visible");
		}
		
		this.customListenerCode = customListenerCode;
		
		if (showRealtime)
		{
			// Each section gets its own model instance; the column flags are copied into both, but
			// the models are separate objects.
			EventLogModel model = createModel(showContextField, showEventField, showLevelField, showDataField, showAckField);
			realtime = new RealtimeSection(this, model);
		}
		
		if (showHistory)
		{
			EventLogModel model = createModel(showContextField, showEventField, showLevelField, showDataField, showAckField);
			history = new HistorySection(this, model);
		}
		
		// Divider location 0.5 splits the height evenly at first, and resize weight 0.5 shares
		// later size changes equally, e.g. 40 extra pixels give 20 to each section.
		if (showRealtime && showHistory)
		{
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			splitPane.add(realtime, JSplitPane.TOP);
			splitPane.add(history, JSplitPane.BOTTOM);
			splitPane.setDividerLocation(0.5);
			splitPane.setResizeWeight(0.5);
			splitPane.setOneTouchExpandable(true);
			add(splitPane, BorderLayout.CENTER);
		}
		else if (showRealtime)
		{
			add(realtime, BorderLayout.CENTER);
		}
		else
		{
			add(history, BorderLayout.CENTER);
		}
	}
	
	public void start(final boolean preloadHistory)
	{
		// Stored first so that work started below can read it through isPreloadHistory.
		this.preloadHistory = preloadHistory;
		// A fixed event list takes priority over filterContext.
		if (events == null)
		{
			if (filterContext != null)
			{
				if (realtime != null)
				{
					realtime.activateFilter(filterContext, true);
				}
				
				if (history != null)
				{
					history.activateFilter(filterContext, true);
					if (preloadHistory)
					{
						// History is reloaded at once only when preloadHistory is true.
						history.reinitHistory();
					}
				}
			}
			else
			{
				// With neither events nor a filter context, filters are loaded on the executor
				// thread by FiltersLoadingWorker, which receives both sections, either of which
				// may be null.
				addTask(new FiltersLoadingWorker(this, realtime, history));
			}
		}
		else
		{
			if (realtime != null)
			{
				realtime.setEvents(events);
			}
			
			if (history != null)
			{
				history.setEvents(events);
				if (preloadHistory)
				{
					history.reinitHistory();
				}
			}
		}
	}
	
	private EventLogModel createModel(final boolean showContextField, final boolean showEventField, final boolean showLevelField, final boolean showDataField, final boolean showAckField)
	{
		EventLogModel model = new EventLogModel();
		model.setShowContextName(showContextField);
		model.setShowEventName(showEventField);
		model.setShowEventLevel(showLevelField);
		model.setShowEventData(showDataField);
		model.setShowAck(showAckField);
		return model;
	}
	
	public ClientImportExportHelper getImportExportHelper()
	{
		if (importExportHelper == null)
		{
			// Built on first use from the main frame, the current settings and the context
			// manager, then reused on every later call.
			importExportHelper = new ClientImportExportHelper(ComponentHelper.getMainFrame(), getSettings(), getContextManager());
		}
		return importExportHelper;
	}
	
	@Override
	public void shutdown()
	{
		try
		{
			// Stops the executor before the sections' filters are disabled, attempting to
			// interrupt a running task; addTask then drops any new task because the executor
			// reports shutdown.
			executor.shutdownNow();
			
			if (realtime != null)
			{
				realtime.disableFilter();
			}
			
			if (history != null)
			{
				history.disableFilter();
			}
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.event_log").warn("Error shutting down event log", ex);
		}
	}
	
	public EntityList getEvents()
	{
		return events;
	}
	
	public String getFilterContext()
	{
		return filterContext;
	}
	
	public ContextEventListener getFiltersChangeListener()
	{
		return filtersChangeListener;
	}
	
	public AggreGateDeviceController getDeviceController()
	{
		return deviceController;
	}
	
	public ContextManager getContextManager()
	{
		// Explicit context manager first, then the device controller's, else null.
		return contextManager != null ? contextManager : deviceController != null ? deviceController.getContextManager() : null;
	}
	
	public UserSettings getSettings()
	{
		// With neither settings nor controller, a default UserSettings is created once and stored
		// in the field, so later calls return that same object.
		if (userSettings == null && deviceController == null)
		{
			userSettings = new UserSettings();
		}
		
		return userSettings != null ? userSettings : deviceController.getSettings();
	}
	
	public CallerController getCallerController()
	{
		return callerController;
	}
	
	public Integer getCustomListenerCode()
	{
		return customListenerCode;
	}
	
	public EventLogSection getRealtime()
	{
		return realtime;
	}
	
	public EventLogSection getHistory()
	{
		return history;
	}
	
	public boolean isIgnoreListenerCode()
	{
		return ignoreListenerCode;
	}
	
	public void setIgnoreListenerCode(final boolean ignoreListenerCode)
	{
		this.ignoreListenerCode = ignoreListenerCode;
	}
	
	public boolean isPreloadHistory()
	{
		return preloadHistory;
	}
	
	@Override
	public EventLogFrameData readFrameData()
	{
		// Index 0 holds realtime column widths and index 1 history widths; a missing section
		// leaves null in its slot, and writeFrameData reads the same indexes. The generic array
		// creation needs the unchecked suppression.
		@SuppressWarnings(
		{ "unchecked" })
		Map<String, Map<Integer, Integer>>[] columnsWidth = new Map[]
				{
					realtime != null ? realtime.getColumns() : null,
					history != null ? history.getColumns() : null
				};
		EventLogFrameData data = new EventLogFrameData(columnsWidth);
		// The divider location is read even when only one section is shown and the split pane was
		// never added.
		data.setDividerLocation(splitPane.getDividerLocation());
		return data;
	}
	
	@Override
	public void writeFrameData(final EventLogFrameData data)
	{
		// Expects the widths array to have at least two slots, as readFrameData produces.
		if (realtime != null)
		{
			realtime.setColumns(data.getColumnsWidth()[0]);
		}
		
		if (history != null)
		{
			history.setColumns(data.getColumnsWidth()[1]);
		}
		
		// A null divider, as in data from the no-argument EventLogFrameData constructor, keeps the
		// current position.
		if (data.getDividerLocation() != null)
		{
			splitPane.setDividerLocation(data.getDividerLocation());
		}
	}
	
	void addTask(Runnable task)
	{
		// Tasks arriving after shutdown are skipped instead of being passed to submit, which would
		// reject them.
		if (!executor.isTerminated() && !executor.isShutdown())
		{
			executor.submit(task);
		}
	}
	
	/**
	 * Returned by getFiltersChangeListener; every event it receives queues a fresh
	 * FiltersLoadingWorker, so filter changes reload filters on the executor thread.
	 */
	private class FiltersChangeListener extends DefaultContextEventListener
	{
		@Override
		public void handle(final Event ev)
		{
			addTask(new FiltersLoadingWorker(EventLog.this, realtime, history));
		}
	}
}
