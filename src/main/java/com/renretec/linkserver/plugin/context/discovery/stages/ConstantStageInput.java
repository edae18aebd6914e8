/*
 * Stage input that returns the table given at construction, the same instance on each call,
 * whatever caller or user asks.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;

public class ConstantStageInput implements IStageInput {

    private DataTable value;

    public ConstantStageInput(DataTable aDataTable) {
        value = aDataTable;
    }

    @Override
    public DataTable getValue(CallerController aCallerController, String aUserName) {
        return value;
    }
    
}
