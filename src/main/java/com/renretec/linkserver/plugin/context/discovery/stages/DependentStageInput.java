/*
 * Stage input derived from another stage: each request reads the master stage's current result and
 * lets the subclass convert it into a table.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;

public abstract class DependentStageInput<OutputType> implements IStageInput {
    
    private ProcessStage<OutputType> master;

    public DependentStageInput(ProcessStage<OutputType> aStage) {
        master = aStage;
    }

    @Override
    public DataTable getValue(CallerController aCallerController, String aUserName) {
        // The result is read at call time, so convert gets whatever getResult returns then, such
        // as null from an AbstractProcessStage that has not executed.
        return convert(master.getResult(), aCallerController, aUserName);
    }
    
    abstract protected DataTable convert(OutputType aResult, CallerController aCallerController, String aUserName);

}
