/*
 * Defines the server function aggregateStorage, which takes one storage index, picks the matching
 * table name and asks the first NetFlow processor to interrupt work on it. The reply is one record
 * with a success flag, the elapsed milliseconds of the request and, on failure, an error text.
 * execute is synchronized on the implementation instance, so requests run one at a time.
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
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.processors.NetFlowProcessor;

public class FunctionAggregateStorage extends NetFlowFunctionDefinition {

    public static final String NAME = "aggregateStorage";
    public static final String DESCRIPTION = "aggregateStorage";

    public static final String FIF_STORAGE_INDEX = "storageIndex";
    public static final String FOF_DURATION = "duration";
    public static final String FOF_STATUS_RESULT = "statusResult";
    public static final String FOF_ERROR_MESSAGE = "errorMessage";

    /**
     * The field description is a localized string looked up with the field name as its key.
     */
    public static TableFormat makeInputDataFormat() {
        TableFormat format = new TableFormat(1, 1);
        format.addField(FieldFormat.create(FIF_STORAGE_INDEX, 'I', Lres.get().getString(FIF_STORAGE_INDEX)));

        return format;
    }

    /**
     * Field order is status, duration (shown with the period editor), then error message; the
     * Object arrays built in execute follow this order.
     */
    public static TableFormat makeOutputDataFormat() {
        TableFormat format = new TableFormat(1, 1);

        format.addField(FieldFormat.create(FOF_STATUS_RESULT, 'B', Lres.get().getString(FOF_STATUS_RESULT)));
        format.addField(FieldFormat.create(FOF_DURATION, 'L', Lres.get().getString(FOF_DURATION)).setEditor("period"));
        format.addField(FieldFormat.create(FOF_ERROR_MESSAGE, 'S', Lres.get().getString(FOF_ERROR_MESSAGE)));

        return format;
    }

    public FunctionAggregateStorage() {
        super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

        setImplementation(new FunctionImplementation() {
            @Override
            public synchronized DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
                // With no processor chain the function returns null rather than a status record.
                if (NetFlowProcessor.getFirstProcessor() == null)
                    return null;

                DataTable result = new DataTable(makeOutputDataFormat());
                Long start = System.currentTimeMillis();

                // A missing parameter table or a missing index both give a failure record with
                // zero duration.
                if (parameters == null) {
                    result.addRecord(new Object[] {false, 0l, "Error input parameter"});

                    return result;
                }
                Integer index = parameters.rec().getInt(FIF_STORAGE_INDEX);
                if (index == null) {
                    result.addRecord(new Object[] {false, 0l, "Error input parameter"});

                    return result;
                }

                String tableName;
                // Index 0 selects the table named cache; any other index is turned into a table
                // name by NetFlowHelper.
                if (index == 0) {
                    tableName = "cache";
                } else {
                    tableName = NetFlowHelper.makeTableNameWithPrefixAG(index);
                }
                // A false result from interrupt is logged as a warning and returned as a failure
                // record with the elapsed time.
                if (!NetFlowProcessor.getFirstProcessor().interrupt(tableName)) {
                    String err = "Processor with '" + tableName + "' not executed !";
                    NetFlowContextPlugin.LOGGER.warn(err);
                    Long stop = System.currentTimeMillis() - start;
                    result.addRecord(new Object[] {false, stop, err});
                    return result;
                }

                Long stop = System.currentTimeMillis() - start;
                // The success record supplies only the status and duration values.
                result.addRecord(new Object[] {true, stop});

                return result;
            }

        });
    }

}
