/*
 * Turns a granulators data table into one Manufactory per variable: Cto groups machines by
 * variable name, then ManufactoryCreator builds a Manufactory from each group. The result is a new
 * HashMap with the same keys as Cto's map, so a variable whose rows produced no machines still
 * gets a Manufactory built from an empty list.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ceo {

    private final Cto cto;
    private final ManufactoryCreator manufactoryCreator;

    public Ceo(Cto aCto, ManufactoryCreator aManufactoryCreator) {
        cto = aCto;
        manufactoryCreator = aManufactoryCreator;
    }

    public Map<String, Manufactory> buildManufactories(DataTable granulatorsDataTable, AggreGateEnvironment anAggreGateEnvironment) {
        Map<String, Manufactory> manufactories = new HashMap<String, Manufactory>();
        Map<String, List<Machine>> machinesByVariable = cto.buildMachines(granulatorsDataTable, anAggreGateEnvironment);

        for (String each : machinesByVariable.keySet())
            manufactories.put(each, manufactoryCreator.create(machinesByVariable.get(each)));

        return manufactories;
    }

}
