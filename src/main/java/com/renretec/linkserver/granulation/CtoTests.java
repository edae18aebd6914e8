/*
 * Feeds Cto an eight-record table whose variable column repeats three names out of order, with one
 * mocked machine per record, and expects the machines grouped by name in record order.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mockito.Mockito;

public class CtoTests {

    @SuppressWarnings("serial")
    @Test
    public void testBuildsMachinesFromDataTable() {
        // Record i carries this variable; for example records 0, 2 and 6 carry variable1, so
        // variable1 must map to machines 0, 2 and 6 in that order.
        final String[] variablesByRecordNumber = { "variable1", "variable2", "variable1", "variable2", "variable3", "variable2", "variable1", "variable3" };
        final Machine[] machines = new Machine[variablesByRecordNumber.length];

        for (int i = 0; i < variablesByRecordNumber.length; i++)
            machines[i] = Mockito.mock(Machine.class);

        // List equality is positional, so this comparison also checks that each group keeps record
        // order, not just membership.
        final Map<String, List<Machine>> expectedMachines = new HashMap<String, List<Machine>>() {
            {
                put("variable1", Arrays.asList(machines[0], machines[2], machines[6]));
                put("variable2", Arrays.asList(machines[1], machines[3], machines[5]));
                put("variable3", Arrays.asList(machines[4], machines[7]));
            }
        };

        final DataRecord[] records = new DataRecord[variablesByRecordNumber.length];

        for (int i = 0; i < variablesByRecordNumber.length; i++) {
            DataRecord record = Mockito.mock(DataRecord.class);
            // Each record mock reports the same format the table below is created with.
            Mockito.when(record.getFormat()).thenReturn(Granulator.VFT_PROPERTIES);
            Mockito.when(record.getString("variable")).thenReturn(variablesByRecordNumber[i]);
            records[i] = record;
        }

        // Anonymous subclass whose initialiser adds the records in array order after the
        // SimpleDataTable constructor has run.
        DataTable granulationDataTable = new SimpleDataTable(Granulator.VFT_PROPERTIES) {
            {
                for (int i = 0; i < variablesByRecordNumber.length; i++)
                    addRecord(records[i]);
            }
        };
        AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);

        // Each record is stubbed to its own machine, so every machine in the result can be traced
        // to the record that produced it.
        for (int i = 0; i < variablesByRecordNumber.length; i++)
            Mockito.when(machineCreator.createFromWithin(records[i], environment)).thenReturn(machines[i]);

        Map<String, List<Machine>> actualMachines = cto.buildMachines(granulationDataTable, environment);

        MatcherAssert.assertThat(actualMachines, Matchers.is(Matchers.equalTo(expectedMachines)));
    }

    /**
     * Declared before cto so the creator mock already exists when the Cto field initialiser runs.
     */
    private final MachineCreator machineCreator = Mockito.mock(MachineCreator.class);
    Cto cto = new Cto(machineCreator);

}
