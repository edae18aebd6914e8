/*
 * Wraps one stored event as a granule. sinter merges a new DataTable into the event's data through
 * the SinterPlant, and issueTo stores the event through a Consumer and then notifies the
 * environment. asDataTable and the static format describe the granule-updated notification as a
 * one-record table with name, timestamp and value fields.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

public class Granule {
    
    private final SinterPlant sinterPlant;
    private final Event event;
    private final EventDefinition eventDefinition;
    private final AggreGateEnvironment environment;

    public Granule(
        SinterPlant aSinterPlant,
        Event anEvent,
        EventDefinition anEventDefinition,
        AggreGateEnvironment anAggreGateEnvironment
    ) {
        sinterPlant = aSinterPlant;
        event = anEvent;
        eventDefinition = anEventDefinition;
        environment = anAggreGateEnvironment;
    }

    /**
     * Replaces the event's data with whatever the plant returns for the incoming value and the
     * event, so the event holds the merged result before it is issued.
     */
    public void sinter(DataTable value) {
        
        DataTable newValue = sinterPlant.sinterInto(value, event);
        
        event.setData(newValue);
        
    }

    public void issueTo(Consumer aConsumer) {
        // Storing comes first. If it throws GranuleStoringFailure, fireGranuleUpdated is skipped
        // and the failure is only logged, so the caller gets no exception for it.
        try {
        aConsumer.store(event, eventDefinition);
            environment.fireGranuleUpdated(this);
        }
        catch (GranuleStoringFailure ex) {
            Log.GRANULATION.warn("Exception while storing granule " + this + " (" + event + ") as " + eventDefinition, ex);
        }
    }
    
    public SinterPlant getSinterPlant() {
        return sinterPlant;
    }
    
    public Event getEvent() {
        return event;
    }
    
    public EventDefinition getEventDefinition() {
        return eventDefinition;
    }
    
    public DataTable asDataTable() {
        // Anonymous subclass whose initializer fills the fields after the DataRecord constructor
        // has applied EFT_GRANULE_UPDATED, so each key used here must be a field of that format.
        DataRecord record = new DataRecord(EFT_GRANULE_UPDATED) {
            {
                setValue(EF_NAME, getEventDefinition().getName());
                setValue(EF_TIMESTAMP, getEvent().getCreationtime());
                setValue(EF_VALUE, getEvent().getData());
            }
        };
        return record.wrap();
    }
    
    public static final String EF_NAME = "name";
    public static final String EF_TIMESTAMP = "timestamp";
    public static final String EF_VALUE = "value";

    /**
     * The field labels are looked up through Lsres when the class is loaded.
     */
    public static final TableFormat EFT_GRANULE_UPDATED = new TableFormat(1, 1) {
        {
            addField(FieldFormat.create(EF_NAME, FieldFormat.STRING_FIELD, Lsres.get().getString("grnGranuleUpdatedName")));
            addField(FieldFormat.create(EF_TIMESTAMP, 'D', Lsres.get().getString("grnGranuleUpdatedTimestamp")));
            addField(FieldFormat.create(EF_VALUE, FieldFormat.DATATABLE_FIELD, Lsres.get().getString("grnGranuleUpdatedValue")));
        }
    };

    /**
     * Builds a new definition on every call, named granuleUpdated, with EFT_GRANULE_UPDATED as its
     * format.
     */
    public static EventDefinition createGranuleUpdatedEvent() {
        return new EventDefinition("granuleUpdated", EFT_GRANULE_UPDATED, Lsres.get().getString("grnGranuleUpdatedEvent"), "system");
    }

}
