/*
 * Defines getDestinationAddresses, which returns only the all row with a localized label, in value
 * and description string columns; the parameters are not read.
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

public class FunctionGetDestinationAddresses extends NetFlowFunctionDefinition{
    public static final String NAME = "getDestinationAddresses";
    public static final String DESCRIPTION = "getDestinationAddresses";

    public FunctionGetDestinationAddresses() {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

        setImplementation(new FunctionImplementation() {
            @Override
            public synchronized DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
                DataTable result = new DataTable(getOutputFormat());
                result.addRecord(new Object[] {
                        "all",
                        Lres.get().getString("allDestinationAddresses")
                });

                return result;
            }
        });
    }


    public static TableFormat makeInputDataFormat() {
        return NetFlowFunctionDefinition.getFunctionInputDataFormat();
    }

    /**
     * Same two string columns as the other selection lists, value first and description second.
     */
    public static TableFormat makeOutputDataFormat() {
        TableFormat format = new TableFormat();

        format.addField(FieldFormat.create("value", 'S', "type"));
        format.addField(FieldFormat.create("description", 'S', "description"));

        return format;
    }
}
