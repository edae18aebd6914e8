/*
 * Applies single track events to the session's trackers editor and offers a static helper that
 * builds a display-ready trackers table for one context. handle skips sessions whose frame model
 * has no trackers editor. Otherwise it lets TrackersHelper update the editor's value storage under
 * the session lock and renders within a committed rendering session. prepareTrackersTable is also
 * used by RecreateTrackersListener to build the full table.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.TrackersHelper;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.web.SessionContext;
import com.renretec.web.model.WebDataTableEditor;

public class TrackEventListener extends WebContextEventListener {
 private SessionContext sessionContext;
    

    /**
     * Default value of the serverName field in the trackers format, read once at class load and
     * passed to every processTrackEvent call.
     */
    private static final String SERVER_NAME = (String) TrackersHelper.TRACKERS_FORMAT.getField("serverName").getDefaultValue();

    public TrackEventListener(SessionContext sessionContext) {
        super(sessionContext);
        this.sessionContext = sessionContext;
    }

    @Override
    public void handle(Event event) throws EventHandlingException {
        WebDataTableEditor oldTrackers = sessionContext.getFrameModel().getTrackers();

        // Checked before the rendering session is opened, so a session without a trackers editor
        // starts no rendering session at all.
        if (oldTrackers == null) {
            return;
        }

        sessionContext.startRenderingSession("trackersChange");
        
        try {
            sessionContext.lockAndExecute(new Runnable() {
                @Override
                public void run() {
                    // The editor is fetched again inside the lock instead of reusing oldTrackers,
                    // so the update goes to whatever editor the frame model holds at that moment.
                    WebDataTableEditor trackersDTE = sessionContext.getFrameModel().getTrackers();
                    TrackersHelper.processTrackEvent(trackersDTE.getValueStorage(), event, SERVER_NAME);
                }
            });

            sessionContext.render();
        }
        finally {
            sessionContext.commitRenderingSession();
        }
    }

    public static DataTable prepareTrackersTable(Context trackersContext, CallerController caller) throws ContextException {
        DataTable trackersData = readTrackersTable(trackersContext, caller);
        TableFormat ft = trackersData.getFormat().clone();
        // Hiding is done on a copy of the format, and the rows are then copied into a new table
        // built on that copy.
        ft.getField("serverDescription").setHidden(true);
        DataTable result = new DataTable(ft);

        DataTableReplication.copy(trackersData, result);
        return result;
    }

    private static DataTable readTrackersTable(Context trackersContext, CallerController caller) throws ContextException {
        return trackersContext.callFunction("trackers", caller).clone();
    }

}
