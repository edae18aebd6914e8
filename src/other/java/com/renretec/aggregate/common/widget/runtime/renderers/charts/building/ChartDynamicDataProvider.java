/*
 * Supplies JFreeChart XY datasets for time-based charts from server history and live updates. With
 * an engine, prepareDataset goes through prepareDynamicDataset: the chart's source selects event
 * or variable series, and fillHistoryIfNeeded asks the utilities context's chartData function for
 * history. Each returned record becomes a TimeSeries filled from its data, and realtime charts
 * register listeners that keep adding points. Stacked renderers get the series copied into a
 * TimeTableXYDataset. Every listener registered through addEventListener is also recorded in the
 * listeners list.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.widget.chart.EntitySeries;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;

public class ChartDynamicDataProvider {
    private final List<ContextEventListener> listeners = new LinkedList<>();
    private final AbstractSwingWidgetEngine engine;

    public ChartDynamicDataProvider(AbstractSwingWidgetEngine engine) {
        this.engine = engine;
    }

    /**
     * Returns null when the chart has no time range, and fillHistoryIfNeeded writes that value
     * into the request as the start date.
     */
    public static Date getFromDate(WXYItemRendererChart chart) throws Exception {
        if (!chart.isEnableTimeRange()) {
            return null;
        }

        RegularTimePeriod period = ChartRendererHelper.getRegularTimePeriodForDate(new Date(), chart.getTimeUnit());
        // Counts back from the start of the current time-unit period, not from now. For example,
        // with a period starting at 10:00 and a range of 3,600,000 ms, the result is 09:00.
        return new Date(period.getStart().getTime() - chart.getTimeRange());
    }

    public static TimeSeries createTimeSeries(String name, WXYItemRendererChart chart) {
        TimeSeries ts = new TimeSeries(name);
        if (chart.isEnableTimeRange()) {
            // JFreeChart measures maximum item age in time periods, so the range is divided by the
            // unit length. For example, a range of 86,400,000 with a unit length of 3,600,000
            // keeps items up to 24 periods old.
            ts.setMaximumItemAge(chart.getTimeRange() / TimeHelper.getTimeUnit(chart.getTimeUnit()).getLength());
        }
        return ts;
    }

    public static XYDataset wrapTimeSeriesInTimeTableIfNeeded(WXYItemRendererChart component, TimeSeriesCollection timeSeriesCollection) {
        // Stacked XY bar and area renderers are given a TimeTableXYDataset; any other renderer, or
        // a null collection, gets the collection back unchanged.
        boolean needsTableDataset =
                component.getRenderer() instanceof StackedXYBarRenderer ||
                        component.getRenderer() instanceof StackedXYAreaRenderer2;

        if (timeSeriesCollection != null && needsTableDataset) {
            TimeTableXYDataset tableDataset = new TimeTableXYDataset();
            for (Object o : timeSeriesCollection.getSeries()) {
                TimeSeries ts = (TimeSeries) o;
                // Each source series gets a ChartSeriesChangeListener bound to the table dataset
                // and component before its current items are copied.
                ts.addChangeListener(new ChartSeriesChangeListener(tableDataset, component));
                for (Object i : ts.getItems()) {
                    TimeSeriesDataItem di = (TimeSeriesDataItem) i;
                    // Items are added under the series key, which is cast to String; the true flag
                    // asks the table dataset to notify its listeners on each add.
                    tableDataset.add(di.getPeriod(), di.getValue(), (String) ts.getKey(), true);
                }
            }
            return tableDataset;
        } else {
            return timeSeriesCollection;
        }
    }

    public Dataset prepareDataset(WBaseChartContext rendererContext) throws Exception {
        WXYItemRendererChart rendererChart = (WXYItemRendererChart) rendererContext.getComponent();

        XYDataset dynamicDataset = null;
        // Without an engine, no dynamic dataset is built and the static bindings path below is
        // used.
        if (engine != null) {
            dynamicDataset = prepareDynamicDataset(rendererChart);
        }

        WBaseChartContext.ExpressionsList expressionsList = WBaseChartContext.bindingsExpressionList(rendererChart.getChartBindings());

        // The fallback applies when there is no engine or when the chart's source is neither 0 nor
        // 1. The event and variable paths return a collection even when it is empty, so they never
        // fall back.
        return dynamicDataset != null ? dynamicDataset : (XYDataset) rendererContext.buildDataset(expressionsList);
    }

    public XYDataset prepareDynamicDataset(WXYItemRendererChart component) throws Exception {
        TimeSeriesCollection timeSeriesCollection = prepareAndListenTimeSeries(component);
        return wrapTimeSeriesInTimeTableIfNeeded(component, timeSeriesCollection);
    }

    public TimeSeriesCollection prepareAndListenTimeSeries(WXYItemRendererChart itemRendererChart) throws Exception {
        TimeSeriesCollection result = null;
        // Source 0 is events, source 1 is variables
        if (itemRendererChart.getSource() == 0) {
            result = createAndListenEventDataset(itemRendererChart, itemRendererChart.isIncludeRealtime());

        } else if (itemRendererChart.getSource() == 1) {
            result = createAndListenVariableDataset(itemRendererChart, itemRendererChart.isIncludeRealtime());
        }
        // Any other source value yields null, which prepareDataset treats as no dynamic dataset.
        return result;
    }

    public TimeSeriesCollection createAndListenEventDataset(WXYItemRendererChart lineChart, boolean includeRealtime) throws Exception {
        TimeSeriesCollection dataset = new TimeSeriesCollection();

        // Type 4 is written into each request record. A null result means history is off, and the
        // chart then starts with no series.
        DataTable history = fillHistoryIfNeeded(lineChart, 4, lineChart.getEventSeries());
        if (history == null) {
            return dataset;
        }
        for (DataRecord rec : history) {
            // The configured series is cloned before being renamed to the record's subseries, so
            // the chart's own series list keeps its names. An unknown series name throws
            // IllegalStateException.
            EntitySeries series = findSeries(lineChart.getEventSeries(), rec.getString("series")).clone();
            series.setName(rec.getString("subseries"));

            String updateExpression = rec.getString("expression");
            // The series' context path is resolved from the engine's default context; without an
            // engine or a default context, the context stays null.
            Context context = engine != null && engine.getDefaultContext() != null ?
                    engine.getDefaultContext().get(series.getContext()) : null;

            TimeSeries ts = createTimeSeries(series.getName(), lineChart);

            // When the context is missing, a warning is logged but the empty series is still
            // added, so the dataset keeps one series per history record.
            if (context != null) {
                ChartRendererHelper.processHistory(series.getName(), rec.getDataTable("data"), ts, lineChart.getTimeUnit());

                if (includeRealtime) {
                    // The listener gets no default row and is subscribed to the event named by the
                    // series entity.
                    ContextEventListener updateListener = new ChartEventListener(
                            engine,
                            context,
                            ts,
                            lineChart.getTimeUnit(),
                            new Expression(updateExpression),
                            null,
                            series.getAggregation());
                    addEventListener(context, series.getEntity(), updateListener);
                }
            } else {
                Logger.getLogger("ag.widgets").warn("Context '" + series.getContext() + "' is not available");
            }

            dataset.addSeries(ts);
        }

        return dataset;
    }

    private EntitySeries findSeries(List<? extends EntitySeries> seriesList, String name) {
        for (EntitySeries series : seriesList) {
            if (series.getName().equals(name)) {
                return series;
            }
        }
        throw new IllegalStateException("Series not found: " + name);
    }

    public TimeSeriesCollection createAndListenVariableDataset(WXYItemRendererChart lineChart, boolean includeRealtime) throws Exception {
        TimeSeriesCollection dataset = new TimeSeriesCollection();

        // Same flow as the event dataset but with type 1, plus key fields that pick a row of the
        // variable's table.
        DataTable history = fillHistoryIfNeeded(lineChart, 1, lineChart.getVariableSeries());
        if (history != null) {
            for (DataRecord rec : history) {
                String expression = rec.getString("expression");

                boolean useKey = rec.getBoolean("useKey");
                String keyValue = rec.getString("key");
                String keyField = rec.getString("keyField");

                EntitySeries series = findSeries(lineChart.getVariableSeries(), rec.getString("series")).clone();
                series.setName(rec.getString("subseries"));

                Context context = engine != null && engine.getDefaultContext() != null ?
                        engine.getDefaultContext().get(series.getContext()) : null;

                TimeSeries ts = createTimeSeries(series.getName(), lineChart);

                // A non-null context implies an engine, so the engine calls in the realtime branch
                // below always have one.
                if (context != null) {
                    ChartRendererHelper.processHistory(series.getName(), rec.getDataTable("data"), ts, lineChart.getTimeUnit());

                    if (includeRealtime) {
                        // The ChangeProcessor, built from the series type, is used for the initial
                        // value below and then handed to the listener.
                        ChangeProcessor changeProcessor = new ChangeProcessor(series.getType());

                        Date currentDate = new Date();

                        DataTable value = context.getVariable(series.getEntity());
                        // The default row is found in the variable's current table from useKey,
                        // keyField and keyValue, and is given to the evaluator.
                        Integer defaultRow = DataTableUtils.findRowNumber(value, useKey, keyField, keyValue);

                        Evaluator evaluator = ChartHelper.createTimeSeriesEvaluator(engine.getContextManager(), context, null, defaultRow);
                        // A current value is read only when the series type is 0; for other types,
                        // the series gets points only from later updates.
                        Number currentValue = series.getType() == 0 ? ChartHelper.getTimeSeriesValue(
                                evaluator,
                                new Expression(expression),
                                new Date(),
                                value
                        ) : null;

                        Number updatedValue = null;

                        // The value is stored only if the change processor returns one. It goes
                        // into the period containing now, with the last flag false, whereas the
                        // event listener passes true.
                        if (currentValue != null) {
                            updatedValue = changeProcessor.process(currentDate.getTime(), currentValue.doubleValue());
                        }

                        if (updatedValue != null) {
                            RegularTimePeriod rtp = ChartRendererHelper.getRegularTimePeriodForDate(currentDate, lineChart.getTimeUnit());
                            ChartHelper.addValueToTimeSeries(ts, rtp, updatedValue, series.getAggregation(), false);
                        }

                        ChartVariableListener updateListener = new ChartVariableListener(
                                evaluator,
                                ts,
                                lineChart.getTimeUnit(),
                                series.getEntity(),
                                new Expression(expression),
                                useKey,
                                keyValue,
                                keyField,
                                series.getAggregation(),
                                changeProcessor
                        );

                        // Variable listeners subscribe to the context's updated event rather than
                        // to an event named after the entity.
                        addEventListener(context, "updated", updateListener);
                    }
                } else {
                    Logger.getLogger("ag.widgets").warn("Context '" + series.getContext() + "' is not available");
                }
                dataset.addSeries(ts);
            }
            return dataset;
        }
        return dataset;
    }

    public DataTable fillHistoryIfNeeded(WXYItemRendererChart lineChart, int type, List<? extends EntitySeries> seriesList) throws Exception {
        // The request table uses the ChartHelper.FIFT_CHART_DATA format, and the add calls below
        // fill its fields in order.
        DataTable input = new DataTable(ChartHelper.FIFT_CHART_DATA);
        if (lineChart.isIncludeHistory()) {
            for (EntitySeries series : seriesList) {
                Context context = engine != null && engine.getDefaultContext() != null ? engine.getDefaultContext().get(series.getContext()) : null;

                // Series whose context cannot be resolved are left out of the request; if none
                // resolve, chartData is still called with an empty table.
                if (context != null) {
                    DataRecord rec = input.addRecord();
                    rec.addString(series.getName());
                    rec.addString(context.getRemotePath());
                    rec.addString(series.getEntity());
                    rec.addInt(type);
                    rec.addString(series.getExpression());
                    rec.addBoolean(series.isPropagate());
                    rec.addDate(getFromDate(lineChart));
                    rec.addInt(lineChart.getTimeUnit());
                    rec.addInt(series.getAggregation());
                    rec.addInt(series.getType());
                }
            }

            // The utilities context is looked up under the default context or, when there is none,
            // under the root. If it is missing, an AggreGateException is thrown.
            Context base = engine.getDefaultContext() != null ? engine.getDefaultContext() : engine.getContextManager().getRoot();
            Context utilities = base.get("utilities");
            if (utilities == null) {
                throw new AggreGateException(Cres.get().getString("conNotAvail") + "utilities");
            }
            // The function's result table is returned as is. The dataset builders read its series,
            // subseries, expression and data fields, and the variable builder also reads the key
            // fields.
            return utilities.callFunction("chartData", input);
        }
        // History off gives null, which both dataset builders turn into an empty collection.
        return null;
    }

    /**
     * The listener is remembered in listeners before it is registered on the context for the given
     * event.
     */
    public void addEventListener(Context context, String event, ContextEventListener listener) {
        listeners.add(listener);
        context.addEventListener(event, listener, true);
    }

    public void cleanup() {
        // Do nothing as for now.
    }

}
