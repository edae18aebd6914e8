/*
 * Groups machines by the string in each record's variable column: every record goes with the
 * environment to MachineCreator, and the machine it returns is appended to that variable's list.
 * The lists are LinkedLists filled in iteration order, so a variable's machines keep the order in
 * which the table yields its records.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Cto {

    private final MachineCreator machineCreator;

    public Cto(MachineCreator aMachineCreator) {
        machineCreator = aMachineCreator;
    }

    public Map<String, List<Machine>> buildMachines(DataTable aDataTable, AggreGateEnvironment anAggregateEnvironment) {
        Log.GRANULATION.trace("  Building machines by " + aDataTable + " in " + anAggregateEnvironment.getContextPath() + " ...");
        Map<String, List<Machine>> machinesByVariable = new HashMap<String, List<Machine>>();

        for (DataRecord each : aDataTable) {
            // A record with no variable value gives a null key, which HashMap accepts like any
            // other key.
            String variable = each.getString("variable");
            Log.GRANULATION.trace("  ... processing " + variable);
            List<Machine> machines = machinesByVariable.get(variable);

            // The list is registered before the machine is created, so a variable whose records
            // all yield null still maps to an empty list.
            if (machines == null) {
                machines = new LinkedList<Machine>();
                machinesByVariable.put(variable, machines);
            }

            Machine machine = machineCreator.createFromWithin(each, anAggregateEnvironment);
            Log.GRANULATION.trace("  ... created machine " + machine);

            // Null results are skipped, so no list ever holds a null machine.
            if (machine == null)
                continue;

            machines.add(machine);
        }

        return machinesByVariable;
    }

}
