/*
 * Toolbar action that empties the event log model and then rebuilds the history table from it.
 * Both collaborators are required at construction and never change, and the label and icon come
 * from resource lookups.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

import org.apache.log4j.Logger;

class ClearLogAction extends GenericToolbarAction {
    private final EventLogModel eventLogModel;
    private final WebDataTableEditor historyTable;

    public ClearLogAction(EventLogModel eventLogModel, WebDataTableEditor historyTable) {
        if (eventLogModel == null)
            throw new NullPointerException();

        if (historyTable == null)
            throw new NullPointerException();

        this.eventLogModel = eventLogModel;
        this.historyTable = historyTable;

        String title = Cres.get().getString("elClearTooltip");
        setTitle(title);
        // The same localized string serves as both title and description.
        setDescription(title);
        setIcon(ResourceManager.getIconPath("el_clear"));
    }

    @Override
    public void actionPerformed(WebActionEvent e) {
        // If clearing throws, the error is logged and the method returns early, so the table is
        // not rebuilt and keeps its previous rows.
        try {
            eventLogModel.clearEventList();
        } catch (Exception ex) {
            Logger.getLogger("ag.web").error("Error loading history", ex);
            return;
        }

        // This runs only after a successful clear, so the table is built from the model's emptied
        // state.
        EventLogUIProducer.rebuildEventsTable(eventLogModel, historyTable);
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

}
