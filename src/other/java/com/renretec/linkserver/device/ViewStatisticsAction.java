/*
 * Shows the collected statistics of one server context variable as a table of name and raw
 * statistics rows, opened in the processor's data editor. With no field chosen, it lists one row
 * for every entry that the context statistics hold for the variable; with a field, it lists at
 * most that field's channel statistics. Only BaseServerContext instances carry statistics.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.spc.NameAndVariable;
import com.renretec.linkserver.spc.Statistics;

import java.util.Iterator;
import java.util.Map;

public class ViewStatisticsAction extends VariableRelatedAction
{
    /**
     * Shared two-column format built once when the class loads: a string name column and a data
     * table column that holds the raw statistics, both titled from localized resources.
     */
    private static final TableFormat FORMAT = new TableFormat();
    
    static
    {
        FORMAT.addField('S', "name", Lsres.get().getString("spcChannelName"));
        FORMAT.addField('T', "statistics", Lsres.get().getString("spcStatistics"));
    }
    
    protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
    {
        if (!(con instanceof BaseServerContext))
        {
            // Other context types have no statistics to read, so the action refuses them instead
            // of showing an empty table.
            throw new UnsupportedOperationException();
        }
        
        ContextStatistics contextStatistics = ((BaseServerContext)con).getContextStatistics();
        if (contextStatistics == null)
        {
            // A context with no statistics object returns without opening the editor at all.
            return;
        }
        
        DataTable result = new DataTable(FORMAT);
        boolean showStatsForAllFields = field == null;
        
        if (showStatsForAllFields)
        {
            // Each map key yields one row named by its name part, so for a variable with three
            // tracked fields the table gets three rows.
            Map<NameAndVariable, Statistics> variableFieldStatsMap = contextStatistics.statisticsFor(vd.getName());
            
            Iterator<NameAndVariable> variableFieldStatsMap_it = variableFieldStatsMap.keySet().iterator();
            
            NameAndVariable nameAndVariable;
            Statistics stats;
            while (variableFieldStatsMap_it.hasNext())
            {
                nameAndVariable = variableFieldStatsMap_it.next();
                stats = variableFieldStatsMap.get(nameAndVariable);
                DataTable rawStats = stats.getRawStats();
                
                result.addRecord(new Object[] {nameAndVariable.name, rawStats});
            }
        }
        else
        {
            Statistics stats = contextStatistics.getChannelStatistics(field);
            
            // An unknown channel still opens the editor, but with an empty table.
            if (stats != null)
            {
                DataTable rawStats = stats.getRawStats();
                result.addRecord(new Object[] {field, rawStats});
            }
        }
        
        getProcessor().editData(Lsres.get().getString("conViewRawStatistics"), result, false, true);
    }
}
