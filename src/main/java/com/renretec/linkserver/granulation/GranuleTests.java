/*
 * Checks Granule against mocks. sinter must pass the value and the event to the SinterPlant and
 * put the plant's result back into the event. issueTo must store the event with its definition and
 * report the granule itself to the environment.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;

import org.junit.Test;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class GranuleTests {
    
    @Test
    public void testUpdatesEventWhenIsBeingUpdated() throws Exception {
        
        DataTable value = mock(DataTable.class);
        DataTable newValue = mock(DataTable.class);
        
        // Separate mocks for value and newValue show that the event receives the plant's output
        // rather than the input.
        when(sinterPlant.sinterInto(value, event)).thenReturn(newValue);
        
        sud.sinter(value);
        
        verify(sinterPlant).sinterInto(value, event);
        verify(event).setData(newValue);
        
    }
    
    @Test
    public void testStoresEventInAConsumerWhenIssuesToIt() throws GranuleStoringFailure {
        sud.issueTo(consumer);
        verify(consumer).store(event, eventDefinition);
    }
    
    @Test
    public void testFiresGranuleUpdatedEventWhenIssuesToIt() throws Exception {
        
        sud.issueTo(consumer);
        
        // Passes because the mocked store throws nothing; a GranuleStoringFailure would skip this
        // notification.
        verify(environment).fireGranuleUpdated(sud);
        
    }

    private final SinterPlant sinterPlant = mock(SinterPlant.class);
    private final Event event = mock(Event.class);
    private final EventDefinition eventDefinition = mock(EventDefinition.class);
    private final Consumer consumer = mock(Consumer.class);
    private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
    Granule sud = new Granule(
        sinterPlant,
        event,
        eventDefinition,
        environment
    );

}
