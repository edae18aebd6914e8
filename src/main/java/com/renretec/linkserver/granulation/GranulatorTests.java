/*
 * Checks that Granulator asks its Supplier for the granules that match a variable definition, a
 * timestamp and an environment, has those granules sinter the incoming DataTable, and issues the
 * result to its Consumer. It also checks that a null answer from the Supplier ends the call
 * without an exception. JUnit creates a fresh instance for each test, so the mocks held in fields
 * never carry stubs from one test to another.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Date;

import org.junit.Test;
import org.mockito.ArgumentMatcher;

import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class GranulatorTests {
    
    @Test
    public void testGranulatesDataTable() throws Exception {
        
        DataTable value = mock(DataTable.class);
        
        VariableDefinition variableDefinition = mock(VariableDefinition.class);
        Date timestamp = mock(Date.class);

        AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
        
        Dragade granules = mock(Dragade.class);
        
        // The timestamp argument is matched by the Date it wraps, because granulateAsAtWithin
        // receives a bare Date while the supplier receives a Timestamp.
        when(supplier.supplyGranulesForAtWithin(same(variableDefinition), timestampOn(timestamp), same(environment)))
                .thenReturn(granules);
        
        sud.granulateAsAtWithin(value, variableDefinition, timestamp, environment);
        
        verify(granules).sinter(value);
        verify(granules).issueTo(consumer);
        
    }
    
    /**
     * Returns the placeholder that argThat gives back, so this helper works only inline, as an
     * argument inside when(...) or verify(...).
     */
    static Timestamp timestampOn(Date aDate) {
        return argThat(new TimestampWithValue(aDate));
    }
    
    static class TimestampWithValue implements ArgumentMatcher<Timestamp> {
        
        private final Date date;
        
        public TimestampWithValue(Date aDate) {
            date = aDate;
        }
        
        @Override
        public boolean matches(Timestamp aTimestamp) {
            // This is an identity comparison, so only the very Date instance given to the test
            // matches, not an equal one.
            return aTimestamp.value() == date;
        }
        
    }
    
    @Test
    public void testStopsIfNoDragade() throws Exception {

        DataTable value = mock(DataTable.class);
        
        VariableDefinition variableDefinition = mock(VariableDefinition.class);
        Date timestamp = mock(Date.class);

        AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
        
        // With null stubbed, this test passes as long as granulateAsAtWithin returns without
        // throwing, and it verifies no interaction.
        when(supplier.supplyGranulesForAtWithin(same(variableDefinition), timestampOn(timestamp), same(environment)))
                .thenReturn(null);
        
        sud.granulateAsAtWithin(value, variableDefinition, timestamp, environment);
        
    }
    
    private final Supplier supplier = mock(Supplier.class);
    private final Consumer consumer = mock(Consumer.class);
    
    /**
     * Declared after supplier and consumer, so field initialization, which runs in source order,
     * hands it non-null mocks.
     */
    Granulator sud = new Granulator(supplier, consumer);

}
