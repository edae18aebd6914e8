/*
 * Defines the editable properties of a polar chart widget and turns its source table into the XY
 * dataset the plot draws. Plot properties are registered under WPolarChart's V_ names, and a
 * per-series fill map is added to the series properties. At data time, evaluateSeries walks each
 * source row and evaluates each expression mapping's series, theta and radius for that row. It
 * groups the resulting points by series key. buildDataset then copies each group into a
 * DefaultXYDataset, which setDataset hands to the plot.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.chart.converters.FCValueAxis;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jfree.data.general.Dataset;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;

public class WPolarChartContext extends WRendererChartContext<WComponentContext, WPolarChart>
{
  public static final String V_CORNER_TEXT_ITEM = "cornerTextItem";

  public static final TableFormat VFT_ANGLE_LABELS_VISIBLE = new TableFormat(1, 1, "<" + WPolarChart.V_ANGLE_LABELS_VISIBLE + "><B>");
  public static final TableFormat VFT_ANGLE_TICK_UNIT = new TableFormat(1, 1, "<" + WPolarChart.V_ANGLE_TICK_UNIT + "><F>");
  public static final TableFormat VFT_ANGLE_GRIDLINES_VISIBLE = new TableFormat(1, 1, "<" + WPolarChart.V_ANGLE_GRIDLINES_VISIBLE + "><B>");
  public static final TableFormat VFT_RADIUS_GRIDLINES_VISIBLE = new TableFormat(1, 1, "<" + WPolarChart.V_RADIUS_GRIDLINES_VISIBLE + "><B>");
  public static final TableFormat VFT_CORNER_TEXT_ITEM = new TableFormat(1, 1, "<" + V_CORNER_TEXT_ITEM + "><S>");

  /**
   * Map format from a series index to a fill flag, matching the Map<Integer, Boolean> that
   * WPolarChart's seriesFilled property takes.
   */
  public static final TableFormat VFT_SERIES_FILLED = createMapFormat(INDEX_FORMAT, FieldFormat.create(WPolarChart.V_SERIES_FILLED, 'B').setDescription(Res.get().getString("chSeriesFilled")));

  public WPolarChartContext(WPolarChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Runs after super so that any rangeZoomable and domainZoomable definitions set up there are
    // dropped.
    removeVariableDefinition("rangeZoomable");
    removeVariableDefinition("domainZoomable");
  }

  @Override
  public void addPlotProperties()
  {
    addPlotPD(WPolarChart.V_AXIS, Res.get().getString("chAxis"), FCValueAxis.FORMAT).setHelpId("ls_widgets_charts_value_axis");
    addPlotPD(WPolarChart.V_ANGLE_TICK_UNIT, Res.get().getString("chAngleTickUnit"), VFT_ANGLE_TICK_UNIT);
    addPlotPD(WPolarChart.V_ANGLE_LABELS_VISIBLE, Res.get().getString("chAngleLabelsVisible"), VFT_ANGLE_LABELS_VISIBLE);
    addPlotPD(WPolarChart.V_ANGLE_LABEL_FONT, Res.get().getString("chAngleLabelFont"), FCFont.FORMAT).setHelpId("ls_widgets_font");
    addPlotPD(WPolarChart.V_ANGLE_LABEL_PAINT, Res.get().getString("chAngleLabelPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addPlotPD(WPolarChart.V_ANGLE_GRIDLINES_VISIBLE, Res.get().getString("chAngleGridlinesVisible"), VFT_ANGLE_GRIDLINES_VISIBLE);
    addPlotPD(WPolarChart.V_ANGLE_GRIDLINE_STROKE, Res.get().getString("chAngleGridlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addPlotPD(WPolarChart.V_ANGLE_GRIDLINE_PAINT, Res.get().getString("chAngleGridlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addPlotPD(WPolarChart.V_RADIUS_GRIDLINES_VISIBLE, Res.get().getString("chRadiusGridlinesVisible"), VFT_RADIUS_GRIDLINES_VISIBLE);
    addPlotPD(WPolarChart.V_RADIUS_GRIDLINE_STROKE, Res.get().getString("chRadiusGridlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addPlotPD(WPolarChart.V_RADIUS_GRIDLINE_PAINT, Res.get().getString("chRadiusGridlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    // Corner text items are edited as a list of one-string records, with String given as the
    // element type.
    addPlotPD(WPolarChart.V_CORNER_TEXT_ITEMS, Res.get().getString("chCornerTextItems"), createListFormat(VFT_CORNER_TEXT_ITEM), String.class);
  }

  @Override
  public void addSeriesProperties()
  {
    super.addSeriesProperties();
    addSeriesPD(WPolarChart.V_SERIES_FILLED, Res.get().getString("chSeriesFilled"), VFT_SERIES_FILLED, Boolean.class);
  }

  @Override
  public void setDataset(Dataset dataset)
  {
    // A dataset that is not an XYDataset fails this cast with ClassCastException. buildDataset
    // produces a DefaultXYDataset, which passes.
    getComponent().getPlot().setDataset((XYDataset) dataset);
  }

  @Override
  public XYDataset buildDataset(ExpressionsList expressionsList)
  {
    Series series = evaluateSeries(expressionsList);

    if (series == null)
    {
      return null;
    }

    DefaultXYDataset dataset = new DefaultXYDataset();

    for (Comparable key : series.keySet())
    {
      ArrayList<Point2D> points = series.get(key);
      // DefaultXYDataset takes x values in row 0 and y values in row 1, so theta goes to row 0 and
      // radius to row 1. For example, points (0,10) and (45,20) become {{0,45},{10,20}}.
      double[][] data = new double[2][points.size()];

      int i = 0;
      for (Point2D point : points)
      {
        data[0][i] = point.getX();
        data[1][i] = point.getY();
        i++;
      }

      // Series are added in the map's insertion order, which is the order in which each key first
      // appeared.
      dataset.addSeries(key, data);
    }

    return dataset;
  }

  private Series evaluateSeries(ExpressionsList expressionsList)
  {
    Series series = null;

    try
    {
      series = new Series();
      Evaluator evaluator = new Evaluator(getComponent().getSourceData());

      for (int i = 0; i < getComponent().getSourceData().getRecordCount(); i++)
      {
        // Pointing the resolver at row i makes the expressions below read that row's fields.
        evaluator.getDefaultResolver().setDefaultRow(i);

        // Each mapping adds one point per row, so 3 rows and 2 mappings give 6 points, split over
        // whatever series keys they evaluate to.
        for (TargetToExpression targetToExpression : expressionsList)
        {
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
          // Theta and radius are narrowed to float to be stored as Point2D.Float.
          float theta = evaluator.evaluateToNumber(targetToExpression.get(WPolarChart.THETA)).floatValue();
          float r = evaluator.evaluateToNumber(targetToExpression.get(WPolarChart.RADIUS)).floatValue();

          // A key's list is created the first time the key is seen.
          if (series.get(key) == null)
          {
            series.put(key, new ArrayList<Point2D>());
          }

          series.get(key).add(new Point2D.Float(theta, r));
        }
      }
    }
    catch (AggreGateException e)
    {
      // The error is reported as an exception event, and the points gathered before the failing
      // row are still returned.
      fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
    }
    return series;
  }

  /**
   * Insertion-ordered map from a series key to its points in row order, with x holding theta and y
   * holding radius.
   */
  public static class Series extends LinkedHashMap<Comparable, ArrayList<Point2D>>
  {
    public Series()
    {
      super();
    }
  }
}
