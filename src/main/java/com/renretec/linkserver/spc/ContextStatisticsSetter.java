/*
 * Handles writes to the statistics variable of a server context: the written table is passed to
 * the context's statistics init with the properties format, the statistics are saved, and the
 * write is reported as handled.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.BaseServerContext;

/**
 * Variable setter that reinitializes the context statistics from the new value and saves them.
 */
public class ContextStatisticsSetter implements VariableSetter
{
  @Override
  public boolean set(Context con, VariableDefinition vd, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The cast throws ClassCastException for a context that is not a BaseServerContext.
    BaseServerContext deviceContext = (BaseServerContext) con;
    deviceContext.getContextStatistics().init(deviceContext.getPath(), com.renretec.linkserver.statistics.ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES, value);
    // Saving comes after init so the stored statistics match the new value.
    deviceContext.saveStatistics();
    return true;
  }
}
