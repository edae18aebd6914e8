/*
 * Defines the getApplications function, which lists application types for selection. The first row
 * has value all and a localized label, followed by one row per entry of the application type map
 * from NetFlowHelper. It takes the shared NetFlow input format and returns value and description
 * string columns.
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
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

import java.util.Map;

public class FunctionGetApplications extends NetFlowFunctionDefinition{

    public static final String NAME = "getApplications";
    public static final String DESCRIPTION = "getApplications";

    public FunctionGetApplications() {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

        setImplementation(new FunctionImplementation() {
            @Override
            public synchronized DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
                DataTable result = new DataTable(getOutputFormat());
                result.addRecord(new Object[] {
                        "all",
                        Lres.get().getString("allApplications")
                });

                // Row order after all follows the map's key iteration; each key becomes value and
                // its mapped text becomes description.
                Map<Object, String> applications = NetFlowHelper.getApplicationTypesFromCommonTablesMap();
                for (Object app : applications.keySet()) {
                    result.addRecord(new Object[] {app, applications.get(app)});
                }

                return result;
            }
        });
    }


    public static TableFormat makeInputDataFormat() {
        return NetFlowFunctionDefinition.getFunctionInputDataFormat();
    }

    /**
     * Two string columns; the labels type and description are plain text, not localized.
     */
    public static TableFormat makeOutputDataFormat() {
        TableFormat format = new TableFormat();

        format.addField(FieldFormat.create("value", 'S', "type"));
        format.addField(FieldFormat.create("description", 'S', "description"));

        return format;
    }
}
