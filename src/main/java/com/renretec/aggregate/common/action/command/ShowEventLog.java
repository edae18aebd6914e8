/*
 * Builds a showEventLog command whose parameter record names the events to show. The events are
 * given either by an event filter path or by an event list table. The record also holds realtime
 * and history switches, column visibility flags, an optional listener code, and the shared
 * location and dashboard fields. The two-argument constructor accepts a partial parameter table,
 * and the five-argument one fills in only the filter and the three mode switches on top of it. The
 * answer format returns one listener code.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Opens an event log showing the events of an event filter or of a list of events (context and
 * event name pairs), as they come and/or from history. The answer holds the code of the event
 * listener the caller registered.
 */
public class ShowEventLog extends GenericActionCommand
{
  public static final String CMD_SHOW_EVENT_LOG = "showEventLog";
  
  public static final String CF_EVENT_FILTER = "eventFilter";
  public static final String CF_EVENT_LIST = "eventList";
  public static final String CF_SHOW_REALTIME = "showRealtime";
  public static final String CF_SHOW_HISTORY = "showHistory";
  public static final String CF_PRELOAD_HISTORY = "preloadHistory";
  public static final String CF_SHOW_CONTEXT_FIELD = "showContextField";
  public static final String CF_SHOW_EVENT_FIELD = "showEventField";
  public static final String CF_SHOW_LEVEL_FIELD = "showLevelField";
  public static final String CF_SHOW_ACK_FIELD = "showAckField";
  public static final String CF_SHOW_REACTIVATE_FIELD = "showReactivateField";
  /**
   * An integer field, of the same type as RF_LISTENER_CODE in the answer format.
   */
  public static final String CF_CUSTOM_LISTENER_CODE = "customListenerCode";
  
  public static final String RF_LISTENER_CODE = "listenerCode";
  
  public static final TableFormat CFT_SHOW_EVENT_LOG = new TableFormat(1, 1);
  static
  {
    CFT_SHOW_EVENT_LOG.addField("<" + CF_EVENT_FILTER + "><S><F=N>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_EVENT_LIST + "><T><F=N>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_REALTIME + "><B><A=1>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_HISTORY + "><B><A=1>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_PRELOAD_HISTORY + "><B><A=1>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_CONTEXT_FIELD + "><B><A=1>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_EVENT_FIELD + "><B><A=1>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_LEVEL_FIELD + "><B><A=1>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_ACK_FIELD + "><B>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_REACTIVATE_FIELD + "><B>");
    CFT_SHOW_EVENT_LOG.addField("<" + CF_CUSTOM_LISTENER_CODE + "><I><F=N>");
    CFT_SHOW_EVENT_LOG.addField("<" + FIELD_LOCATION + "><T><F=N>");
    CFT_SHOW_EVENT_LOG.addField("<" + FIELD_DASHBOARD + "><T><F=N>");
  }
  
  public static final TableFormat RFT_SHOW_EVENT_LOG = new TableFormat(1, 1, "<" + RF_LISTENER_CODE + "><I><F=N>");
  
  /**
   * Parameters may hold only some of the fields of CFT_SHOW_EVENT_LOG; the others keep their
   * defaults.
   */
  public ShowEventLog(String title, DataTable parameters)
  {
    super(CMD_SHOW_EVENT_LOG, title, createParameters(CFT_SHOW_EVENT_LOG, parameters), null);
  }
  
  /**
   * The events of the event filter context at the given path.
   */
  public ShowEventLog(String title, String eventFilter, boolean showRealtime, boolean showHistory, boolean preloadHistory)
  {
    // this(title, null) comes first so that the record exists. CF_EVENT_LIST is not written here,
    // so a log built this way names its events only through the filter.
    this(title, null);
    getParameters().rec().setValue(CF_EVENT_FILTER, eventFilter);
    // The three switches overwrite the format's values for showRealtime, showHistory and
    // preloadHistory, and column flags such as showAckField are left untouched.
    getParameters().rec().setValue(CF_SHOW_REALTIME, showRealtime);
    getParameters().rec().setValue(CF_SHOW_HISTORY, showHistory);
    getParameters().rec().setValue(CF_PRELOAD_HISTORY, preloadHistory);
  }
}
