/*
 * Chart that plots the number of processes as the record count of the Win32_Process variable. It
 * works the same way as the hrSWRunPerfTable count chart but reads a different variable. Its
 * specification takes no parameters. The same variable decides whether the chart is offered and
 * what it plots.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartSpecification;

import java.util.LinkedList;
import java.util.List;

public class ProcessCountWmiChartBuilder extends ChartBuilder
{
    /**
     * One constant names the variable for both isSupported and getSeries, so the support check and
     * the plotted data always refer to the same variable.
     */
    private final static String VARIABLE = "Win32_Process";

    public static NetworkManagementToolSpecification getType()
    {
        // A new specification is built on each call; the empty table format means there are no
        // parameters to fill.
        return new ChartSpecification(
                "wmiProcessCount",
                Lres.get().getString("chartWmiProcessCount"),
                new TableFormat(0, 0))
        {
            @Override
            public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
            {
                return new ProcessCountWmiChartBuilder(specificationDataRecord);
            }

            @Override
            public void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController)
            {
            }

            @Override
            public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
            {
                // The chart is offered only on contexts that define Win32_Process.
                if (aContext.getVariableDefinition(VARIABLE, aCallerController) != null)
                {
                    return true;
                } else
                {
                    return false;
                }
            }
        };
    }

    public ProcessCountWmiChartBuilder(DataRecord specificationDataRecord)
    {
        super(specificationDataRecord);
    }

    @Override
    public List<VariableSeries> getSeries()
    {
        List<VariableSeries> series = new LinkedList<VariableSeries>();
        // "{#records}" plots the row count of Win32_Process rather than any column value.
        series.add(new VariableSeries(Lres.get().getString("processCount"), ".", VARIABLE, "{#records}", 0));

        return series;
    }
}
