/*
 * Abstract JUnit base that builds a chart widget and its context by reflection from the class that
 * a subclass returns from chartClass(). Before each test it fills the chart with non-default axis,
 * legend, marker, series and annotation settings, choosing XY or category setup by the context's
 * type. Two tests use that state: one writes every context variable back with its own value, the
 * other exports the widget to XML, imports it and compares the plots.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererChart;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererContext;
import com.renretec.aggregate.common.widget.chart.properties.CategoryAnnotationProperties;
import com.renretec.aggregate.common.widget.chart.properties.CategoryAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.properties.CategoryMarkerProperties;
import com.renretec.aggregate.common.widget.chart.properties.LegendProperties;
import com.renretec.aggregate.common.widget.chart.properties.MarkerProperties;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.properties.XYAnnotationProperties;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jfree.chart.LegendItem;
import org.jfree.chart.annotations.CategoryTextAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategorySeriesLabelGenerator;
import org.jfree.chart.labels.StandardXYSeriesLabelGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.ui.Layer;
import org.junit.Before;
import org.junit.Test;

public abstract class WBaseChartContextTestCase
{

  /**
   * Built once per test-class instance in the constructor; JUnit 4 creates a new instance for each
   * test method, so every test starts from a fresh chart and context.
   */
  public final WBaseChartContext<?, ?> context;

  @SuppressWarnings("unchecked")
  public WBaseChartContextTestCase()
  {
    // chartClass() runs here, from the base constructor, before any subclass field is set, so an
    // override must not depend on subclass fields.
    context = createChartContext();
  }

  /**
   * Pairs a chart class with a context class whose fully qualified name is the chart's name plus
   * "Context". The chart needs a public (String) constructor, and the context needs a public
   * (chart class, WidgetTemplate) constructor. Any reflection failure becomes an
   * IllegalStateException, which fails construction of the test instance.
   */
  private WBaseChartContext createChartContext()
  {
    Class<? extends WBaseChart> chartClass = chartClass();
    try
    {
      Constructor<? extends WBaseChart> chartConstructor = chartClass.getConstructor(String.class);
      WBaseChart chart = chartConstructor.newInstance(chartClass.getSimpleName());
      WidgetTemplate wt = new WidgetTemplate();
      // This chart is the only component added, and canExportAndImport reads it back at index 1 of
      // the imported template's full component list.
      wt.getRootPanel().add(chart);
      Constructor<? extends WBaseChartContext> contextConstructor = (Constructor<? extends WBaseChartContext>) Class
          .forName(chartClass.getName() + "Context").getConstructor(chartClass, WidgetTemplate.class);
      return contextConstructor.newInstance(chart, wt);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  protected abstract Class<? extends WBaseChart> chartClass();

  /**
   * Contexts that are neither XY nor category renderer contexts get no extra setup and are tested
   * with the chart's defaults.
   */
  @Before
  public void setUp()
  {
    if (context instanceof WXYItemRendererContext)
    {
      setupXYChart((WXYItemRendererChart) context.getComponent());
    }
    else if (context instanceof WCategoryItemRendererContext)
    {
      setupCategoryChart((WCategoryItemRendererChart) context.getComponent());
    }
  }

  /**
   * Setting every one of these properties means both tests run their converters over populated
   * values.
   */
  public void setupXYChart(WXYItemRendererChart chart)
  {
    chart.setFixedLegendItems(Arrays.asList(new LegendItem("")));
    // Tunes the chart's current first domain and range axes, so both lists must hold at least one
    // entry or get(0) throws.
    setupAxes(chart.getDomainAxisProperties().get(0).getAxis(), chart.getRangeAxisProperties().get(0).getAxis());

    chart.setDomainTickBandPaint(Color.orange);
    chart.setRangeTickBandPaint(Color.orange);

    NumberAxis axis = new NumberAxis3D("label");
    axis.setAutoRangeMinimumSize(1.0);
    axis.setUpperMargin(1.0);
    axis.setLowerMargin(1.0);
    // Swaps the whole domain axis list for a single NumberAxis3D given the same margins that
    // setupAxes would apply.
    chart.setDomainAxisProperties(Arrays.asList(new ValueAxisAndLocationProperties(axis, AxisLocation.BOTTOM_OR_LEFT)));

    LinkedHashMap<Integer, LegendProperties> legendProperties = new LinkedHashMap<Integer, LegendProperties>();
    LegendProperties legProp = new LegendProperties();
    // Entry 0 gets a clone taken before the edits below; without the clone, keys 0 and 1 would
    // share one object and both would end up customised.
    legendProperties.put(0, legProp.clone());
    legProp.setFont(new Font("Sans Serif", Font.BOLD, 12));
    legProp.setPaint(Color.orange);
    legProp.setShape(new Ellipse2D.Float());
    legendProperties.put(1, legProp);
    chart.setLegendProperties(legendProperties);

    ArrayList<MarkerProperties> mp = new ArrayList<MarkerProperties>();
    mp.add(new MarkerProperties(new IntervalMarker(-1, 1), Layer.BACKGROUND));
    chart.setRangeMarkers(mp);
    // One map, setting only series 1, is shared by the fill, main and outline paint setters.
    HashMap<Integer, Paint> mPaint = new LinkedHashMap<Integer, Paint>();
    mPaint.put(1, Color.cyan);
    chart.setSeriesFillPaints(mPaint);
    chart.setSeriesPaints(mPaint);
    chart.setSeriesOutlinePaints(mPaint);
    LinkedHashMap<Integer, Shape> mShape = new LinkedHashMap<Integer, Shape>();
    // Shapes go on series 2 and strokes on series 3, so each series index carries a different kind
    // of override.
    mShape.put(2, new Ellipse2D.Float());
    chart.setSeriesShapes(mShape);
    LinkedHashMap<Integer, Stroke> mStroke = new LinkedHashMap<Integer, Stroke>();
    mStroke.put(3, new BasicStroke());
    chart.setSeriesStrokes(mStroke);
    chart.setSeriesOutlineStrokes(mStroke);
    // The annotation lists are wrapped in ArrayList because Arrays.asList returns a fixed-size
    // list.
    chart.setAnnotations(new ArrayList<XYAnnotationProperties>(Arrays.asList(new XYAnnotationProperties(new XYTextAnnotation("text", 0, 0)))));
    chart.setRendererAnnotations(new ArrayList<XYAnnotationProperties>(Arrays.asList(new XYAnnotationProperties(new XYTextAnnotation("text", 0, 0), Layer.BACKGROUND))));
    chart.setLegendItemToolTipGenerator(new StandardXYSeriesLabelGenerator());
    chart.setFixedDomainAxisSpace(new AxisSpace());
    chart.setFixedRangeAxisSpace(new AxisSpace());
  }

  /**
   * Mirrors setupXYChart for category charts, with one customised legend entry at key 0, a
   * category domain marker, and no renderer annotations.
   */
  public void setupCategoryChart(WCategoryItemRendererChart chart)
  {
    chart.setFixedLegendItems(Arrays.asList(new LegendItem("")));
    setupAxes(chart.getDomainAxisProperties().get(0).getAxis(), chart.getRangeAxisProperties().get(0).getAxis());

    CategoryAxis axis = new CategoryAxis("label");
    axis.setUpperMargin(1.0);
    axis.setLowerMargin(1.0);
    axis.setCategoryMargin(1.0);
    chart.setDomainAxisProperties(Arrays.asList(new CategoryAxisAndLocationProperties(axis, AxisLocation.BOTTOM_OR_LEFT)));

    LinkedHashMap<Integer, LegendProperties> legendProperties = new LinkedHashMap<Integer, LegendProperties>();
    LegendProperties legProp = new LegendProperties();
    legProp.setFont(new Font("Sans Serif", Font.BOLD, 12));
    legProp.setPaint(Color.orange);
    legProp.setShape(new Ellipse2D.Float());
    legendProperties.put(0, legProp);
    chart.setLegendProperties(legendProperties);

    ArrayList<MarkerProperties> mp = new ArrayList<MarkerProperties>();
    mp.add(new MarkerProperties(new IntervalMarker(-1, 1), Layer.BACKGROUND));
    chart.setRangeMarkers(mp);
    ArrayList<CategoryMarkerProperties> cmp = new ArrayList<CategoryMarkerProperties>();
    cmp.add(new CategoryMarkerProperties(new CategoryMarker(""), Layer.BACKGROUND));
    chart.setDomainMarkers(cmp);
    HashMap<Integer, Paint> mPaint = new LinkedHashMap<Integer, Paint>();
    mPaint.put(1, Color.cyan);
    chart.setSeriesFillPaints(mPaint);
    chart.setSeriesPaints(mPaint);
    chart.setSeriesOutlinePaints(mPaint);
    LinkedHashMap<Integer, Shape> mShape = new LinkedHashMap<Integer, Shape>();
    mShape.put(2, new Ellipse2D.Float());
    chart.setSeriesShapes(mShape);
    LinkedHashMap<Integer, Stroke> mStroke = new LinkedHashMap<Integer, Stroke>();
    mStroke.put(3, new BasicStroke());
    chart.setSeriesStrokes(mStroke);
    chart.setSeriesOutlineStrokes(mStroke);
    chart.setAnnotations(new ArrayList<CategoryAnnotationProperties>(Arrays.asList(new CategoryAnnotationProperties(new CategoryTextAnnotation("text", "0", 0)))));
    chart.setLegendItemToolTipGenerator(new StandardCategorySeriesLabelGenerator());
    chart.setFixedDomainAxisSpace(new AxisSpace());
    chart.setFixedRangeAxisSpace(new AxisSpace());
  }

  /**
   * Sets upper and lower margins to 1.0 on every category or value axis. Category axes also get a
   * category margin of 1.0; value axes get an auto-range minimum size of 1.0. Number and date axes
   * get a newly created standard tick unit collection. A null entry, or an axis of any other type,
   * fails both instanceof checks and is left alone.
   */
  public static void setupAxes(Axis... axis)
  {
    for (Axis a : axis)
    {
      if (a instanceof CategoryAxis)
      {
        CategoryAxis ca = (CategoryAxis) a;
        ca.setUpperMargin(1.0);
        ca.setLowerMargin(1.0);
        ca.setCategoryMargin(1.0);
      }
      else if (a instanceof ValueAxis)
      {
        ValueAxis va = (ValueAxis) a;
        va.setUpperMargin(1.0);
        va.setLowerMargin(1.0);
        va.setAutoRangeMinimumSize(1.0);
        if (a instanceof NumberAxis)
        {
          ((NumberAxis) a).setStandardTickUnits(NumberAxis.createStandardTickUnits());
        }
        else if (a instanceof DateAxis)
        {
          ((DateAxis) a).setStandardTickUnits(DateAxis.createStandardDateTickUnits());
        }
      }
    }
  }

  /**
   * Has no assertion: it fails only if reading a variable or writing its own value back throws,
   * for example when a converter cannot handle the value that was just read.
   */
  @Test
  public void readWriteAllVariables() throws ContextException
  {
    for (VariableDefinition vd : context.getVariableDefinitions())
    {
      context.setVariable(vd.getName(), context.getVariable(vd.getName()));
    }
  }

  @Test
  public void canExportAndImport() throws Throwable
  {
    // The imported component is cast to WBaseChart, so anything else at index 1 makes this throw
    // ClassCastException instead of failing the assertion.
    String exportedXML = WidgetExport.exportToXML(context.getWidget());
    WBaseChart actual = (WBaseChart) WidgetExport.importWidget(exportedXML).getFullComponentList().get(1);
    // Matchers.equalTo compares with equals, so the plot's own equals decides which settings must
    // survive the XML round trip.
    MatcherAssert.assertThat(actual.getPlot(), Matchers.equalTo(((WBaseChart) context.getComponent()).getPlot()));
  }

}
