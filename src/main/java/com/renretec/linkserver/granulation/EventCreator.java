/*
 * Builds an Event for a context path and definition with the given level and data, a freshly
 * generated event id and the timestamp's value as creation time. The timestamp must be non-null,
 * since its value is read for the log line before the event is built.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventUtils;

public class EventCreator {

    public Event create(String contextPathString, EventDefinition anEventDefinition, int levelInt, DataTable aDataTable, Timestamp aTimestamp) {
        Log.GRANULATION.debug("Creating event with data " + aDataTable + " at " + aTimestamp.value());

        return new Event(contextPathString, anEventDefinition, levelInt, aDataTable, EventUtils.generateEventId(), aTimestamp.value(), null);
    }

}
