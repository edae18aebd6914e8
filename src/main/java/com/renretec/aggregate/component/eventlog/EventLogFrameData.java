/*
 * Holds the layout an event log saves and restores: column widths per section, indexed realtime
 * then history, and the split pane divider position.
 */
package com.renretec.aggregate.component.eventlog;

import java.util.Map;

public class EventLogFrameData
{
	private Map<String, Map<Integer, Integer>>[] columnsWidth;
	/**
	 * Null means no stored position, in which case writeFrameData leaves the divider where it is.
	 */
	private Integer dividerLocation;
	
	public EventLogFrameData()
	{
	}
	
	public EventLogFrameData(final Map<String, Map<Integer, Integer>>[] columnsWidth)
	{
		this();
		this.columnsWidth = columnsWidth;
	}
	
	public Map<String, Map<Integer, Integer>>[] getColumnsWidth()
	{
		return columnsWidth;
	}
	
	public void setColumnsWidth(final Map<String, Map<Integer, Integer>>[] columnsWidth)
	{
		this.columnsWidth = columnsWidth;
	}
	
	public Integer getDividerLocation()
	{
		return dividerLocation;
	}
	
	public void setDividerLocation(final Integer dividerLocation)
	{
		this.dividerLocation = dividerLocation;
	}
}
