/*
 * Converts a command's result table into a stage's output value.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.datatable.DataTable;

public interface IStageOutput<T> {
    
    public T convert(DataTable result);

}
