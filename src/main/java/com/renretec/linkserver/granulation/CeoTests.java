/*
 * Tests Ceo wiring with mocks only: Cto is stubbed to return three named machine lists, the
 * creator is stubbed once per list, and the result must equal the expected manufactories key for
 * key.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mockito.Mockito;

public class CeoTests {

    @SuppressWarnings({ "serial", "unchecked" })
    @Test
    public void testBuildsManufactoriesFromDataTable() {
        // Anonymous HashMap subclasses filled in instance initialisers, hence the serial warning;
        // map equality still compares only entries.
        final Map<String, Manufactory> expectedManufactories = new HashMap<String, Manufactory>() {
            {
                put("variable1", Mockito.mock(Manufactory.class, "manufactory1"));
                put("variable2", Mockito.mock(Manufactory.class, "manufactory2"));
                put("variable3", Mockito.mock(Manufactory.class, "manufactory3"));
            }
        };

        // Each list is a separate named mock, and a mock's equals is identity, so the creator
        // stubs below can tell the three lists apart.
        final Map<String, List<Machine>> machinesByVariable = new HashMap<String, List<Machine>>() {
            {
                put("variable1", Mockito.mock(List.class, "machines1"));
                put("variable2", Mockito.mock(List.class, "machines2"));
                put("variable3", Mockito.mock(List.class, "machines3"));
            }
        };

        AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);

        Mockito.when(cto.buildMachines(granulationDataTable, environment)).thenReturn(machinesByVariable);

        // One stub per variable ties each machine list to the manufactory expected under the same
        // key; a mismatched pairing would fail the final equality.
        for (String each : machinesByVariable.keySet())
            Mockito.when(manufactoryCreator.create(machinesByVariable.get(each))).thenReturn(expectedManufactories.get(each));

        Map<String, Manufactory> actualManufactories = ceo.buildManufactories(granulationDataTable, environment);

        MatcherAssert.assertThat(actualManufactories, Matchers.is(Matchers.equalTo(expectedManufactories)));
    }

    /**
     * JUnit makes a fresh test instance for every test method, so these mocks and their stubs
     * never leak between tests.
     */
    private final DataTable granulationDataTable = Mockito.mock(DataTable.class);
    private final ManufactoryCreator manufactoryCreator = Mockito.mock(ManufactoryCreator.class);
    private final Cto cto = Mockito.mock(Cto.class);
    /**
     * Field initialisers run in textual order, so cto and manufactoryCreator are already set when
     * Ceo is built, and stubs added later in the test still reach it.
     */
    Ceo ceo = new Ceo(cto, manufactoryCreator);

}
