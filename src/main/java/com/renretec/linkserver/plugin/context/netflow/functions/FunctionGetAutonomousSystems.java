/*
 * Defines the getAutonomousSystems function, which always returns a single row with value all and
 * a localized label, and adds no per-system rows. Input uses the shared NetFlow input format, and
 * the parameters are not read.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.Lres;

public class FunctionGetAutonomousSystems extends NetFlowFunctionDefinition{

    public static final String NAME = "getAutonomousSystems";
    public static final String DESCRIPTION = "getAutonomousSystems";

    public FunctionGetAutonomousSystems() {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

        setImplementation(new FunctionImplementation() {
            @Override
            public synchronized DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
                // Columns come from makeOutputDataFormat: value, then description.
                DataTable result = new DataTable(getOutputFormat());
                result.addRecord(new Object[] {
                        "all",
                        Lres.get().getString("allAS")
                });

                return result;
            }
        });
    }

    public static TableFormat makeInputDataFormat() {
        return NetFlowFunctionDefinition.getFunctionInputDataFormat();
    }

    /**
     * Same two string columns as getApplications and getCountries, so all these selection lists
     * share one shape.
     */
    public static TableFormat makeOutputDataFormat() {
        TableFormat format = new TableFormat();

        format.addField(FieldFormat.create("value", 'S', "type"));
        format.addField(FieldFormat.create("description", 'S', "description"));

        return format;
    }
}
