/*
 * Builds time-series datasets for XY charts from server-side history and can keep them updated in
 * real time. prepareDataset chooses between this dynamic path and the chart bindings. On the
 * dynamic path, one call to the utilities context's "chartData" function returns a record per
 * subseries; each record becomes a TimeSeries filled with history and, when realtime is on, gets
 * an event or variable listener that adds later values. Registered listeners are kept in
 * addedListeners so cleanup can detach them. Stacked renderers get the series copied into a
 * TimeTableXYDataset.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.AggregationHelper;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.aggregate.common.util.EntitySeries;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

  /**
   * Maps each registered listener to the event name and context it was added to, in registration
   * order; addEventListener fills it and cleanup reads it.
   */
  private final Map<ContextEventListener, EventAndContext> addedListeners = new LinkedHashMap<ContextEventListener, EventAndContext>();

  /**
   * May be null, in which case prepareDataset skips the dynamic path; fillHistory uses it without
   * a null check.
   */
  private final AbstractSwingWidgetEngine engine;

  public ChartDynamicDataProvider(AbstractSwingWidgetEngine engine) {
    this.engine = engine;
  }

  /**
   * For the remaining time-range mode, the start is the beginning of the current time-unit period
   * minus the configured range. For example, if the current period starts at T and the range is
   * 3,600,000 ms, the window starts one hour before T.
   */
  public static Date getFromDate(WXYItemRendererChart chart) throws Exception {
    if (chart.getEnableTimeRange() == WXYItemRendererChart.TIME_RANGE_FULL_HISTORY) {
      return null;
    } else if (chart.getEnableTimeRange() == WXYItemRendererChart.TIME_RANGE_DATE_RANGE) {
      return chart.getStartDate();
    } else {
      org.jfree.data.time.RegularTimePeriod t = AggregationHelper.getRegularTimePeriod(new Date(), chart.getTimeUnit());

      return new Date(t.getStart().getTime() - chart.getTimeRange());
    }
  }

  /**
   * Only a date range bounds the end of the window; null leaves it open.
   */
  public static Date getToDate(WXYItemRendererChart chart) throws Exception {
    return chart.getEnableTimeRange() == WXYItemRendererChart.TIME_RANGE_DATE_RANGE ? chart.getEndDate() : null;
  }

  /**
   * In last-values mode the maximum item age is counted in periods: range divided by unit length.
   * For example, 600000 ms over a 60000 ms unit keeps 10 periods, and the TimeSeries drops older
   * items as new ones arrive. Other modes leave the age unbounded.
   */
  public static TimeSeries createTimeSeries(String name, WXYItemRendererChart chart) {
    TimeSeries ts = new TimeSeries(name);

    if (chart.getEnableTimeRange() == WXYItemRendererChart.TIME_RANGE_LAST_VALUES) {
      ts.setMaximumItemAge(chart.getTimeRange() / TimeHelper.getTimeUnit(chart.getTimeUnit()).getLength());
    }
    return ts;
  }


  /**
   * Wraps the given TimeSeriesCollection in a TimeTableXYDataset if the
   * component has a StackedXYBarRenderer or StackedXYAreaRenderer2 as the
   * renderer. Otherwise the same collection is returned.
   * 
   * @param component
   *          The xy-chart component whose renderer decides about wrapping.
   * @param timeSeriesCollection
   *          The collection to be wrapped in a TimeTableXYDataset
   * @return the wrapped TimeTableXYDataset or the same collection if none of the
   *         stacked renderers is specified for the given chart component
   */
  public static XYDataset wrapTimeSeriesInTimeTableIfNeeded(WXYItemRendererChart component, TimeSeriesCollection timeSeriesCollection) {
    boolean needsTableDataset = component.getRenderer() instanceof StackedXYBarRenderer || component.getRenderer() instanceof StackedXYAreaRenderer2;

    if (timeSeriesCollection != null && needsTableDataset) {
      TimeTableXYDataset tableDataset = new TimeTableXYDataset();

      for (Object o : timeSeriesCollection.getSeries()) {
        TimeSeries ts = (TimeSeries) o;
        // The change listener goes on the source series, which later realtime values are added to,
        // while the table dataset gets only a copy of the items present now.
        ts.addChangeListener(new ChartSeriesChangeListener(tableDataset, component));

        for (Object i : ts.getItems()) {
          TimeSeriesDataItem di = (TimeSeriesDataItem) i;

          // The series key becomes the table's series name; the true flag makes each add notify
          // the dataset's listeners.
          tableDataset.add(di.getPeriod(), di.getValue(), ts.getKey(), true);
        }
      }

      return tableDataset;
    }

    return timeSeriesCollection;
  }

  public Dataset prepareDataset(WBaseChartContext rendererContext) throws Exception {
    WXYItemRendererChart rendererChart = (WXYItemRendererChart) rendererContext.getComponent();
    // The dynamic dataset needs an engine; otherwise fall back to the chart bindings

    XYDataset dynamicDataset = null;
    if (engine != null)
      dynamicDataset = prepareDynamicDataset((WXYItemRendererContext) rendererContext);
    WBaseChartContext.ExpressionsList expressionsList = WBaseChartContext.bindingsExpressionList(rendererChart.getChartBindings());
    // It also falls back when the source is neither event nor variable, because
    // prepareAndListenTimeSeries then returns null.
    return (dynamicDataset != null) ? dynamicDataset : (XYDataset) rendererContext.buildDataset(expressionsList);

  }

  public XYDataset prepareDynamicDataset(WXYItemRendererContext xyChartContext) throws Exception {
    TimeSeriesCollection timeSeriesCollection = prepareAndListenTimeSeries(xyChartContext);

    return wrapTimeSeriesInTimeTableIfNeeded(xyChartContext.getComponent(), timeSeriesCollection);
  }

  public TimeSeriesCollection prepareAndListenTimeSeries(WXYItemRendererContext xyChartContext) throws Exception {
    TimeSeriesCollection result = null;

    int chartSource = xyChartContext.getComponent().getSource();
    // A fixed date range turns realtime updates off, whatever isIncludeRealtime says.
    boolean includeRealtime = xyChartContext.getComponent().getEnableTimeRange() != WXYItemRendererChart.TIME_RANGE_DATE_RANGE && xyChartContext.getComponent().isIncludeRealtime();

    // An event source builds event series and a variable source builds variable series. Any other
    // value leaves the result null.
    if (chartSource == WXYItemRendererChart.SOURCE_EVENT) {
      result = createAndListenEventDataset(xyChartContext, includeRealtime);
    }

    if (chartSource == WXYItemRendererChart.SOURCE_VARIABLE) {
      result = createAndListenVariableDataset(xyChartContext, includeRealtime);
    }
    return result;
  }

  /**
   * Requests history of type 4 for every event series and turns each returned record, which
   * carries series, subseries, expression and data fields, into one TimeSeries. A record whose
   * context cannot be resolved throws, even if listeners for earlier records were already added.
   */
  public TimeSeriesCollection createAndListenEventDataset(WXYItemRendererContext xyChartContext, boolean includeRealtime) throws Exception {
    WXYItemRendererChart lineChart = xyChartContext.getComponent();

    TimeSeriesCollection dataset = new TimeSeriesCollection();

    DataTable history = fillHistory(lineChart, 4, lineChart.getEventSeries());

    for (DataRecord rec : history) {
      // The configured series is cloned and renamed to the returned subseries, so one configured
      // series can yield several plotted series without changing the chart's own list.
      EntitySeries series = findSeries(lineChart.getEventSeries(), rec.getString("series")).clone();

      series.setName(rec.getString("subseries"));

      String updateExpression = rec.getString("expression");

      Context seriesContext = engine == null || engine.getDefaultServerContext() == null ? null : engine.getDefaultServerContext().get(series.getContext(), engine.getCallerController());
      TimeSeries ts = createTimeSeries(series.getName(), lineChart);

      if (seriesContext != null) {
        ChartRendererHelper.processHistory(series.getName(), rec.getDataTable("data"), ts, lineChart.getTimeUnit());

        if (includeRealtime) {
          Expression dateExpression = series.getDateExpression() != null && series.getDateExpression().length() > 0 ? new Expression(series.getDateExpression()) : null;
          ContextEventListener updateListener = new ChartEventListener(engine, xyChartContext, seriesContext, ts, lineChart.getTimeUnit(), new Expression(updateExpression), dateExpression, null, series.getAggregation());
          // The event name listened to is the series entity; the listener's evaluator starts with
          // no default row.
          addEventListener(seriesContext, series.getEntity(), updateListener);
        }
        dataset.addSeries(ts);
      } else {
        throw new IllegalStateException(Cres.get().getString("conNotAvail") + " " + series.getContext());
      }
    }
    return dataset;
  }

  /**
   * Returns the first series whose name matches exactly and throws if the history names a series
   * the chart does not have.
   */
  private EntitySeries findSeries(List<? extends EntitySeries> seriesList, String name) {
    for (EntitySeries series : seriesList) {
      if (series.getName().equals(name)) {
        return series;
      }
    }
    throw new IllegalStateException("Series not found: " + name);
  }


  /**
   * Requests history of type 1 for every variable series. When realtime is on, it also reads the
   * variable's current value, adds it as one point and then listens for the context's "updated"
   * event.
   */
  public TimeSeriesCollection createAndListenVariableDataset(WXYItemRendererContext xyChartContext, boolean includeRealtime) throws Exception {

    WXYItemRendererChart chart = xyChartContext.getComponent();

    TimeSeriesCollection dataset = new TimeSeriesCollection();

    DataTable history = fillHistory(chart, 1, chart.getVariableSeries());

    for (DataRecord rec : history) {
      String expression = rec.getString("expression");
      boolean useKey = rec.getBoolean("useKey");
      String keyValue = rec.getString("key");
      String keyField = rec.getString("keyField");

      final String originalSeriesName = rec.getString("series");
      EntitySeries series = findSeries(chart.getVariableSeries(), originalSeriesName).clone();

      series.setName(rec.getString("subseries"));

      Context context = engine == null || engine.getDefaultServerContext() == null ? null : engine.getDefaultServerContext().get(series.getContext(), engine.getCallerController());

      TimeSeries ts = createTimeSeries(series.getName(), chart);

      if (context != null) {
        ChartRendererHelper.processHistory(series.getName(), rec.getDataTable("data"), ts, chart.getTimeUnit());

        if (includeRealtime) {

          // For gauge series the current value is evaluated and passed to the processor; for other
          // types process receives null. The same processor instance is passed to the listener, so
          // later updates share it.
          ChangeProcessor changeProcessor = new ChangeProcessor(series.getType());

          DataTable value = context.getVariable(series.getEntity(), engine.getCallerController());

          Evaluator evaluator = AggregationHelper.createTimeSeriesEvaluator(engine.getServerContextManager(), context, engine.getCallerController(), 0);
          // Picks the row of the variable table this series reads and makes it the evaluator's
          // default row, so the expressions resolve fields of that row.
          Integer defaultRow = findRowNumber(originalSeriesName, series, evaluator, value, useKey, keyField, keyValue);
          evaluator.getDefaultResolver().setDefaultRow(defaultRow);

          String valueExressionString = rec.getString("valueExpression");
          Expression valueExpression = valueExressionString != null && valueExressionString.length() > 0 ? new Expression(valueExressionString) : null;
          Expression dateExpression = series.getDateExpression() != null && series.getDateExpression().length() > 0 ? new Expression(series.getDateExpression()) : null;

          // Uses the date expression when one is given; the current time is passed as the
          // fallback.
          Date currentDate = AggregationHelper.getTimeSeriesDate(evaluator, dateExpression, new Date(), value);

          Number currentValue = series.getType() == ChangeProcessor.GAUGE ? AggregationHelper.getTimeSeriesValue(evaluator, new Expression(expression), currentDate, value) : null;
          Number updatedValue = changeProcessor.process(currentDate.getTime(), currentValue != null ? currentValue.doubleValue() : null);

          RegularTimePeriod rtp = AggregationHelper.getRegularTimePeriod(currentDate, chart.getTimeUnit());
          AggregationHelper.addValueToTimeSeries(ts, rtp, currentDate, updatedValue, series.getAggregation(), false);

          ChartVariableListener updateListener = new ChartVariableListener(xyChartContext, evaluator, originalSeriesName, series, ts, chart, new Expression(expression), valueExpression, dateExpression, useKey, keyValue, keyField, changeProcessor);

          updateListener.setCallerController(engine.getCallerController());
          // The listener gets the engine's caller controller and executor service before it is
          // registered.
          updateListener.setExecutor(engine.getExecutorService());

          addEventListener(context, "updated", updateListener);
        }
        dataset.addSeries(ts);
      } else {
        throw new IllegalStateException(Cres.get().getString("conNotAvail") + " " + series.getContext());
      }
    }

    return dataset;
  }

  /**
   * Adds one input record per series whose context resolves, appending in sequence: name, remote
   * path, entity, type, expressions, propagate flag, window bounds, unit, aggregation, series type
   * and history flag. Series whose context does not resolve are skipped, so they are absent from
   * the returned history.
   */
  public DataTable fillHistory(WXYItemRendererChart lineChart, int type, List<? extends EntitySeries> seriesList) throws Exception {
    DataTable input = new DataTable(ChartHelper.FIFT_CHART_DATA);
    // Without a default server context, the utilities context is looked up from the server root
    // instead.
    Context base = engine.getDefaultServerContext() != null ? engine.getDefaultServerContext() : engine.getServerContextManager().getRoot();
    Context utilities = base.get("utilities", engine.getCallerController());

    if (utilities == null) {
      throw new AggreGateException(Cres.get().getString("conNotAvail") + "utilities");
    }

    for (EntitySeries series : seriesList) {
      Context context = engine.getDefaultServerContext() != null ? engine.getDefaultServerContext().get(series.getContext(), engine.getCallerController()) : null;
      if (context != null) {
        DataRecord rec = input.addRecord();
        rec.addString(series.getName());
        rec.addString(context.getRemotePath());
        rec.addString(series.getEntity());
        rec.addInt(type);
        rec.addString(series.getExpression());
        rec.addString(series.getDateExpression());
        rec.addBoolean(series.isPropagate());
        rec.addDate(getFromDate(lineChart));
        rec.addDate(getToDate(lineChart));
        rec.addInt(lineChart.getTimeUnit());
        rec.addInt(series.getAggregation());
        rec.addInt(series.getType());
        rec.addBoolean(lineChart.isIncludeHistory());
      }
    }
    // One call covers all series; the records it returns drive the loops in the two dataset
    // builders.
    return utilities.callFunction("chartData", engine.getCallerController(), input);
  }


  /**
   * Re-adding the same listener replaces its map entry, so the map keeps only the last context and
   * event for it.
   */
  public void addEventListener(Context context, String event, ContextEventListener listener) {
    addedListeners.put(listener, new EventAndContext(event, context));
    context.addEventListener(event, listener, true);
  }

  /**
   * Removes each listener from the context and event it was registered on, in registration order.
   */
  public void cleanup() {
    for (ContextEventListener listener : addedListeners.keySet()) {
      EventAndContext contextAndEvent = addedListeners.get(listener);
      contextAndEvent.context.removeEventListener(contextAndEvent.event, listener);
    }
  }

  private class EventAndContext {
    public final String event;
    public final Context context;

    private EventAndContext(String event, Context context) {
      this.event = event;
      this.context = context;
    }
  }

  /**
   * Without a key and with propagation, it evaluates the original series name per row and returns
   * the first row whose result equals the subseries name, or null. Without a key and with no key
   * fields in the table, keyFieldValue is parsed as the row index, so "2" gives row 2. Otherwise
   * it looks keyFieldValue up in the given key field or the table's first key field, and returns
   * null if there is none.
   */
  public static Integer findRowNumber(String originalSeriesName, EntitySeries series, Evaluator evaluator, DataTable table, boolean useKey, String keyField, String keyFieldValue) throws SyntaxErrorException, EvaluationException {
    List<String> keyFields = table.getFormat().getKeyFields();

    if (!useKey) {
      if (series.isPropagate()) {
        evaluator.getDefaultResolver().setDefaultTable(table);
        Expression s = new Expression(originalSeriesName);

        for (int i = 0; i < table.getRecordCount(); i++) {
          // The default row is set before each evaluation so the expression reads that row's
          // fields.
          evaluator.getDefaultResolver().setDefaultRow(i);
          String currentName = evaluator.evaluateToString(s);

          if (Util.equals(series.getName(), currentName)) {
            return i;
          }
        }
        return null;
      }
      if (keyFields.isEmpty()) {
        return keyFieldValue != null ? Integer.parseInt(keyFieldValue) : null;
      }
      // On the no-key path, any keyField passed in is replaced by the table's first key field.
      keyField = keyFields.get(0);
    }

    if (keyField == null) {
      if (keyFields.isEmpty()) {
        return null;
      }

      keyField = keyFields.get(0);
    }

    return table.findIndex(keyField, keyFieldValue);
  }
}
