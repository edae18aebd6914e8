/*
 * Writes an event under a given definition through the environment's event DAO, after logging the
 * event, its data and its creation time. Any exception thrown while logging or updating is wrapped
 * in GranuleStoringFailure, so callers see a single failure type.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.data.Event;

public class Consumer {

    private final AggreGateEnvironment event;

    public Consumer(AggreGateEnvironment anAggreGateEnvironment) {
        event = anAggreGateEnvironment;
    }

    public void store(Event anEvent, EventDefinition anEventDefinition) throws GranuleStoringFailure {
        try {
            Log.GRANULATION.debug("Storing " + anEvent + " (" + anEvent.getData() + ") as "
                    + anEventDefinition + " at " + anEvent.getCreationtime());
            getDao().updateEvent(anEvent, anEventDefinition);
        } catch (Exception ex) {
            throw new GranuleStoringFailure(ex);
        }
    }

    private EventDao getDao() {
        // The DAO is fetched from the environment on every store call rather than kept in a field.
        return event.getEventDao();
    }

}
