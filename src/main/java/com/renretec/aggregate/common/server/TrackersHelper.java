/*
 * Defines the columns of the clients' trackers table and keeps the table current as track events
 * arrive. A caller passes each event with the server it came from. processTrackEvent rebuilds the
 * tracker's path from the event and writes the event's fields into the matching row through the
 * editor storage. Rows are never added or removed here, so the table must already hold one row per
 * tracker.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.client.DataTableEditorHelper.DTEValueStorage;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.Util;

/**
 * The table of trackers that clients show (the output of the "trackers" function, with the server
 * each tracker comes from), and its update by the "track" events of the trackers contexts.
 */
public class TrackersHelper
{
  /**
   * Equal to TrackersContextConstants.E_TRACK, the event this class consumes.
   */
  public static final String E_TRACK = "track";
  
  public static final String FIELD_SERVER_NAME = "serverName";
  public static final String FIELD_SERVER_DESCRIPTION = "serverDescription";
  public static final String FIELD_PATH = "path";
  /**
   * FIELD_NAME is not a column of TRACKERS_FORMAT; it is read only from the event record, to build
   * the row's path.
   */
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_VALUE = "value";
  public static final String FIELD_STATUS = "status";
  public static final String FIELD_COLOR = "color";
  public static final String FIELD_HIDDEN = "hidden";
  
  public static final TableFormat TRACKERS_FORMAT = new TableFormat();
  
  /**
   * Fills the shared format once, when the class loads; each column description is looked up
   * through Cres at that moment.
   */
  static
  {
    TRACKERS_FORMAT.addField("<" + FIELD_SERVER_NAME + "><S><F=H><A=><D=" + Cres.get().getString("server") + ">");
    TRACKERS_FORMAT.addField("<" + FIELD_SERVER_DESCRIPTION + "><S><F=N><D=" + Cres.get().getString("server") + ">");
    TRACKERS_FORMAT.addField("<" + FIELD_PATH + "><S><F=H><D=" + Cres.get().getString("path") + ">");
    TRACKERS_FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><D=" + Cres.get().getString("tracker") + ">");
    TRACKERS_FORMAT.addField("<" + FIELD_VALUE + "><S><F=N><D=" + Cres.get().getString("value") + ">");
    TRACKERS_FORMAT.addField("<" + FIELD_STATUS + "><S><F=N><D=" + Cres.get().getString("status") + ">");
    TRACKERS_FORMAT.addField("<" + FIELD_COLOR + "><C><F=NH><D=" + Cres.get().getString("color") + ">");
    TRACKERS_FORMAT.addField("<" + FIELD_HIDDEN + "><B><F=H><D=" + Cres.get().getString("hidden") + ">");
  }
  
  /**
   * Applies a "track" event to the row of its tracker: the row whose server is the given one and
   * whose path is the tracker's (the trackers context of the event, then the tracker name).
   * 
   * @return true if a row was found
   */
  public static boolean processTrackEvent(DTEValueStorage storage, Event event, String serverName)
  {
    DataTable data = event.getData();
    if (data == null || data.getRecordCount() == 0)
    {
      return false;
    }
    
    DataRecord ev = data.rec();
    // The path joins the event's context and the tracker name with a dot: context "a.trackers" and
    // name "cpu" give "a.trackers.cpu". This must equal the row's path field exactly.
    String path = event.getContext() + "." + ev.getString(FIELD_NAME);
    
    DataTable table = storage.getDataTable();
    // Only the first row matching both server and path is updated, because the loop returns there.
    for (int i = 0; i < table.getRecordCount(); i++)
    {
      DataRecord rec = table.getRecord(i);
      if (Util.equals(rec.getString(FIELD_SERVER_NAME), serverName) && Util.equals(rec.getString(FIELD_PATH), path))
      {
        storage.setValue(i, FIELD_DESCRIPTION, ev.getString(FIELD_DESCRIPTION));
        storage.setValue(i, FIELD_VALUE, ev.getString(FIELD_VALUE));
        storage.setValue(i, FIELD_STATUS, ev.getString(FIELD_STATUS));
        // Color is copied as a raw value and hidden as a boolean, the other three as strings. All
        // of them go through storage.setValue with the row index i of the storage's own table.
        storage.setValue(i, FIELD_COLOR, ev.getValue(FIELD_COLOR));
        storage.setValue(i, FIELD_HIDDEN, ev.getBoolean(FIELD_HIDDEN));
        return true;
      }
    }
    return false;
  }
}
