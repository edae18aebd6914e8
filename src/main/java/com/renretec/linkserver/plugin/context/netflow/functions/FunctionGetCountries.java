/*
 * Defines getCountries, which lists countries for selection. The first row has value all and a
 * localized label, followed by one row per entry of NetFlowHelper's country map, with the key as
 * value and the name as description.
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

public class FunctionGetCountries extends NetFlowFunctionDefinition{

    public final static String NAME = "getCountries";
    public final static String DESCRIPTION = "getCountries";

    public FunctionGetCountries() {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

        setImplementation(new FunctionImplementation() {
            @Override
            public synchronized DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
                DataTable result = new DataTable(getOutputFormat());
                result.addRecord(new Object[] {
                        "all",
                        Lres.get().getString("allCountries")
                });

                // The local name applications holds the country map; its key iteration order sets
                // the row order after all.
                Map<Object, String> applications = NetFlowHelper.getCountriesMap();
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
     * Two string columns, value and description, matching the other selection lists.
     */
    public static TableFormat makeOutputDataFormat() {
        TableFormat format = new TableFormat();

        format.addField(FieldFormat.create("value", 'S', "type"));
        format.addField(FieldFormat.create("description", 'S', "description"));

        return format;
    }

}
