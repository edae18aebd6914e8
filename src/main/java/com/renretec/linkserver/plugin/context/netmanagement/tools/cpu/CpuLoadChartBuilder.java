/*
 * Provides a CPU load chart tool that draws one line per processor row of a device's
 * hrProcessorTable. The specification returned by getType offers the tool only on contexts that
 * define that variable. When it creates a builder, it reads the table once, so the number of
 * series is fixed at that moment. Each series selects hrProcessorLoad from its own row index, and
 * its expression yields null when the live table has fewer rows than that index needs.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.cpu;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartSpecification;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class CpuLoadChartBuilder extends ChartBuilder
{

    /**
     * Snapshot read when the builder was created; only its record count is used, to decide how
     * many series to create.
     */
    protected DataTable processorTable;

    public static NetworkManagementToolSpecification getType()
    {
        return new ChartSpecification("cpuLoad", Lres.get().getString("chartCpuLoad"), TableFormat.EMPTY_FORMAT)
        {
            @Override
            public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
            {
                try
                {
                    // The table is read with Server.getCallerController(), not with the
                    // aCallerController passed in.
                    DataTable processorDataTable = aDeviceContext.getVariable("hrProcessorTable", Server.getCallerController());
                    return new CpuLoadChartBuilder(specificationDataRecord, processorDataTable);
                }
                catch (ContextException ex)
                {
                    Logger.getLogger("ag.netmanagement").error("Unable to get hrProcessorTable in " + aDeviceContext + " while creating CpuLoadChartBuilder instance", ex);
                    // On a read failure the error is logged and null is returned in place of a
                    // builder.
                    return null;
                }
            }

            @Override
            public void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController)
            {
            }

            @Override
            public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
            {
                // Support only needs the variable definition to exist; the table's contents are
                // not read here.
                if (aContext.getVariableDefinition("hrProcessorTable", aCallerController)!=null)
                    return true; else return false;
            }
            
            
        };
    }

    
    public CpuLoadChartBuilder(DataRecord specificationDataRecord, DataTable processorDataTable)
    {
        super(specificationDataRecord);
        this.processorTable = processorDataTable;
    }

    
    
    @Override
    public List<VariableSeries> getSeries()
    {
        List<VariableSeries> series = new LinkedList<VariableSeries>();

        for (int i = 0; i < processorTable.getRecordCount(); i++)
        {
            // For i = 1 this gives "{#records} > 1 ? {hrProcessorLoad[1]} : null", so if the table
            // later shrinks to one row, this series yields null instead of reading a missing row.
            String expression = "{#records} > " + i + " ? {" + "hrProcessorLoad" + "[" + i + "]} : null";        
            // The row index fills the localized label pattern, so series titles count processors
            // from 0.
            series.add(new VariableSeries(MessageFormat.format(Lres.get().getString("cpuLoadPercents"), i), ".", "hrProcessorTable", expression, 0));
        }

        return series;
    }

}
