/*
 * Rebuilds the session's trackers editor from scratch when a trackers event arrives. It expands
 * the trackers mask to every matching context and prepares each context's table through
 * TrackEventListener.prepareTrackersTable. It appends all their rows into one table shaped like
 * the editor's current one. The merged table is swapped into the editor under the session lock and
 * the page is rendered, all inside a rendering session that the finally block commits on every
 * exit.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.FrameModel;
import com.renretec.web.model.WebDataTableEditor;

import java.util.List;

public class RecreateTrackersListener extends WebContextEventListener {
    private SessionContext sessionContext;

    /**
     * Holds the merged table between the build loop and the Runnable that installs it; it is
     * replaced on each handle call.
     */
    private DataTable tCommonData;

    public RecreateTrackersListener(SessionContext sessionContext) {
        super(sessionContext);
        
        this.sessionContext = sessionContext;
    }

    @Override
    public void handle(Event event) throws EventHandlingException {
        sessionContext.startRenderingSession("trackersChange");
        
        try {
            FrameModel frameModel = sessionContext.getFrameModel();

            // With no frame model there is no editor to refresh; the finally block still commits
            // the rendering session.
            if (frameModel == null) {
                return;
            }

            final WebDataTableEditor trackersDTE = frameModel.getTrackers();

            String mask = ContextUtils.trackersContextName("*");
            List<Context> trackerContexts = ContextUtils.expandMaskToContexts(mask, (ContextManager)Server.getContextManager(), getCallerController(), false);

            // Cloning the editor's format gives the new table the same columns as the table it
            // will replace.
            tCommonData = new DataTable(trackersDTE.getEditorModel().getDataTable().getFormat().clone());

            try {
                for (Context trackersContext : trackerContexts) {
                    DataTable dt = TrackEventListener.prepareTrackersTable(trackersContext, getCallerController());

                    if (tCommonData == null) {
                        tCommonData = dt;
                    }
                    else {
                        for (DataRecord dr : dt) {
                            tCommonData.addRecord(dr);
                        }
                    }
                }

                sessionContext.lockAndExecute(new Runnable() {
                    @Override
                    public void run() {
                        trackersDTE.getEditorModel().changeTable(tCommonData);
                        trackersDTE.reinit();
                    }
                });

                sessionContext.render();
            } catch (ContextException ex) {
                // A context failure is passed up as an EventHandlingException rather than only
                // logged, and the editor keeps its old table because the swap is never reached.
                throw new EventHandlingException("Faied to refresh trackers table: " + ex.getMessage(), ex);
            }
        }
        finally {
            sessionContext.commitRenderingSession();
        }
    }
}
