/*
 * Handles a show-event-log command: reads an event list, display flags, a listener code and a
 * window location from the first parameter record, builds an event-log grid with
 * EventLogUIProducer and places it on a dashboard. Closing the grid shuts down the producer's
 * sections. With history off the response carries the listener code; with history on it carries no
 * data.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.linkserver.web.eventlog.EventLogUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.Dashboard;
import com.renretec.web.model.Grid;
import com.renretec.web.model.Renderable;

/*
 * Executor for ShowEventLog command.
 */
public class ShowEventLogExecutor extends WebExecutor
{
    /* Constructors */
    
    public ShowEventLogExecutor()
    {
        super("showEventLog");
    }
    
    /* Implementation methods */
    
    @Override
    public ActionResponse execute(ActionCommand cmd)
    {
        // Assumes every command routed here is a GenericActionCommand instance.
        GenericActionCommand gcmd = (GenericActionCommand)cmd;
        String title = gcmd.getTitle();
        DataRecord parameterRecord = gcmd.getParameters().rec();
        DataTable eventList = parameterRecord.getDataTable("eventList");
        boolean showRealtime = parameterRecord.getBoolean("showRealtime");
        boolean showHistory = parameterRecord.getBoolean("showHistory");
        boolean showContextField = parameterRecord.getBoolean("showContextField");
        boolean showEventField = parameterRecord.getBoolean("showEventField");
        boolean showLevelField = parameterRecord.getBoolean("showLevelField");
        boolean showAckField = parameterRecord.getBoolean("showAckField");
        Integer customListenerCode = parameterRecord.getInt("customListenerCode");      
        
        DataTable locationData = parameterRecord.getDataTable("location");
        // location stays effectively final because the anonymous Runnable below captures it.
        WindowLocation location = ActionHelper.readWindowLocation(locationData);
        
        final SessionContext sc = getSessionContext();
        // The constructor takes showHistory before showRealtime, the reverse of the order they are
        // read above.
        final EventLogUIProducer eventLogUIProducer = new EventLogUIProducer(sc, eventList, customListenerCode, showHistory, showRealtime);
        eventLogUIProducer.setShowFilters(false);
        final Grid grid = eventLogUIProducer.execute();
        grid.setTitle(title);
        
        // Shuts down the producer's sections when the grid closes, so they do not outlive the
        // window.
        grid.addCloseListener(new Renderable.RenderableClosedListener()
        {
            @Override
            public void renderableClosed()
            {
                eventLogUIProducer.shutdownSections();
            }
        });
        
        // The dashboard is changed inside lockAndExecute, and render is called only once that call
        // returns.
        getSessionContext().lockAndExecute(new Runnable()
        {
            @Override
            public void run()
            {
                Dashboard.Constraints constraints = ActionHelper.getWindowConstraints(location);
                Utilities.show(sc, grid, location.getDashboardName(), location.getDashboardDescription(), constraints, location.getIndex());
            }
        });
        sc.render();
        
        // Example: history off and listener code 5 give a one-record table holding 5; history on
        // gives null response data.
        return new GenericActionResponse((showHistory ? null : createResponseData(customListenerCode)  ), false, cmd.getRequestId());
    }
    
    /* Utility methods */
    
    public static DataTable createResponseData(int listenerCode)
    {
        // The record takes the table's format first, and then the listener code is added as its
        // value.
        DataTable respTable = new DataTable(ShowEventLog.RFT_SHOW_EVENT_LOG);
        DataRecord dr = respTable.addRecord();
        dr.cloneFormatFromTable();
        dr.addInt(listenerCode);
        return respTable;
    }
}
