/*
 * Configures an event-log widget. It holds a list/filter mode, which sections to show (realtime,
 * history or both), a set of display flags, a filter string with its parameter table, and a
 * preferred action. Each setter fires a property change named after its field. The event list is
 * always stored as a clone, both in setEvents and in clone(), so the widget never holds the
 * caller's list object. New instances are sized 500 by 400.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.context.WEventLogContext;

public class WEventLog extends WAbstractComponent
{
	/**
	 * The mode values accepted by setMode. Nothing checks the range, so any int is stored.
	 */
	public static final int MODE_LIST = 0;
	public static final int MODE_FILTER = 1;
	
	/**
	 * The section values accepted by setSections. The default, SECTIONS_BOTH, is 2.
	 */
	public static final int SECTIONS_REALTIME = 0;
	public static final int SECTIONS_HISTORY = 1;
	public static final int SECTIONS_BOTH = 2;

	private int mode = MODE_LIST;
	/**
	 * Starts as an empty list rather than null, so getEvents never returns null unless setEvents
	 * is misused.
	 */
	private EntityList events = new EntityList();
	private String filter;
	private int sections = SECTIONS_BOTH;
	private boolean preloadHistory = false;
	private boolean showContexts = true;
	private boolean showNames = true;
	private boolean showLevels = true;
	private boolean showData = true;
	private boolean showAcknowledgements = false;
	private boolean showEnrichments = false;
	/**
	 * Stored by reference with no copy, unlike events.
	 */
	private DataTable filterParameters;
	/**
	 * Starts as an empty string, whereas filter starts as null.
	 */
	private String preferredAction = "";

	public WEventLog(String name)
	{
		super(name, "eventLog", WEventLogContext.class, Cres.get().getString("wEventLog"), "gb_component_eventlog", "ls_widgets_event_log");
		
		setWidth(500);
		setHeight(400);
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		Object old = this.mode;
		this.mode = mode;
		firePropertyChange("mode", old, mode);
	}

	public EntityList getEvents()
	{
		return events;
	}

	public void setEvents(EntityList events)
	{
		Object old = this.events;
		// Stores a copy, so later changes to the caller's list do not reach the widget. Passing
		// null throws a NullPointerException here, before any field changes; the fired event
		// carries the caller's list, not the stored copy.
		this.events = events.clone();
		firePropertyChange("events", old, events);
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter(String filter)
	{
		Object old = this.filter;
		this.filter = filter;
		firePropertyChange("filter", old, filter);
	}

	public int getSections()
	{
		return sections;
	}

	public void setSections(int sections)
	{
		Object old = this.sections;
		this.sections = sections;
		firePropertyChange("sections", old, sections);
	}

	public boolean isPreloadHistory()
	{
		return preloadHistory;
	}

	public void setPreloadHistory(boolean preloadHistory)
	{
		Object old = this.preloadHistory;
		this.preloadHistory = preloadHistory;
		firePropertyChange("preloadHistory", old, preloadHistory);
	}

	public boolean isShowContexts()
	{
		return showContexts;
	}

	public void setShowContexts(boolean showContexts)
	{
		Object old = this.showContexts;
		this.showContexts = showContexts;
		firePropertyChange("showContexts", old, showContexts);
	}

	public boolean isShowNames()
	{
		return showNames;
	}

	public void setShowNames(boolean showNames)
	{
		Object old = this.showNames;
		this.showNames = showNames;
		firePropertyChange("showNames", old, showNames);
	}

	public boolean isShowLevels()
	{
		return showLevels;
	}

	public void setShowLevels(boolean showLevels)
	{
		Object old = this.showLevels;
		this.showLevels = showLevels;
		firePropertyChange("showLevels", old, showLevels);
	}

	public boolean isShowData()
	{
		return showData;
	}

	public void setShowData(boolean showData)
	{
		Object old = this.showData;
		this.showData = showData;
		firePropertyChange("showData", old, showData);
	}

	public boolean isShowAcknowledgements()
	{
		return showAcknowledgements;
	}

	public void setShowAcknowledgements(boolean showAcknowledgements)
	{
		Object old = this.showAcknowledgements;
		this.showAcknowledgements = showAcknowledgements;
		firePropertyChange("showAcknowledgements", old, showAcknowledgements);
	}

	public boolean isShowEnrichments()
	{
		return showEnrichments;
	}

	public void setShowEnrichments(boolean showEnrichments)
	{
		Object old = this.showEnrichments;
		this.showEnrichments = showEnrichments;
		firePropertyChange("showEnrichments", old, showEnrichments);
	}

	public DataTable getFilterParameters()
	{
		return filterParameters;
	}

	public void setFilterParameters(DataTable filterParameters)
	{
		Object old = this.filterParameters;
		this.filterParameters = filterParameters;
		firePropertyChange("filterParameters", old, filterParameters);
	}

	public String getPreferredAction()
	{
		return preferredAction;
	}

	public void setPreferredAction(String preferredAction)
	{
		Object old = this.preferredAction;
		this.preferredAction = preferredAction;
		firePropertyChange("preferredAction", old, preferredAction);
	}
	
	@Override
	public WEventLog clone()
	{
		WEventLog clone = (WEventLog) super.clone();

		// Gives the clone its own copy of the event list, so adding events to one widget does not
		// change the other.
		clone.events = events.clone();

		return clone;
	}
}
