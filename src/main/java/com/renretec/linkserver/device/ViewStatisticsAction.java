/*
 * Server action that shows the raw statistics collected for one variable of a context. It reads
 * the context's statistics, and for each channel recorded under the variable's name it adds a row
 * holding the channel name and that channel's raw statistics table. The result table is then
 * handed to the action processor's editData under the conViewRawStatistics title.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.statistics.ChannelDefinition;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.statistics.Statistics;

import java.util.Map;

public class ViewStatisticsAction extends VariableRelatedAction
{
	/**
	 * Two-column format shared by every invocation: a name field for the channel name and a
	 * statistics field that holds the nested raw statistics table.
	 */
	private static final TableFormat FORMAT = new TableFormat();
	
  static
  {
  	FORMAT.addField('S', "name", Lsres.get().getString("spcChannelName"));
  	FORMAT.addField('T', "statistics", Lsres.get().getString("spcStatistics"));
  }

  @Override
	protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord varValue, String fieldName, ServerActionInput parameters) throws ContextException
  {
  	// getContextStatistics is called on BaseServerContext, so any other context type is rejected
  	// with UnsupportedOperationException.
  	if (!(con instanceof BaseServerContext))
  	{
  		throw new UnsupportedOperationException();
  	}
  	
    ContextStatistics contextStatistics = ((BaseServerContext)con).getContextStatistics();
    // A context without statistics returns quietly and shows nothing.
    if (contextStatistics == null)
    {
      return;
    }
    
    DataTable result = new SimpleDataTable(FORMAT);
    
    Map<ChannelDefinition, Statistics> variableFieldStatsMap = contextStatistics.statisticsFor(vd.getName());
    // Iterates the map's keys and looks each one up again; the row order follows the map's
    // iteration order.
    for (ChannelDefinition channelDefinition : variableFieldStatsMap.keySet())
    {
      DataTable rawStats = variableFieldStatsMap.get(channelDefinition).getRawStats();
      result.addRecord(new Object[] { channelDefinition.getName(), rawStats });
    }

    getProcessor().editData(Lsres.get().getString("conViewRawStatistics"), result, false, true);
  }
}
