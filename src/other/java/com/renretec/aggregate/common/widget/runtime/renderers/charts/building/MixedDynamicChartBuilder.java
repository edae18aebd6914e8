/*
 * Extends the overlay builder in two ways. Datasets come from a data provider and are cached by
 * child context name for one build, and trend series are computed from another chart's data.
 * prepareDataset returns a trend dataset for an XY child whose chart has trending on, and the
 * cached or newly built dataset otherwise. A trend chart finds its source chart by name through
 * the engine's viewer and computes one trend series per source series. It recomputes them whenever
 * the source dataset changes and takes over the source chart's axis indices. buildPlot cleans up
 * the provider and empties the cache before delegating to the overlay build.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.util.Regression;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractGUIEngine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.Range;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.LineFunction2D;
import org.jfree.data.function.PowerFunction2D;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.time.MovingAverage;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class MixedDynamicChartBuilder extends MixedChartBuilder {

  public static final Logger LOGGER = Logger.getLogger("ag.widgets");
  
  /**
   * Supplies each child's dataset; its cleanup is called at the start of every buildPlot.
   */
  private ChartDynamicDataProvider dataProvider;
  private AbstractGUIEngine engine;


  /**
   * Out-of-range coefficients are only logged; the trend series is still built from them.
   */
  private static void warnIfCoefficientsAreOutOfBounds(WXYItemRendererChart rendererChart, String seriesKey, double[] coefficients) {
    if (isOutOfBounds(coefficients[0]) || isOutOfBounds(coefficients[1])) {
      LOGGER.warn("Trending series '" + seriesKey + "' of '" + rendererChart.getName() + "' chart can't be displayed " + "because of some trending coefficients are out of bounds");
    }
  }


  private static boolean isOutOfBounds(double d) {
    if (Double.isInfinite(d) || Double.isNaN(d)) {
      return true;
    }
    else {
      return false;
    }
  }


  /**
   * Keyed by context name, so a source chart's dataset is built once per build even when the
   * source chart and a trend chart both ask for it, and the trend listener is attached to the same
   * dataset object the plot shows.
   */
  private final Map<String, Dataset> datasetCache = new HashMap<>();

  public MixedDynamicChartBuilder(ChartDynamicDataProvider dataProvider, AbstractGUIEngine engine) {
    // false is passed as useDefaultChartBindings to the base builder.
    super(false);
    this.dataProvider = dataProvider;
    this.engine = engine;
  }

  public MixedDynamicChartBuilder(AbstractGUIEngine engine) {
    // When no provider is given, a provider created with null builds each dataset from the
    // component's default chart bindings.
    this(new ChartDynamicDataProvider(null) {
      @Override
      public Dataset prepareDataset(WBaseChartContext rendererContext) {
        // Build the dataset from the chart's default bindings
        WBaseChartContext.ExpressionsList expressionsList = WBaseChartContext.bindingsExpressionList(((WBaseChart) rendererContext.getComponent()).getDefaultChartBindings());
        return rendererContext.buildDataset(expressionsList);
      }
    }, engine);
  }

  @Override
  public void buildPlot(WCompositeChart parentChart, List<WComponentContext> childComponentContexts) throws Exception {
    // Reset the data provider and dataset cache before each build
    dataProvider.cleanup();
    datasetCache.clear();
    super.buildPlot(parentChart, childComponentContexts);
  }

  protected Dataset prepareDataset(WBaseChartContext rendererChartContext) throws Exception {
    Dataset trendingDataset = prepareTrendingDatasetIfNeeded(rendererChartContext);
    // Only a non-trend context returns null from the trend step, and it then falls through to the
    // cached lookup.
    return trendingDataset != null ? trendingDataset : lookupDataset((WRendererChartContext) rendererChartContext);
  }

  private Dataset prepareTrendingDatasetIfNeeded(WAbstractContext chartContext) throws Exception {
    if (chartContext instanceof WXYItemRendererContext) {
      final WXYItemRendererChart xyChart = (WXYItemRendererChart) chartContext.getComponent();
      if (xyChart.isTrend()) {
        return prepareTrendingDataset(xyChart);
      }
    }
    return null;
  }

  private Dataset prepareTrendingDataset(final WXYItemRendererChart xyChart) throws Exception {
    final XYSeriesCollection xyTrends = new XYSeriesCollection();
    // When no context has the source name, or it is not an XY renderer context, the returned trend
    // collection stays empty.
    WComponentContext context = engine.getViewer().getComponentContextByName(xyChart.getSourceDataPlotID());
    if (context != null) {
      if (context instanceof WXYItemRendererContext) {
        WXYItemRendererContext chartContextToTrend = (WXYItemRendererContext) context;
        final XYDataset datasetToTrend = (XYDataset) lookupDataset(chartContextToTrend);
        addTrendingToXYSeries(xyChart, xyTrends, datasetToTrend);

        // The same xyTrends collection is refilled on every source change, so the plot keeps
        // showing one collection whose series are replaced.
        datasetToTrend.addChangeListener(new DatasetChangeListener() {

          @Override
          public void datasetChanged(DatasetChangeEvent event) {
            addTrendingToXYSeries(xyChart, xyTrends, (XYDataset) event.getDataset());
          }
        });

        // The indices are copied without notification during prepareDataset, which runs before the
        // overlay build maps axes, so the trend is drawn on the source chart's axes in this same
        // build.
        bindTrendChartToParentChartAxes(xyChart, (WXYItemRendererChart) chartContextToTrend.getComponent());
      }
    }
    return xyTrends;
  }

  private void bindTrendChartToParentChartAxes(WXYItemRendererChart trendChart, WXYItemRendererChart chartToTrend) {
    trendChart.setDomainAxisIndexSilent(chartToTrend.getDomainAxisIndex());
    trendChart.setRangeAxisIndexSilent(chartToTrend.getRangeAxisIndex());
  }

  private void addTrendingToXYSeries(WXYItemRendererChart rendererChart, XYSeriesCollection trendCollection, XYDataset datasetToTrend) {

    // Emptying first makes each recompute replace the trend series instead of appending to them.
    trendCollection.removeAllSeries();
    for (int i = 0; i < datasetToTrend.getSeriesCount(); i++) {
      XYSeries series = null;
      String seriesKey = obtainSeriesKey(i, rendererChart, datasetToTrend);
      try {
        // Trending type 0 fits an ordinary least-squares line, 1 fits a power curve, 2 builds a
        // moving average over the configured period, skipping the configured skip period, and 3
        // draws a flat percentile line.
        switch (rendererChart.getTrendingType()) {
          case 0:
            double[] coefficients = Regression.getOLSRegression(datasetToTrend, i);
            warnIfCoefficientsAreOutOfBounds(rendererChart, seriesKey, coefficients);
            Function2D f = new LineFunction2D(coefficients[0], coefficients[1]);
            series = fillSeriesByFunction(datasetToTrend, seriesKey, i, f, rendererChart.getPointCount());
            break;
          case 1:
            coefficients = Regression.getPowerRegression(datasetToTrend, i);
            warnIfCoefficientsAreOutOfBounds(rendererChart, seriesKey, coefficients);
            f = new PowerFunction2D(coefficients[0], coefficients[1]);
            series = fillSeriesByFunction(datasetToTrend, seriesKey, i, f, rendererChart.getPointCount());
            break;
          case 2:
            series = MovingAverage.createMovingAverage(datasetToTrend, i, seriesKey, rendererChart.getPeriod(), rendererChart.getSkipPeriod());
            break;
          case 3:
            series = createPercentile(datasetToTrend, i, seriesKey, rendererChart);
            break;
        }
      }
      catch (Exception e) {
        // A failed computation still adds an empty series under the same key, so trend series stay
        // aligned by index with the source series.
        series = new XYSeries(seriesKey);
      }

      trendCollection.addSeries(series);
    }
  }

  /**
   * Uses the configured series name at index i and falls back to the dataset's key on any
   * exception, such as a short list or a non-String entry. The result is prefixed with the
   * localized trend label and a colon.
   */
  private String obtainSeriesKey(int i, WXYItemRendererChart rendererChart, XYDataset datasetToTrend) {
    String seriesKey;
    try {
      seriesKey = ((String) rendererChart.getSeriesNames().get(i));
    }
    catch (Exception e) {
      seriesKey = ((String) datasetToTrend.getSeriesKey(i));
    }
    return Res.get().getString("chTrend") + ": " + seriesKey;
  }

  /**
   * A series with fewer than two items gets an empty trend series.
   */
  private XYSeries createPercentile(XYDataset datasetToTrend, int i, String seriesKey, WXYItemRendererChart rendererChart) {
    XYSeries series = new XYSeries(seriesKey);
    int count = datasetToTrend.getItemCount(i);
    if (count > 1) {
      float[] yValues = new float[count];
      for (int j = 0; j < count; j++) {
        yValues[j] = datasetToTrend.getY(i, j).floatValue();
      }
      Arrays.sort(yValues);
      // With percentile 75 and 20 items, topPercentile is 0.25 and ceil(5.0) is 5, so count
      // becomes 15 and the line is drawn at yValues[14], the 15th smallest value.
      float topPercentile = (100.0F - (float) rendererChart.getPercentile()) / 100.0F;
      count -= (int) Math.ceil((double)count * topPercentile);
      if (count > 0) {
        // LineFunction2D with slope 0 is a constant function, which gives a horizontal line at the
        // chosen value.
        series = fillSeriesByFunction(datasetToTrend, seriesKey, i, new LineFunction2D(yValues[count - 1], 0.0D), rendererChart.getPointCount());
      }
      return series;
    }
    else {
      return series;
    }
  }

  private XYSeries fillSeriesByFunction(XYDataset datasetToTrend, String seriesKey, int seriesIndex, Function2D function, int pointCount) {
    // The domain bounds span all series of the source dataset, not just the one at seriesIndex.
    Range domainBounds = DatasetUtilities.findDomainBounds(datasetToTrend);
    // A pointCount of 0 means one sample per item in the source series.
    int samples = pointCount == 0 ? datasetToTrend.getItemCount(seriesIndex) : pointCount;
    return DatasetUtilities.sampleFunction2DToSeries(function, domainBounds.getLowerBound(), domainBounds.getUpperBound(), samples, seriesKey);
  }


  /**
   * Checks containsKey instead of testing get for null, so a null dataset stored earlier is also
   * returned from the cache.
   */
  private Dataset lookupDataset(WRendererChartContext context) throws Exception {
    String contextName = context.getName();
    if (datasetCache.containsKey(contextName)) {
      return datasetCache.get(contextName);
    }
    Dataset dataset = dataProvider.prepareDataset((WBaseChartContext) context);
    datasetCache.put(contextName, dataset);
    return dataset;
  }

}
