/*
 * Bundles one editable child context with the caller controller used for calls made on it, and
 * forwards event-definition lookups, additions, removals and granule-updated events to that
 * context. The event DAO and the context manager are both reached by casting the context's manager
 * to ServerContextManager, so that context must be run by a server context manager. Both fields
 * are final and set only in the constructor.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.context.EditableChildContext;

public class AggreGateEnvironment {

    private final CallerController callerController;
    private final EditableChildContext context;

    /**
     * The same name is used to fire granule updates and, as the setup tests show, to look up the
     * event definition registered on a new device.
     */
    public static final String E_GRANULE_UPDATED = "granuleUpdated";

    public AggreGateEnvironment(EditableChildContext anEditableChildContext, CallerController aCallerController) {
        context = anEditableChildContext;
        callerController = aCallerController;
    }

    public EditableChildContext getContext() {
        return context;
    }

    public CallerController getCallerController() {
        return callerController;
    }

    public EventDao getEventDao() {
        // A manager of any other type makes this cast throw ClassCastException before a DAO is
        // reached.
        return ((ServerContextManager) context.getContextManager()).getDaoFactory().getEventDao();
    }

    public ServerContextManager getContextManager() {
        return (ServerContextManager) context.getContextManager();
    }

    public String getContextPath() {
        return context.getPath();
    }

    public EventDefinition getEventDefinition(String eventNameString) {
        // Lookups pass the stored caller controller, while the add and remove calls below pass
        // none.
        return getContext().getEventDefinition(eventNameString, getCallerController());
    }

    public void removeEventDefinition(String eventNameString) {
        context.removeEventDefinition(eventNameString);
    }

    public void addEventDefinition(EventDefinition anEventDefinition) {
        context.addEventDefinition(anEventDefinition);
    }

    public void fireGranuleUpdated(Granule aGranule) {
        // level 2 is the informational event level
        context.fireEvent(E_GRANULE_UPDATED, EventLevel.INFO, callerController, aGranule.asDataTable());
    }

}
