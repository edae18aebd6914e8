/*
 * Supplies a disk-utilization chart tool for devices. getType returns an anonymous
 * ChartSpecification whose createBuilder makes a DiskUtilizationChartBuilder from the
 * specification record, and isSupported decides which contexts offer the chart. getSeries then
 * supplies the single series that the chart plots.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.storage;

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

public class DiskUtilizationChartBuilder extends ChartBuilder {

    /**
     * The chart type is offered only on devices that define a diskUtilization variable.
     */
    public static NetworkManagementToolSpecification getType() {
        // The parameter format is TableFormat.EMPTY_FORMAT, so this chart type defines no
        // parameters for the user to set.
        return new ChartSpecification("diskUtilization", Lres.get().getString("diskUtilization"), TableFormat.EMPTY_FORMAT) {
            @Override
            public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
                // The device context and caller are not used here, so the builder depends only on
                // the specification record.
                return new DiskUtilizationChartBuilder(specificationDataRecord);
            }

            // Left empty because the empty parameter format leaves nothing to fill.
            @Override
            public void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController) {}

            @Override
            public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {
                return aContext.getVariableDefinition("diskUtilization", aCallerController) != null;
            }
        };
    }

    public DiskUtilizationChartBuilder(DataRecord specificationDataRecord) {
        super(specificationDataRecord);
    }

    @Override
    public List<VariableSeries> getSeries() {
        List<VariableSeries> series = new LinkedList();

        // The value is read from the statistics/diskUtilization variable and plotted as one
        // percentage series.
        String expression = "{statistics/diskUtilization}";
        // The series label is read from the localized "diskUtilizationPercents" resource, while
        // the plotted value comes from the expression above.
        series.add(new VariableSeries(Lres.get().getString("diskUtilizationPercents"), ".", "diskUtilization", expression, 0));

        // The caller always gets a list with exactly one series.
        return series;
    }
}
