/*
 * Builds a mixed chart whose child plots get their data through a dynamic data provider, with
 * results cached by context name for the length of one buildPlot call. A child whose XY chart has
 * trending switched on gets computed trend series instead of its own data: it looks up the source
 * plot by ID, fits a line, power curve, moving average or percentile level to each source series,
 * and keeps the trend in step through a listener on the source dataset. Trend plots also take the
 * source plot's domain and range axis indices so both draw against the same axes.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.Log;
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
import com.renretec.aggregate.common.widget.runtime.AbstractWidgetEngine;

import java.text.MessageFormat;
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

public class MixedDynamicChartBuilder extends MixedChartBuilder
{

  /**
   * Only reports a bad fit through the context's exception event; the caller still builds the
   * curve from the same coefficients.
   */
  private static void warnIfCoefficientsAreOutOfBounds(
          final WXYItemRendererContext      xyChartContext,
          final String                            seriesKey, final double[] coefficients )
  {
    if (isOutOfBounds(coefficients[0]) || isOutOfBounds(coefficients[1]))
    {
      xyChartContext.fireExceptionEvent(Res.get().getString(MessageFormat.format(Res.get().getString("errTrendingCoefficients"), seriesKey, xyChartContext.getName())), new Exception());
    }
  }

  /**
   * NaN and infinity come out of a regression on degenerate data, such as a single distinct x
   * value.
   */
  private static boolean isOutOfBounds( double d )
  {
    return Double.isInfinite(d) || Double.isNaN(d);
  }

  public static final Logger LOGGER = Log.WIDGETS;
  /**
   * Keyed by context name, so two contexts with the same name share one dataset; cleared at the
   * start of each buildPlot.
   */
  private final Map<String, Dataset> datasetCache = new HashMap<>();
  private AbstractWidgetEngine engine;
  private ChartDynamicDataProvider dataProvider;

  public MixedDynamicChartBuilder(final ChartDynamicDataProvider dataProvider, final AbstractWidgetEngine engine)
  {
    super(false);
    this.dataProvider = dataProvider;
    this.engine = engine;
  }

  /**
   * Uses a provider that builds each dataset from the chart's default bindings.
   */
  public MixedDynamicChartBuilder(final AbstractWidgetEngine engine)
  {
    super(false);

    dataProvider = new ChartDynamicDataProvider(null)
    {
      @Override
      public Dataset prepareDataset( final WBaseChartContext rendererContext )
      {
        final WBaseChartContext.ExpressionsList expressionsList = WBaseChartContext.bindingsExpressionList(((WBaseChart) rendererContext.getComponent()).getDefaultChartBindings());
        return rendererContext.buildDataset(expressionsList);
      }
    };
    this.engine = engine;
  }

  @Override
  public void buildPlot( final WCompositeChart parentChart, final List<WComponentContext> childComponentContexts ) throws Exception
  {
    // Clearing the provider and the cache first makes every build fetch fresh data, once per
    // context name.
    dataProvider.cleanup();
    datasetCache.clear();
    super.buildPlot(parentChart, childComponentContexts);
  }

  @Override
  protected Dataset prepareDataset( final WBaseChartContext rendererChartContext ) throws Exception
  {
    final Dataset trendingDataset = prepareTrendingDatasetIfNeeded(rendererChartContext);
    // A trend chart yields its computed collection; any other context falls through to the cached
    // lookup.
    return trendingDataset != null ? trendingDataset : lookupDataset((WRendererChartContext) rendererChartContext);
  }

  private Dataset prepareTrendingDatasetIfNeeded( final WAbstractContext chartContext ) throws Exception
  {
    if (chartContext instanceof WXYItemRendererContext)
    {
      final WXYItemRendererChart xyChart = (WXYItemRendererChart) chartContext.getComponent();
      if (xyChart.isTrend())
      {
        return prepareTrendingDataset((WXYItemRendererContext) chartContext);
      }
    }
    return null;
  }

  /**
   * Trending dataset depends on the parent source dataset and recalculate every time when the source dataset changes.
   */
  private Dataset prepareTrendingDataset( final WXYItemRendererContext xyChartContext )
          throws Exception
  {
    final XYSeriesCollection xyTrends = new XYSeriesCollection();

    // The source plot is found by the trend chart's source plot ID; if it is missing or not an XY
    // renderer, the trend chart gets an empty collection.
    final WComponentContext context = engine.getViewer().getComponentContextByName(xyChartContext.getComponent().getSourceDataPlotID());
    if (context != null)
    {
      if (context instanceof WXYItemRendererContext)
      {
        final WXYItemRendererContext chartContextToTrend = (WXYItemRendererContext) context;
        final XYDataset datasetToTrend = (XYDataset) lookupDataset(chartContextToTrend);

        addTrendingToXYSeries(xyChartContext, xyTrends, datasetToTrend);
        // The listener refills the same collection object, so the plot holding it updates without
        // being rebuilt.
        datasetToTrend.addChangeListener(new DatasetChangeListener()
        {
          @Override
          public void datasetChanged( final DatasetChangeEvent event )
          {
            addTrendingToXYSeries(xyChartContext, xyTrends, (XYDataset) event.getDataset());
          }
        });

        bindTrendChartToParentChartAxes(xyChartContext.getComponent(), chartContextToTrend.getComponent());
      }
    }

    return xyTrends;
  }

  /**
   * bind trend chart to parent chart axes
   */
  private void bindTrendChartToParentChartAxes( final WXYItemRendererChart trendChart, final WXYItemRendererChart chartToTrend )
  {
    trendChart.setDomainAxisIndexSilent(chartToTrend.getDomainAxisIndex());
    trendChart.setRangeAxisIndexSilent(chartToTrend.getRangeAxisIndex());


  }

  /**
   * Rebuilds the collection from scratch, one trend series per source series in the same index
   * order.
   */
  private void addTrendingToXYSeries( final WXYItemRendererContext xyChartContext, final XYSeriesCollection trendCollection, final XYDataset datasetToTrend )
  {
    final WXYItemRendererChart rendererChart = xyChartContext.getComponent();
    trendCollection.removeAllSeries();
    for (int i = 0; i < datasetToTrend.getSeriesCount(); i++)
    {
      XYSeries series = null;
      final String seriesKey = obtainSeriesKey(i, rendererChart, datasetToTrend);
      try
      {
        final double[] coefficients;
        final Function2D f;
        switch (rendererChart.getTrendingType())
        {
          case WXYItemRendererChart.TRENDING_LINEAR:
            // LineFunction2D(a, b) computes y = a + b*x, so coefficients[0] is the intercept and
            // coefficients[1] the slope.
            coefficients = Regression.getOLSRegression(datasetToTrend, i);
            warnIfCoefficientsAreOutOfBounds(xyChartContext, seriesKey, coefficients);

            f = new LineFunction2D(coefficients[0], coefficients[1]);
            series = fillSeriesByFunction(datasetToTrend, seriesKey, i, f, rendererChart.getPointCount(), rendererChart.getForecastFactor());
            break;
          // PowerFunction2D(a, b) computes y = a * x^b.
          case WXYItemRendererChart.TRENDING_EXPONENTIAL: // power
            coefficients = Regression.getPowerRegression(datasetToTrend, i);
            warnIfCoefficientsAreOutOfBounds(xyChartContext, seriesKey, coefficients);
            f = new PowerFunction2D(coefficients[0], coefficients[1]);
            series = fillSeriesByFunction(datasetToTrend, seriesKey, i, f, rendererChart.getPointCount(), rendererChart.getForecastFactor());
            break;
          case WXYItemRendererChart.TRENDING_MOVING_AVERAGE:
            series = MovingAverage.createMovingAverage(datasetToTrend, i, seriesKey, rendererChart.getPointCount(), rendererChart.getSkipPeriod());
            break;
          case WXYItemRendererChart.TRENDING_PERCENTILE:
            series = createPercentile(datasetToTrend, i, seriesKey, rendererChart);
            break;
        }
      }
      catch (Exception e)
      {
        xyChartContext.fireExceptionEvent(Res.get().getString("errCalculatingTrend") + ": " + e.getMessage(), e);

        // This will allow to show the trend series even
        // when a problem is in calculations,
        // and, as the result, to give to the user
        // a hint what's wrong
        series = new XYSeries(seriesKey);
      }

      trendCollection.addSeries(series);
    }
  }

  /**
   * Prefers the chart's configured name at index i; if that lookup throws, for example because the
   * list is shorter, the dataset's own key is used. Either is prefixed with the localized trend
   * label.
   */
  private String obtainSeriesKey( final int i, final WXYItemRendererChart rendererChart, final XYDataset datasetToTrend )
  {
    String seriesKey;
    try
    {
      seriesKey = rendererChart.getSeriesNames().get(i);
    }
    catch (Exception e)
    {
      seriesKey = (String) datasetToTrend.getSeriesKey(i);
    }
    return Res.get().getString("chTrend") + ": " + seriesKey;
  }

  /**
   * Draws a horizontal line at the chosen percentile of the series' y values; it yields an empty
   * series for fewer than two points or when nothing is left after trimming.
   */
  private XYSeries createPercentile( final XYDataset datasetToTrend, final int i, final String seriesKey, final WXYItemRendererChart rendererChart )
  {
    XYSeries series = new XYSeries(seriesKey);
    int count = datasetToTrend.getItemCount(i);
    if (count > 1)
    {
      final float[] yValues = new float[count];
      for (int j = 0; j < count; j++)
      {
        yValues[j] = datasetToTrend.getY(i, j).floatValue();
      }

      Arrays.sort(yValues);
      // Fraction of the sorted values trimmed from the top; for 20 values at percentile 75 it is
      // 0.25, so ceil(5.0) = 5 are dropped, count becomes 15, and the line sits at yValues[14]. At
      // percentile 0 every value is dropped and the series stays empty.
      final float topPercentile = (100 - rendererChart.getPercentile()) / 100f;
      //Number of elements to lop of the top as the percentile
      count -= (int) Math.ceil(count * topPercentile);

      if (count > 0)
      {
        // A slope of 0 makes the line constant at the percentile value.
        series = fillSeriesByFunction(datasetToTrend, seriesKey, i, new LineFunction2D(yValues[count - 1], 0), rendererChart.getPointCount(), rendererChart.getForecastFactor());
      }
    }
    return series;
  }

  private XYSeries fillSeriesByFunction( final XYDataset datasetToTrend, final String seriesKey, final int seriesIndex, final Function2D function, final int pointCount, final float forecastFactor )
  {
    // The bounds span all series in the dataset, not only the one being trended.
    final Range domainBounds = DatasetUtilities.findDomainBounds(datasetToTrend);
    // A point count of 0 means sampling as many points as the source series has.
    final int samples = pointCount == 0 ? datasetToTrend.getItemCount(seriesIndex) : pointCount;

    final double lowerBound = domainBounds.getLowerBound();
    final double upperBound = domainBounds.getUpperBound();
    // The upper end is pushed out by the forecast factor; with a domain of 0 to 10 and a factor of
    // 0.5, sampling runs from 0 to 15.
    return DatasetUtilities.sampleFunction2DToSeries(function, lowerBound, upperBound + ((upperBound - lowerBound) * forecastFactor), samples, seriesKey);
  }

  private Dataset lookupDataset( final WRendererChartContext context ) throws Exception
  {
    final String contextName = context.getName();
    if (datasetCache.containsKey(contextName))
    {
      return datasetCache.get(contextName);
    }
    else
    {
      final Dataset dataset = dataProvider.prepareDataset((WBaseChartContext) context);
      datasetCache.put(contextName, dataset);
      return dataset;
    }
  }
}
