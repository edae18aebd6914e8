/*
 * Supplies the data table a stage sends with its command, given the requesting caller controller
 * and user name.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;

public interface IStageInput<T> {
    public DataTable getValue(CallerController aCallerController, String aUserName);
}
