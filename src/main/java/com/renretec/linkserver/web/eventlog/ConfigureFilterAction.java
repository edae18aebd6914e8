/*
 * Toolbar action that opens the configuration for the event log's current filter. It resolves the
 * filter's context through the server context manager, using the session's caller controller. It
 * then looks up the action definition named configureFromLog in that context and hands it to
 * ActionHelper to run in the session. The button is enabled only while the model has a current
 * filter with a non-null context.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

class ConfigureFilterAction extends GenericToolbarAction {
    private final EventLogModel eventLogModel;

    public ConfigureFilterAction(EventLogModel eventLogModel) {
        this.eventLogModel = eventLogModel;


        String title = Cres.get().getString("elConfigureFilter");
        setTitle(title);
        setDescription(title);
        setIcon(ResourceManager.getIconPath("el_configure"));

    }

    @Override
    public void actionPerformed(WebActionEvent e) {
        SessionContext sessionContext = e.getSessionContext();

        // Same test as isEnabled, so a call without a usable filter context fails here rather than
        // inside the context lookup.
        if (eventLogModel.getCurrentFilter() == null || eventLogModel.getCurrentFilter().getContext() == null)
            throw new IllegalStateException("Can not configure empty filter properties");

        CallerController caller = sessionContext.getCallerController();

        ServerContext filterContext = Server.getContextManager().get(eventLogModel.getCurrentFilter().getContext(), caller);
        // The caller controller obtained above is used for both the context lookup and this
        // definition lookup.
        ActionDefinition actionDefinition = filterContext.getActionDefinition("configureFromLog", caller);
        ActionHelper.executeAction(sessionContext, null, filterContext, actionDefinition, null);
    }

    @Override
    public boolean isEnabled() {
        if (eventLogModel.getCurrentFilter() == null || eventLogModel.getCurrentFilter().getContext() == null)
            return false;

        return true;
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

}
