/*
 * Reads the event log options from the command's record and builds and starts the EventLog on the
 * Swing thread through DefaultExecutors.invokeAndWait. It then shows the log in an internal frame
 * under the event log frame key. The answer carries a table only when history is off; with history
 * on it is empty.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.component.eventlog.EventLog;

import java.util.concurrent.Callable;

/**
 * Shows an event log of the command's events (or of its event filter) in a frame. Without history
 * the answer carries the listener code the realtime events come under.
 */
public class ShowEventLogExecutor extends AbstractCommandExecutor
{
  public ShowEventLogExecutor()
  {
    super(ShowEventLog.CMD_SHOW_EVENT_LOG);
  }
  
  @Override
  public GenericActionResponse execute(final Operation originator, GenericActionCommand cmd)
  {
    final DataRecord rec = cmd.getParameters().rec();
    // When the record has an event list table, that list decides which events are logged and the
    // event filter string is not read at all.
    final DataTable eventList = rec.getDataTable(ShowEventLog.CF_EVENT_LIST);
    final boolean showRealtime = rec.getBoolean(ShowEventLog.CF_SHOW_REALTIME);
    final boolean showHistory = rec.getBoolean(ShowEventLog.CF_SHOW_HISTORY);
    // May be null; it is passed to the log as given and echoed back in the answer.
    final Integer customListenerCode = rec.getInt(ShowEventLog.CF_CUSTOM_LISTENER_CODE);
    
    EventLog eventLog = DefaultExecutors.invokeAndWait(new Callable<EventLog>()
    {
      @Override
      public EventLog call()
      {
        AggreGateDeviceController controller = DefaultExecutors.getController(originator);
        boolean showContextField = rec.getBoolean(ShowEventLog.CF_SHOW_CONTEXT_FIELD);
        boolean showEventField = rec.getBoolean(ShowEventLog.CF_SHOW_EVENT_FIELD);
        boolean showLevelField = rec.getBoolean(ShowEventLog.CF_SHOW_LEVEL_FIELD);
        boolean showAckField = rec.getBoolean(ShowEventLog.CF_SHOW_ACK_FIELD);
        EventLog eventLog = eventList != null ? new EventLog(controller, new EntityList(eventList), showRealtime, showHistory, showContextField, showEventField, showLevelField, true,
            showAckField, customListenerCode) : new EventLog(controller, rec.getString(ShowEventLog.CF_EVENT_FILTER), showRealtime, showHistory, showContextField, showEventField,
                showLevelField, true, showAckField, customListenerCode);
        // Started before the frame is shown; the record's preload-history flag is handed to start.
        eventLog.start(rec.getBoolean(ShowEventLog.CF_PRELOAD_HISTORY));
        return eventLog;
      }
    });
    
    DefaultExecutors.showFrame(InternalFrame.FRAME_KEY_EVENTLOG, cmd.getTitle(), eventLog, cmd, InternalFrame.SIZE_EVENT_LOG, "cl_event_log");
    
    DataTable response = null;
    if (!showHistory)
    {
      response = new SimpleDataTable(ShowEventLog.RFT_SHOW_EVENT_LOG);
      // One record holding the listener code exactly as received, null included.
      response.addRecord().addInt(customListenerCode);
    }
    return new GenericActionResponse(response, false, cmd.getRequestId());
  }
}
