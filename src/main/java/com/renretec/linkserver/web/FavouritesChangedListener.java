/*
 * Rebuilds the session's favourites editor whenever a favourites event arrives, by reading every
 * context that matches the favourites mask and merging their rows into one table. The handler
 * opens a rendering session and builds the merged table before taking any lock. It then swaps the
 * table into the frame model's favourites editor under lockAndExecute and renders. The finally
 * block commits the rendering session on every exit, including the early return after a failed
 * context read.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.FavouritesHelper;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.FrameModel;
import com.renretec.web.model.WebDataTableEditor;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The listener that updates favaurites table of current server
 * whenever remote side of favaurites changes
 */
public class FavouritesChangedListener extends WebContextEventListener {
    private final SessionContext sessionContext;
    
    public FavouritesChangedListener(SessionContext sessionContext) {
        super(sessionContext);
        
        this.sessionContext = sessionContext;
    }

    @Override
    public void handle(Event event) throws EventHandlingException {
        sessionContext.startRenderingSession("favouritesChange");
        
        try {
            CallerController caller = getCallerController();
            
            // Final so the Runnable below can capture it; rows from all contexts are appended
            // here, so with no matching contexts the editor is reset to an empty table.
            final DataTable fCommonData = new DataTable(FavouritesHelper.FAVOURITES_SHORT_FORMAT);
            // The "*" wildcard makes the mask match the favourites context of any name, and the
            // mask is then expanded against the server's context manager with this listener's
            // caller.
            String mask = ContextUtils.favouritesContextName("*");
            List<Context> fContexts = ContextUtils.expandMaskToContexts(mask, (ContextManager)Server.getContextManager(), caller, false);
            try {
                for (Context fContext : fContexts) {
                    DataTable fData = FrameModel.getFavouritesData(fContext, caller);
                    for (DataRecord dr : fData) {
                        fCommonData.addRecord(dr);
                    }
                }
            }
            catch (ContextException e) {
                Logger.getLogger("ag.web").warn("Failed to update faivourites table: " + e.getMessage(), e);
                // A read failure leaves the editor's current table untouched and is only logged;
                // the finally block still commits the rendering session.
                return;
            }
            
            // The table is already complete here, so the session lock is held only for the swap
            // and reinit, not for the context reads.
            sessionContext.lockAndExecute(new Runnable() {

                @Override
                public void run() {
                    WebDataTableEditor favDTE = sessionContext.getFrameModel().getFavourites();
                    favDTE.getEditorModel().changeTable(fCommonData);
                    favDTE.reinit();
                }

            });
            sessionContext.render();
        }
        finally {
            sessionContext.commitRenderingSession();
        }
    }

}
