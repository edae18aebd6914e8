/*
 * Creates a chart widget for a device from the series a subclass supplies, and makes sure each
 * charted variable keeps history. create asks getSeries once and builds the chart through
 * ChartHelper under a name generated by the user's widgets context. It registers the chart with
 * the WidgetManager and only then calls ensureHistory for each series variable. ensureHistory is
 * public and static, so it can be used for any device variable without a builder.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.plugin.context.netmanagement.helpers.ChartHelper;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.MonitoringEntityCreationError;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class ChartBuilder extends AbstractToolBuilder {
    /**
     * Looks up the device's settingSyncOptions table and, for the record whose name equals
     * variable exactly, fills in updateHistoryStorageTime only when it is null. A value already
     * set, even zero, is kept. It throws ContextException if reading or writing the variable
     * fails.
     */
    public static void ensureHistory(DeviceContext aDeviceContext, CallerController aCallerController, String variable) throws ContextException {
        DataTable currentOptions = aDeviceContext.getVariable("settingSyncOptions", aCallerController);

        for (DataRecord eachRecord : currentOptions) {
            if (!eachRecord.getString("name").equals(variable)) {
                continue;
            }

            // Default to one week of history when no storage time is configured
            if (eachRecord.getLong("updateHistoryStorageTime") == null) {
                eachRecord.setValue("updateHistoryStorageTime", 604800000L);
                aDeviceContext.setVariable("settingSyncOptions", aCallerController, currentOptions);
            }

            // Stops at the first matching name; if no record matches, nothing is written.
            break;
        }
    }

    public ChartBuilder(DataRecord specificationDataRecord)
    {
        super(specificationDataRecord);
    }
    
    @Override
    public Context create(DeviceContext aDeviceContext, CallerController aCallerController) 
            throws MonitoringEntityCreationError
    {
        WidgetContext context = null;
        final WidgetManager widgetManager = WidgetManager.get();
        List<VariableSeries> series = getSeries();
        String actualName = widgetManager.getWidgetsContext(aCallerController.getUsername()).generateChildName(name);
        int[] units = {1, 2, 3, 4, 5, 6, 8};
        Widget chart = ChartHelper.buildChart(aDeviceContext, actualName, description, series, 1, 4, 3, units);
        try
        {
            context = widgetManager.create(aCallerController.getUsername(), chart);

            // History is ensured only after the widget was created, so if creation throws, no
            // series variable gets a default storage time.
            for (final VariableSeries eachSeries : series) {
                final String variable = eachSeries.getVariable();

                ensureHistory(aDeviceContext, aCallerController, variable);
            }

            return context;
        }
        catch (Exception ex)
        {
            Logger.getLogger("ag.netmanagement").error("Unable to create chart " + chart
                                                                         + " from series: " + series, ex);
        }
        // Reached only after a failure, which has been logged and not rethrown. The result is null
        // if widget creation threw, or the created widget context if a later ensureHistory call
        // threw.
        return context;
    }
    
    public abstract List<VariableSeries> getSeries();
}
