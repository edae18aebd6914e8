/*
 * Wraps a JFreeChart XYPlot and its primary renderer as an editable chart widget, exposing their
 * settings as bean properties. Nearly every setter reads the old value, writes the new one to the
 * plot, the renderer or a field, and then calls firePropertyChange under one of the V_ names. The
 * axes, gridlines, crosshairs, markers, annotations and quadrants are read from and written to the
 * plot on each call. The data-source, series, time-window and trending settings live only in this
 * class's fields. The renderer annotations and the indexes of per-series generators are also kept
 * in fields, next to the renderer, so the getters can report them. init() sets renderer and plot
 * defaults, and clone() gives the copy its own collections, markers and renderer annotations and
 * points legend annotations at the copy's plot and renderer.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.widget.chart.EventSeries;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.chart.properties.MarkerProperties;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.properties.XYAnnotationProperties;

import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.labels.XYSeriesLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.ObjectList;

public abstract class WXYItemRendererChart extends WRendererChart<XYPlot> {
    /**
     * Values held by enableTimeRange through getEnableTimeRange/setEnableTimeRange; the setter
     * accepts any int without checking it against these three.
     */
    public static final int TIME_RANGE_FULL_HISTORY = 0;
    public static final int TIME_RANGE_LAST_VALUES = 1;
    public static final int TIME_RANGE_DATE_RANGE = 2;

    /**
     * Property names passed to firePropertyChange, each by the setter of the matching property, so
     * listeners can tell which setting changed.
     */
    public static final String V_ORIENTATION = "orientation";
    public static final String V_AXIS_OFFSET = "axisOffset";

    public static final String V_DOMAIN_AXIS_PROPERTIES = "domainAxisProperties";
    public static final String V_RANGE_AXIS_PROPERTIES = "rangeAxisProperties";
    public static final String V_QUADRANT_ORIGIN = "quadrantOrigin";
    public static final String V_QUADRANTS_PAINT = "quadrantsPaint";

    public static final String V_DOMAIN_GRIDLINES_VISIBLE = "domainGridlinesVisible";
    public static final String V_DOMAIN_CROSSHAIR_STROKE = "domainCrosshairStroke";
    public static final String V_DOMAIN_GRIDLINE_PAINT = "domainGridlinePaint";

    public static final String V_RANGE_GRIDLINES_VISIBLE = "rangeGridlinesVisible";
    public static final String V_RANGE_GRIDLINE_STROKE = "rangeGridlineStroke";
    public static final String V_RANGE_GRIDLINE_PAINT = "rangeGridlinePaint";

    public static final String V_DOMAIN_MINOR_GRIDLINES_VISIBLE = "domainMinorGridlinesVisible";
    public static final String V_DOMAIN_MINOR_GRIDLINE_STROKE = "domainMinorGridlineStroke";
    public static final String V_DOMAIN_MINOR_GRIDLINE_PAINT = "domainMinorGridlinePaint";

    public static final String V_RANGE_MINOR_GRIDLINES_VISIBLE = "rangeMinorGridlinesVisible";
    public static final String V_RANGE_MINOR_GRIDLINE_STROKE = "rangeMinorGridlineStroke";
    public static final String V_RANGE_MINOR_GRIDLINE_PAINT = "rangeMinorGridlinePaint";

    public static final String V_DOMAIN_ZERO_BASELINE_VISIBLE = "domainZeroBaselineVisible";
    public static final String V_DOMAIN_ZERO_BASELINE_STROKE = "domainZeroBaselineStroke";
    public static final String V_DOMAIN_ZERO_BASELINE_PAINT = "domainZeroBaselinePaint";

    public static final String V_RANGE_ZERO_BASELINE_VISIBLE = "rangeZeroBaselineVisible";
    public static final String V_RANGE_ZERO_BASELINE_STROKE = "rangeZeroBaselineStroke";
    public static final String V_RANGE_ZERO_BASELINE_PAINT = "rangeZeroBaselinePaint";

    public static final String V_DOMAIN_CROSSHAIR_VISIBLE = "domainCrosshairVisible";
    public static final String V_DOMAIN_CROSSHAIR_VALUE = "domainCrosshairValue";
    public static final String V_DOMAIN_GRIDLINE_STROKE = "domainGridlineStroke";
    public static final String V_DOMAIN_CROSSHAIR_PAINT = "domainCrosshairPaint";
    public static final String V_DOMAIN_CROSSHAIR_LOCKED_ON_DATA = "domainCrosshairLockedOnData";

    public static final String V_RANGE_CROSSHAIR_VISIBLE = "rangeCrosshairVisible";
    public static final String V_RANGE_CROSSHAIR_VALUE = "rangeCrosshairValue";
    public static final String V_RANGE_CROSSHAIR_STROKE = "rangeCrosshairStroke";
    public static final String V_RANGE_CROSSHAIR_PAINT = "rangeCrosshairPaint";
    public static final String V_RANGE_CROSSHAIR_LOCKED_ON_DATA = "rangeCrosshairLockedOnData";

    public static final String V_DOMAIN_MARKERS = "domainMarkers";
    public static final String V_RANGE_MARKERS = "rangeMarkers";
    public static final String V_ANNOTATIONS = "annotations";

    public static final String V_DOMAIN_TICK_BAND_PAINT = "domainTickBandPaint";
    public static final String V_RANGE_TICK_BAND_PAINT = "rangeTickBandPaint";

    public static final String V_FIXED_DOMAIN_AXIS_SPACE = "fixedDomainAxisSpace";
    public static final String V_FIXED_RANGE_AXIS_SPACE = "fixedRangeAxisSpace";
    public static final String V_SERIES_RENDERING_ORDER = "seriesRenderingOrder";
    public static final String V_FIXED_LEGEND_ITEMS = "fixedLegendItems";
    public static final String V_DOMAIN_PANNABLE = "domainPannable";
    public static final String V_RANGE_PANNABLE = "rangePannable";
    public static final String V_BASE_ITEM_LABEL_GENERATOR = "baseItemLabelGenerator";
    public static final String V_BASE_TOOL_TIP_GENERATOR = "baseToolTipGenerator";
    public static final String V_RENDERER_ANNOTATIONS = "rendererAnnotations";
    public static final String V_LEGEND_ITEM_LABEL_GENERATOR = "legendItemLabelGenerator";
    public static final String V_LEGEND_ITEM_TOOL_TIP_GENERATOR = "legendItemToolTipGenerator";
    public static final String V_SERIES_ITEM_LABEL_GENERATORS = "seriesItemLabelGenerators";
    public static final String V_SERIES_TOOL_TIP_GENERATORS = "seriesToolTipGenerators";
    public static final String V_AUTO_SORT = "autoSort";
    public static final String V_ALLOW_DUPLICATE_X_VALUES = "allowDuplicateXValues";
    public static final String V_SOURCE = "source";
    public static final String V_EVENT_SERIES = "eventSeries";
    public static final String V_VARIABLE_SERIES = "variableSeries";
    public static final String V_TIME_UNIT = "timeUnit";
    public static final String V_INCLUDE_HISTORY = "includeHistory";
    public static final String V_INCLUDE_REALTIME = "includeRealtime";
    public static final String V_ENABLE_TIME_RANGE = "enableTimeRange";
    public static final String V_TIME_RANGE = "timeRange";
    public static final String V_START_DATE = "startDate";
    public static final String V_END_DATE = "endDate";
    public static final String V_SOURCE_DATA_PLOT_ID = "sourceDataPlotID";
    public static final String V_TRENDING_TYPE = "trendingType";
    public static final String V_PERIOD = "period";
    public static final String V_SKIP_PERIOD = "skipPeriod";
    public static final String V_POINT_COUNT = "pointCount";
    public static final String V_PERCENTILE = "percentile";
    public static final String V_SERIES_NAMES = "seriesNames";
    public static final String V_FORECAST_FACTOR = "forecastFactor";

    /**
     * Names of private fields on the renderer, read by ReflectUtils in
     * setSeriesItemLabelGenerators and setSeriesToolTipGenerators; the reflective read finds the
     * per-series lists only while these match the renderer class's field names.
     */
    public static final String ITEM_LABEL_GENERATOR_LIST = "itemLabelGeneratorList";
    public static final String TOOL_TIP_GENERATOR_LIST = "toolTipGeneratorList";

    /**
     * Values held by source; the default is SOURCE_CUSTOM, and isTrend() is true only for
     * SOURCE_TRENDING. setSource stores any int unchecked.
     */
    public static final int SOURCE_EVENT = 0;
    public static final int SOURCE_VARIABLE = 1;
    public static final int SOURCE_CUSTOM = 2;
    public static final int SOURCE_TRENDING = 3;
    private int source = SOURCE_CUSTOM;

    /**
     * Values held by trendingType, default TRENDING_LINEAR; setTrendingType stores any int
     * unchecked.
     */
    public static final int TRENDING_LINEAR = 0;
    public static final int TRENDING_EXPONENTIAL = 1;
    public static final int TRENDING_MOVING_AVERAGE = 2;
    public static final int TRENDING_PERCENTILE = 3;

    /**
     * Gives every legend title held in an XYTitleAnnotation its own copy, pointed at the given plot
     * or renderer as its only source; a cloned annotation shares its title with the original, which
     * keeps its sources. Annotations of other types, and title annotations whose title is not a
     * legend, are passed over. An empty collection changes nothing.
     */
    public static void bindLegendAnnotationSources(LegendItemSource plotOrRenderer, Collection<XYAnnotationProperties> xyAnnotationProperties) {
        for (XYAnnotationProperties annProps : xyAnnotationProperties) {
            if (annProps.getAnnotation() instanceof XYTitleAnnotation) {
                XYTitleAnnotation titleAnnotation = (XYTitleAnnotation) annProps.getAnnotation();
                if (titleAnnotation.getTitle() instanceof LegendTitle) {
                    // The legend title is cloned before its sources are changed, so the original
                    // annotation's legend keeps its own sources.
                    LegendTitle legendTitle = CloneUtils.genericClone((LegendTitle) titleAnnotation.getTitle());
                    // XYTitleAnnotation exposes its title only through a getter, so the copy is
                    // written into the private "title" field. The annotation object passed in is
                    // therefore changed in place, and it must be the one the new owner will draw.
                    ReflectUtils.setPrivateField(titleAnnotation, "title", legendTitle);
                    // Only the new copy is pointed at plotOrRenderer, and it replaces any sources
                    // the title had.
                    legendTitle.setSources(new LegendItemSource[]{plotOrRenderer});
                }
            }
        }
    }

    /**
     * Indexes of the series given their own generator through the setters below. The getters read
     * the renderer only at these indexes. The declared type is HashSet, but the LinkedHashSet
     * instance keeps insertion order, so the maps come back in the order the keys were set.
     */
    private HashSet<Integer> seriesItemLabelGeneratorsIndexes = new LinkedHashSet<Integer>();
    private HashSet<Integer> seriesToolTipGeneratorsIndexes = new LinkedHashSet<Integer>();
    /**
     * The annotations last passed to setRendererAnnotations, each with its layer.
     * getRendererAnnotations returns this list rather than reading the renderer, so annotations
     * added to the renderer by other means are not reported.
     */
    private List<XYAnnotationProperties> rendererAnnotations = new LinkedList<XYAnnotationProperties>();

    /**
     * Stored and reported by their getters and setters; no code in this class applies them to a
     * dataset.
     */
    private boolean autoSort = true;
    private boolean allowDuplicateXValues = true;

    /**
     * Protected so subclasses can read the series directly. The getters return these live lists,
     * and the setters store the caller's list as given.
     */
    protected List<EventSeries> eventSeries = new LinkedList<EventSeries>();
    protected List<VariableSeries> variableSeries = new LinkedList<VariableSeries>();

    /**
     * Defaults: minute unit, history and realtime both included, TIME_RANGE_FULL_HISTORY mode and
     * a timeRange of 10. startDate and endDate start as null, and nothing here checks that the
     * start precedes the end.
     */
    private int timeUnit = TimeHelper.MINUTE;
    private boolean includeHistory = true;
    private boolean includeRealtime = true;
    private int enableTimeRange = TIME_RANGE_FULL_HISTORY;
    private long timeRange = 10;
    private Date startDate;
    private Date endDate;

    /**
     * Starts as an empty string rather than null, and it is stored unchecked by its setter.
     */
    private String sourceDataPlotID = "";

    /**
     * Trending parameters, stored and fired as property changes only. No code in this class
     * computes a trend from them.
     */
    private int trendingType = TRENDING_LINEAR;
    private float period = 10;
    private float skipPeriod = 10;
    private int pointCount = 0;
    private float percentile = 95;

    /**
     * The getter returns this list itself, and setSeriesNames replaces it by reference.
     */
    private List<String> seriesNames = new ArrayList<String>();

    private float forecastFactor = 0.0f;

    public WXYItemRendererChart(String name, String key, Class contextType, String description, String iconId, String helpId) {
        super(name, key, contextType, description, iconId, helpId);
    }

    @Override
    protected void init() {
        // super.init() runs first. After it, getPlot() is used with no null check, while the
        // renderer is checked just below.
        super.init();

        AbstractXYItemRenderer renderer = getRenderer();
        // The renderer is null-checked only here; the renderer-backed getters and setters further
        // down call getRenderer() without a check.
        if (renderer != null) {
            // With auto-populate off, the renderer does not take a stroke or shape from the plot's
            // drawing supplier for each series. Series without an explicit stroke or shape fall
            // back to the renderer's base ones.
            renderer.setAutoPopulateSeriesStroke(false);
            renderer.setAutoPopulateSeriesShape(false);

            // Default generators are installed, so item labels and tooltips produce text before
            // any are configured. getBaseItemLabelGenerator and getBaseToolTipGenerator return
            // these until they are replaced.
            renderer.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
            renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());
        }

        // The minor domain gridlines take the major gridline paint once, here. A later
        // setDomainGridlinePaint does not change the minor paint.
        getPlot().setDomainMinorGridlinePaint(getPlot().getDomainGridlinePaint());

        // Panning starts enabled on both axes. setDomainPannable and setRangePannable can turn it
        // off.
        getPlot().setDomainPannable(true);
        getPlot().setRangePannable(true);

    }

    @Override
    public WXYItemRendererChart clone() {
        WXYItemRendererChart clone = (WXYItemRendererChart) super.clone();
        XYPlot clonePlot = clone.getPlot();
        // Re-registers the clone's own renderer at index 0. In JFreeChart, this points the
        // renderer back at clonePlot and subscribes the plot to its changes. Passing false
        // suppresses the change event.
        clonePlot.setRenderer(0, clone.getRenderer(), false);
        // The index sets are copied, so later setter calls on either chart do not change the
        // other's tracked indexes. The Integer elements are shared, which is harmless because they
        // are immutable.
        clone.seriesItemLabelGeneratorsIndexes = (HashSet<Integer>) seriesItemLabelGeneratorsIndexes.clone();
        clone.seriesToolTipGeneratorsIndexes = (HashSet<Integer>) seriesToolTipGeneratorsIndexes.clone();
        // The renderer annotations are deep-cloned and installed on the clone's renderer, so the
        // clone's list and renderer hold their own annotations, apart from the original's.
        clone.rendererAnnotations = CloneUtils.deepClone(rendererAnnotations);
        // The clone's renderer is emptied before the deep copies are added, so each annotation in
        // clone.rendererAnnotations is on the renderer exactly once, with its layer.
        clone.getRenderer().removeAnnotations();
        for (XYAnnotationProperties a : clone.rendererAnnotations) {
            clone.getRenderer().addAnnotation(a.getAnnotation(), a.getLayer());
        }
        // The series lists are deep-cloned so edits to a series in the copy do not reach the
        // original. seriesNames goes through genericClone instead.
        clone.eventSeries = CloneUtils.deepClone(eventSeries);
        clone.variableSeries = CloneUtils.deepClone(variableSeries);
        clone.seriesNames = CloneUtils.genericClone(seriesNames);

        // Each of the four marker maps of XYPlot is reached by its private field name. All four
        // must be copied, or the copy and the original would keep sharing those marker lists.
        copyMarkersTo(clone, "foregroundDomainMarkers");
        copyMarkersTo(clone, "backgroundDomainMarkers");
        copyMarkersTo(clone, "foregroundRangeMarkers");
        copyMarkersTo(clone, "backgroundRangeMarkers");

        // Binding runs last, after the annotations are in place. Plot annotations get clonePlot as
        // their legend source, and renderer annotations get the clone's renderer.
        bindLegendAnnotationSources(clonePlot, clone.getAnnotations());
        bindLegendAnnotationSources(clonePlot.getRenderer(), clone.getRendererAnnotations());
        return clone;
    }

    /**
     * Returns the plot's index-0 renderer cast to AbstractXYItemRenderer. A plot whose primary
     * renderer is of another type makes this throw ClassCastException, and every renderer-backed
     * property goes through this method.
     */
    @Override
    public AbstractXYItemRenderer getRenderer() {
        return (AbstractXYItemRenderer) getPlot().getRenderer();
    }

    @Override
    public WidgetComponentFactory.ComponentGroup getComponentGroup() {
        return WidgetComponentFactory.ComponentGroup.CHART_XY;
    }

    /**
     * Copies one marker map of this plot into the same map of the clone. The clone's map is
     * cleared, and then each key gets a new copy of the original's list. For example, {0:[m1,m2]}
     * becomes a new list [m1,m2] under key 0. Adding or removing a marker in one chart leaves the
     * other unchanged, but the Marker objects m1 and m2 are still shared.
     */
    private void copyMarkersTo(WXYItemRendererChart clone, String fieldName) {
        Map<Object, List<Marker>> markers = (Map<Object, List<Marker>>) ReflectUtils.getPrivateField(getPlot(), fieldName);
        Map<Object, List<Marker>> cloneMarkers = (Map<Object, List<Marker>>) ReflectUtils.getPrivateField(clone.getPlot(), fieldName);

        cloneMarkers.clear();
        for (Object o : markers.keySet()) {
            // Keys whose list is null are skipped. The cast assumes each list is an ArrayList, and
            // any other List type throws ClassCastException.
            if (markers.get(o) != null) cloneMarkers.put(o, (List<Marker>) ((ArrayList<Marker>) markers.get(o)).clone());
        }
    }

    public boolean isTrend() {
        return (SOURCE_TRENDING == source);
    }

    /**
     * Null axis slots are skipped, so list positions can differ from plot indexes. For example,
     * axes at plot indexes 0 and 2 with 1 empty give a two-entry list, and setDomainAxisProperties
     * would put them back at indexes 0 and 1.
     */
    public List<ValueAxisAndLocationProperties> getDomainAxisProperties() {
        List<ValueAxisAndLocationProperties> result = new ArrayList<ValueAxisAndLocationProperties>(getPlot().getDomainAxisCount());
        for (int i = 0; i < getPlot().getDomainAxisCount(); i++) {
            if (getPlot().getDomainAxis(i) != null) {
                result.add(new ValueAxisAndLocationProperties(getPlot().getDomainAxis(i), getPlot().getDomainAxisLocation(i)));
            }
        }
        return result;
    }

    public void setDomainAxisProperties(List<ValueAxisAndLocationProperties> domainAxisProperties) {
        // The old axes are captured before clearDomainAxes, so listeners receive the previous
        // configuration. Axis i and location i are set together from entry i.
        Object o = getDomainAxisProperties();
        // All domain axes go first. An empty list leaves the plot with none, and then
        // getDomainAxis() throws IndexOutOfBoundsException.
        getPlot().clearDomainAxes();
        for (int i = 0; i < domainAxisProperties.size(); i++) {
            getPlot().setDomainAxis(i, domainAxisProperties.get(i).getAxis());
            getPlot().setDomainAxisLocation(i, domainAxisProperties.get(i).getLocation());
        }
        firePropertyChange(V_DOMAIN_AXIS_PROPERTIES, o, domainAxisProperties);
    }

    /**
     * Returns the first non-null domain axis, which is not necessarily plot index 0. It throws
     * IndexOutOfBoundsException when there is no domain axis.
     */
    public ValueAxis getDomainAxis() {
        return getDomainAxisProperties().get(0).getAxis();
    }

    /**
     * Built like getDomainAxisProperties: null slots are skipped, so positions may shift down.
     */
    public List<ValueAxisAndLocationProperties> getRangeAxisProperties() {
        List<ValueAxisAndLocationProperties> result = new ArrayList<ValueAxisAndLocationProperties>(getPlot().getRangeAxisCount());
        for (int i = 0; i < getPlot().getRangeAxisCount(); i++) {
            if (getPlot().getRangeAxis(i) != null) {
                result.add(new ValueAxisAndLocationProperties(getPlot().getRangeAxis(i), getPlot().getRangeAxisLocation(i)));
            }
        }
        return result;
    }

    /**
     * Returns the first non-null range axis, and it throws IndexOutOfBoundsException when there is
     * none.
     */
    public ValueAxis getRangeAxis() {
        return getRangeAxisProperties().get(0).getAxis();
    }

    /**
     * Replaces every range axis, putting entry i at plot index i, after capturing the old list for
     * the change event.
     */
    public void setRangeAxisProperties(List<ValueAxisAndLocationProperties> rangeAxisProperties) {
        Object o = getRangeAxisProperties();
        getPlot().clearRangeAxes();
        for (int i = 0; i < rangeAxisProperties.size(); i++) {
            getPlot().setRangeAxis(i, rangeAxisProperties.get(i).getAxis());
            getPlot().setRangeAxisLocation(i, rangeAxisProperties.get(i).getLocation());
        }
        firePropertyChange(V_RANGE_AXIS_PROPERTIES, o, rangeAxisProperties);
    }

    /**
     * XYPlot has four quadrants, indexed 0 to 3. A new map is built on each call, keyed by
     * quadrant index.
     */
    public Map<Integer, Paint> getQuadrantsPaint() {
        Map<Integer, Paint> result = new LinkedHashMap<Integer, Paint>(4);
        for (int i = 0; i < 4; i++) {
            result.put(i, getPlot().getQuadrantPaint(i));
        }
        return result;
    }

    public void setQuadrantsPaint(Map<Integer, Paint> quadrantsPaint) {
        Object o = getQuadrantsPaint();

        // Reads keys 0 to 3 from the argument. A key absent from the map passes null as that
        // quadrant's paint, and keys outside 0 to 3 are ignored.
        for (int i = 0; i < 4; i++) {
            getPlot().setQuadrantPaint(i, quadrantsPaint.get(i));
        }

        firePropertyChange(V_QUADRANTS_PAINT, o, quadrantsPaint);
    }

    /**
     * Foreground markers are listed before background ones, each tagged with its layer. Both calls
     * read the markers of renderer index 0 only, and the plot returns null for a layer with no
     * markers, hence the checks.
     */
    public List<MarkerProperties> getDomainMarkers() {
        List<MarkerProperties> result = new LinkedList<MarkerProperties>();
        Collection domainMarkers = getPlot().getDomainMarkers(Layer.FOREGROUND);

        if (domainMarkers != null) {
            for (Object marker : domainMarkers) {
                result.add(new MarkerProperties((Marker) marker, Layer.FOREGROUND));
            }
        }

        domainMarkers = getPlot().getDomainMarkers(Layer.BACKGROUND);

        if (domainMarkers != null) {
            for (Object marker : domainMarkers) {
                result.add(new MarkerProperties((Marker) marker, Layer.BACKGROUND));
            }
        }
        return result;
    }

    /**
     * The old list is built before clearing. Each marker is then re-added with its own layer at
     * renderer index 0, in list order.
     */
    public void setDomainMarkers(List<MarkerProperties> mp) {
        Object o = getDomainMarkers();
        getPlot().clearDomainMarkers();
        for (MarkerProperties p : mp) {
            getPlot().addDomainMarker(p.getMarker(), p.getLayer());
        }
        firePropertyChange(V_DOMAIN_MARKERS, o, mp);
    }

    /**
     * Same as getDomainMarkers for the range axis: foreground first, then background, index 0
     * only, and null layers skipped.
     */
    public List<MarkerProperties> getRangeMarkers() {
        List<MarkerProperties> result = new LinkedList<MarkerProperties>();
        Collection rangeMarkers = getPlot().getRangeMarkers(Layer.FOREGROUND);

        if (rangeMarkers != null) {
            for (Object marker : rangeMarkers) {
                result.add(new MarkerProperties((Marker) marker, Layer.FOREGROUND));
            }
        }

        rangeMarkers = getPlot().getRangeMarkers(Layer.BACKGROUND);

        if (rangeMarkers != null) {
            for (Object marker : rangeMarkers) {
                result.add(new MarkerProperties((Marker) marker, Layer.BACKGROUND));
            }
        }
        return result;
    }

    /**
     * The range-marker counterpart of setDomainMarkers: clear, then re-add each marker with its
     * layer.
     */
    public void setRangeMarkers(List<MarkerProperties> mp) {
        Object o = getRangeMarkers();
        getPlot().clearRangeMarkers();
        for (MarkerProperties p : mp) {
            getPlot().addRangeMarker(p.getMarker(), p.getLayer());
        }
        firePropertyChange(V_RANGE_MARKERS, o, mp);
    }

    /**
     * Plot annotations carry no layer, so each one is wrapped alone. A new list of new wrappers is
     * built on each call.
     */
    public List<XYAnnotationProperties> getAnnotations() {
        List<XYAnnotationProperties> result = new ArrayList<XYAnnotationProperties>();
        for (Object a : getPlot().getAnnotations()) {
            result.add(new XYAnnotationProperties((XYAnnotation) a));
        }
        return result;
    }

    /**
     * Replaces every plot annotation, in list order. Any layer in the wrappers is not used here,
     * unlike setRendererAnnotations.
     */
    public void setAnnotations(List<XYAnnotationProperties> annotations) {
        Object o = getAnnotations();
        getPlot().clearAnnotations();
        for (XYAnnotationProperties a : annotations) {
            getPlot().addAnnotation(a.getAnnotation());
        }
        firePropertyChange(V_ANNOTATIONS, o, annotations);
    }

    public RectangleInsets getAxisOffset() {
        return getPlot().getAxisOffset();
    }

    public void setAxisOffset(RectangleInsets axisOffset) {
        // The plot-backed setters from here on share this order: read the old value from the plot,
        // write the new one, fire the event. Reading after the write would report the new value as
        // the old one.
        Object o = getPlot().getAxisOffset();
        getPlot().setAxisOffset(axisOffset);
        firePropertyChange(V_AXIS_OFFSET, o, axisOffset);
    }

    public boolean isDomainCrosshairLockedOnData() {
        return getPlot().isDomainCrosshairLockedOnData();
    }

    public void setDomainCrosshairLockedOnData(boolean domainCrosshairLockedOnData) {
        Object o = getPlot().isDomainCrosshairLockedOnData();
        getPlot().setDomainCrosshairLockedOnData(domainCrosshairLockedOnData);
        firePropertyChange(V_DOMAIN_CROSSHAIR_LOCKED_ON_DATA, o, domainCrosshairLockedOnData);
    }

    public Paint getDomainCrosshairPaint() {
        return getPlot().getDomainCrosshairPaint();
    }

    public void setDomainCrosshairPaint(Paint domainCrosshairPaint) {
        Object o = getPlot().getDomainCrosshairPaint();
        getPlot().setDomainCrosshairPaint(domainCrosshairPaint);
        firePropertyChange(V_DOMAIN_CROSSHAIR_PAINT, o, domainCrosshairPaint);
    }

    public Stroke getDomainCrosshairStroke() {
        return getPlot().getDomainCrosshairStroke();
    }

    public void setDomainCrosshairStroke(Stroke domainCrosshairStroke) {
        Object o = getPlot().getDomainCrosshairStroke();
        getPlot().setDomainCrosshairStroke(domainCrosshairStroke);
        firePropertyChange(V_DOMAIN_CROSSHAIR_STROKE, o, domainCrosshairStroke);
    }

    public double getDomainCrosshairValue() {
        return getPlot().getDomainCrosshairValue();
    }

    public void setDomainCrosshairValue(double domainCrosshairValue) {
        // Primitive old and new values are boxed for firePropertyChange, here and in the other
        // primitive setters.
        Object o = getPlot().getDomainCrosshairValue();
        getPlot().setDomainCrosshairValue(domainCrosshairValue);
        firePropertyChange(V_DOMAIN_CROSSHAIR_VALUE, o, domainCrosshairValue);
    }

    public boolean isDomainCrosshairVisible() {
        return getPlot().isDomainCrosshairVisible();
    }

    public void setDomainCrosshairVisible(boolean domainCrosshairVisible) {
        Object o = getPlot().isDomainCrosshairVisible();
        getPlot().setDomainCrosshairVisible(domainCrosshairVisible);
        firePropertyChange(V_DOMAIN_CROSSHAIR_VISIBLE, o, domainCrosshairVisible);
    }

    public Paint getDomainGridlinePaint() {
        return getPlot().getDomainGridlinePaint();
    }

    public void setDomainGridlinePaint(Paint domainGridlinePaint) {
        Object o = getPlot().getDomainGridlinePaint();
        getPlot().setDomainGridlinePaint(domainGridlinePaint);
        firePropertyChange(V_DOMAIN_GRIDLINE_PAINT, o, domainGridlinePaint);
    }

    public Stroke getDomainGridlineStroke() {
        return getPlot().getDomainGridlineStroke();
    }

    public void setDomainGridlineStroke(Stroke domainGridlineStroke) {
        Object o = getPlot().getDomainGridlineStroke();
        getPlot().setDomainGridlineStroke(domainGridlineStroke);
        firePropertyChange(V_DOMAIN_GRIDLINE_STROKE, o, domainGridlineStroke);
    }

    public boolean isDomainGridlinesVisible() {
        return getPlot().isDomainGridlinesVisible();
    }

    public void setDomainGridlinesVisible(boolean domainGridlinesVisible) {
        Object o = getPlot().isDomainGridlinesVisible();
        getPlot().setDomainGridlinesVisible(domainGridlinesVisible);
        firePropertyChange(V_DOMAIN_GRIDLINES_VISIBLE, o, domainGridlinesVisible);
    }

    public Paint getDomainMinorGridlinePaint() {
        return getPlot().getDomainMinorGridlinePaint();
    }

    public void setDomainMinorGridlinePaint(Paint domainMinorGridlinePaint) {
        Object o = getPlot().getDomainMinorGridlinePaint();
        getPlot().setDomainMinorGridlinePaint(domainMinorGridlinePaint);
        firePropertyChange(V_DOMAIN_MINOR_GRIDLINE_PAINT, o, domainMinorGridlinePaint);
    }

    public Stroke getDomainMinorGridlineStroke() {
        return getPlot().getDomainMinorGridlineStroke();
    }

    public void setDomainMinorGridlineStroke(Stroke domainMinorGridlineStroke) {
        Object o = getPlot().getDomainMinorGridlineStroke();
        getPlot().setDomainMinorGridlineStroke(domainMinorGridlineStroke);
        firePropertyChange(V_DOMAIN_MINOR_GRIDLINE_STROKE, o, domainMinorGridlineStroke);
    }

    public boolean isDomainMinorGridlinesVisible() {
        return getPlot().isDomainMinorGridlinesVisible();
    }

    public void setDomainMinorGridlinesVisible(boolean domainMinorGridlinesVisible) {
        Object o = getPlot().isDomainMinorGridlinesVisible();
        getPlot().setDomainMinorGridlinesVisible(domainMinorGridlinesVisible);
        firePropertyChange(V_DOMAIN_MINOR_GRIDLINES_VISIBLE, o, domainMinorGridlinesVisible);
    }

    public boolean isDomainPannable() {
        return getPlot().isDomainPannable();
    }

    public void setDomainPannable(boolean pannable) {
        Object o = getPlot().isDomainPannable();
        getPlot().setDomainPannable(pannable);
        firePropertyChange(V_DOMAIN_PANNABLE, o, pannable);
    }

    public Paint getDomainTickBandPaint() {
        return getPlot().getDomainTickBandPaint();
    }

    public void setDomainTickBandPaint(Paint domainTickBandPaint) {
        Object o = getPlot().getDomainTickBandPaint();
        getPlot().setDomainTickBandPaint(domainTickBandPaint);
        firePropertyChange(V_DOMAIN_TICK_BAND_PAINT, o, domainTickBandPaint);
    }

    public Paint getDomainZeroBaselinePaint() {
        return getPlot().getDomainZeroBaselinePaint();
    }

    public void setDomainZeroBaselinePaint(Paint domainZeroBaselinePaint) {
        Object o = getPlot().getDomainZeroBaselinePaint();
        getPlot().setDomainZeroBaselinePaint(domainZeroBaselinePaint);
        firePropertyChange(V_DOMAIN_ZERO_BASELINE_PAINT, o, domainZeroBaselinePaint);
    }

    public Stroke getDomainZeroBaselineStroke() {
        return getPlot().getDomainZeroBaselineStroke();
    }

    public void setDomainZeroBaselineStroke(Stroke domainZeroBaselineStroke) {
        Object o = getPlot().getDomainZeroBaselineStroke();
        getPlot().setDomainZeroBaselineStroke(domainZeroBaselineStroke);
        firePropertyChange(V_DOMAIN_ZERO_BASELINE_STROKE, o, domainZeroBaselineStroke);
    }

    public boolean isDomainZeroBaselineVisible() {
        return getPlot().isDomainZeroBaselineVisible();
    }

    public void setDomainZeroBaselineVisible(boolean domainZeroBaselineVisible) {
        Object o = getPlot().isDomainZeroBaselineVisible();
        getPlot().setDomainZeroBaselineVisible(domainZeroBaselineVisible);
        firePropertyChange(V_DOMAIN_ZERO_BASELINE_VISIBLE, o, domainZeroBaselineVisible);
    }

    public AxisSpace getFixedDomainAxisSpace() {
        return getPlot().getFixedDomainAxisSpace();
    }

    public void setFixedDomainAxisSpace(AxisSpace fixedDomainAxisSpace) {
        Object o = getPlot().getFixedDomainAxisSpace();
        getPlot().setFixedDomainAxisSpace(fixedDomainAxisSpace);
        firePropertyChange(V_FIXED_DOMAIN_AXIS_SPACE, o, fixedDomainAxisSpace);
    }

    /**
     * Copies the plot's fixed legend items into a new list. When the plot has none (null), the
     * result is an empty list rather than null.
     */
    public List<LegendItem> getFixedLegendItems() {
        ArrayList<LegendItem> result = new ArrayList<LegendItem>();
        LegendItemCollection legendItems = getPlot().getFixedLegendItems();
        if (legendItems != null) {
            for (int i = 0; i < legendItems.getItemCount(); i++) {
                result.add(legendItems.get(i));
            }
        }
        return result;
    }

    /**
     * An empty list is stored as null, which makes the plot build its legend from its renderers
     * again. An empty or null setting therefore round-trips: null gives [] and [] gives null. A
     * null argument throws NullPointerException at isEmpty().
     */
    public void setFixedLegendItems(List<LegendItem> value) {
        Object o = getFixedLegendItems();
        LegendItemCollection lic = null;
        if (!value.isEmpty()) {
            lic = new LegendItemCollection();
            for (LegendItem li : value) {
                lic.add(li);
            }
        }
        getPlot().setFixedLegendItems(lic);
        firePropertyChange(V_FIXED_LEGEND_ITEMS, o, value);
    }

    public AxisSpace getFixedRangeAxisSpace() {
        return getPlot().getFixedRangeAxisSpace();
    }

    public void setFixedRangeAxisSpace(AxisSpace fixedRangeAxisSpace) {
        Object o = getPlot().getFixedRangeAxisSpace();
        getPlot().setFixedRangeAxisSpace(fixedRangeAxisSpace);
        firePropertyChange(V_FIXED_RANGE_AXIS_SPACE, o, fixedRangeAxisSpace);
    }

    public PlotOrientation getOrientation() {
        return getPlot().getOrientation();
    }

    public void setOrientation(PlotOrientation orientation) {
        Object o = getPlot().getOrientation();
        getPlot().setOrientation(orientation);
        firePropertyChange(V_ORIENTATION, o, orientation);
    }

    public Point2D getQuadrantOrigin() {
        return getPlot().getQuadrantOrigin();
    }

    public void setQuadrantOrigin(Point2D quadrantOrigin) {
        Object o = getPlot().getQuadrantOrigin();
        getPlot().setQuadrantOrigin(quadrantOrigin);
        firePropertyChange(V_QUADRANT_ORIGIN, o, quadrantOrigin);
    }

    public boolean isRangeCrosshairLockedOnData() {
        return getPlot().isRangeCrosshairLockedOnData();
    }

    public void setRangeCrosshairLockedOnData(boolean rangeCrosshairLockedOnData) {
        Object o = getPlot().isRangeCrosshairLockedOnData();
        getPlot().setRangeCrosshairLockedOnData(rangeCrosshairLockedOnData);
        firePropertyChange(V_RANGE_CROSSHAIR_LOCKED_ON_DATA, o, rangeCrosshairLockedOnData);
    }

    public Paint getRangeCrosshairPaint() {
        return getPlot().getRangeCrosshairPaint();
    }

    public void setRangeCrosshairPaint(Paint rangeCrosshairPaint) {
        Object o = getPlot().getRangeCrosshairPaint();
        getPlot().setRangeCrosshairPaint(rangeCrosshairPaint);
        firePropertyChange(V_RANGE_CROSSHAIR_PAINT, o, rangeCrosshairPaint);
    }

    public Stroke getRangeCrosshairStroke() {
        return getPlot().getRangeCrosshairStroke();
    }

    public void setRangeCrosshairStroke(Stroke rangeCrosshairStroke) {
        Object o = getPlot().getRangeCrosshairStroke();
        getPlot().setRangeCrosshairStroke(rangeCrosshairStroke);
        firePropertyChange(V_RANGE_CROSSHAIR_STROKE, o, rangeCrosshairStroke);
    }

    public double getRangeCrosshairValue() {
        return getPlot().getRangeCrosshairValue();
    }

    public void setRangeCrosshairValue(double rangeCrosshairValue) {
        Object o = getPlot().getRangeCrosshairValue();
        getPlot().setRangeCrosshairValue(rangeCrosshairValue);
        firePropertyChange(V_RANGE_CROSSHAIR_VALUE, o, rangeCrosshairValue);
    }

    public boolean isRangeCrosshairVisible() {
        return getPlot().isRangeCrosshairVisible();
    }

    public void setRangeCrosshairVisible(boolean rangeCrosshairVisible) {
        Object o = getPlot().isRangeCrosshairVisible();
        getPlot().setRangeCrosshairVisible(rangeCrosshairVisible);
        firePropertyChange(V_RANGE_CROSSHAIR_VISIBLE, o, rangeCrosshairVisible);
    }

    public Paint getRangeGridlinePaint() {
        return getPlot().getRangeGridlinePaint();
    }

    public void setRangeGridlinePaint(Paint rangeGridlinePaint) {
        Object o = getPlot().getRangeGridlinePaint();
        getPlot().setRangeGridlinePaint(rangeGridlinePaint);
        firePropertyChange(V_RANGE_GRIDLINE_PAINT, o, rangeGridlinePaint);
    }

    public Stroke getRangeGridlineStroke() {
        return getPlot().getRangeGridlineStroke();
    }

    public void setRangeGridlineStroke(Stroke rangeGridlineStroke) {
        Object o = getPlot().getRangeGridlineStroke();
        getPlot().setRangeGridlineStroke(rangeGridlineStroke);
        firePropertyChange(V_RANGE_GRIDLINE_STROKE, o, rangeGridlineStroke);

    }

    public boolean isRangeGridlinesVisible() {
        return getPlot().isRangeGridlinesVisible();
    }

    public void setRangeGridlinesVisible(boolean rangeGridlinesVisible) {
        Object o = getPlot().isRangeGridlinesVisible();
        getPlot().setRangeGridlinesVisible(rangeGridlinesVisible);
        firePropertyChange(V_RANGE_GRIDLINES_VISIBLE, o, rangeGridlinesVisible);
    }

    public Paint getRangeMinorGridlinePaint() {
        return getPlot().getRangeMinorGridlinePaint();
    }

    public void setRangeMinorGridlinePaint(Paint rangeMinorGridlinePaint) {
        Object o = getPlot().getRangeMinorGridlinePaint();
        getPlot().setRangeMinorGridlinePaint(rangeMinorGridlinePaint);
        firePropertyChange(V_RANGE_MINOR_GRIDLINE_PAINT, o, rangeMinorGridlinePaint);
    }

    public Stroke getRangeMinorGridlineStroke() {
        return getPlot().getRangeMinorGridlineStroke();
    }

    public void setRangeMinorGridlineStroke(Stroke rangeMinorGridlineStroke) {
        Object o = getPlot().getRangeMinorGridlineStroke();
        getPlot().setRangeMinorGridlineStroke(rangeMinorGridlineStroke);
        firePropertyChange(V_RANGE_MINOR_GRIDLINE_STROKE, o, rangeMinorGridlineStroke);
    }

    public boolean isRangeMinorGridlinesVisible() {
        return getPlot().isRangeMinorGridlinesVisible();
    }

    public void setRangeMinorGridlinesVisible(boolean rangeMinorGridlinesVisible) {
        Object o = getPlot().isRangeMinorGridlinesVisible();
        getPlot().setRangeMinorGridlinesVisible(rangeMinorGridlinesVisible);
        firePropertyChange(V_RANGE_MINOR_GRIDLINES_VISIBLE, o, rangeMinorGridlinesVisible);
    }

    public boolean isRangePannable() {
        return getPlot().isRangePannable();
    }

    public void setRangePannable(boolean pannable) {
        Object o = getPlot().isRangePannable();
        getPlot().setRangePannable(pannable);
        firePropertyChange(V_RANGE_PANNABLE, o, pannable);
    }

    public Paint getRangeTickBandPaint() {
        return getPlot().getRangeTickBandPaint();
    }

    public void setRangeTickBandPaint(Paint value) {
        Object o = getPlot().getRangeTickBandPaint();
        getPlot().setRangeTickBandPaint(value);
        firePropertyChange(V_RANGE_TICK_BAND_PAINT, o, value);
    }

    public Paint getRangeZeroBaselinePaint() {
        return getPlot().getRangeZeroBaselinePaint();
    }

    public void setRangeZeroBaselinePaint(Paint rangeZeroBaselinePaint) {
        Object o = getPlot().getRangeZeroBaselinePaint();
        getPlot().setRangeZeroBaselinePaint(rangeZeroBaselinePaint);
        firePropertyChange(V_RANGE_ZERO_BASELINE_PAINT, o, rangeZeroBaselinePaint);
    }

    public Stroke getRangeZeroBaselineStroke() {
        return getPlot().getRangeZeroBaselineStroke();
    }

    public void setRangeZeroBaselineStroke(Stroke rangeZeroBaselineStroke) {
        Object o = getPlot().getRangeZeroBaselineStroke();
        getPlot().setRangeZeroBaselineStroke(rangeZeroBaselineStroke);
        firePropertyChange(V_RANGE_ZERO_BASELINE_STROKE, o, rangeZeroBaselineStroke);
    }

    public boolean isRangeZeroBaselineVisible() {
        return getPlot().isRangeZeroBaselineVisible();
    }

    public void setRangeZeroBaselineVisible(boolean value) {
        Object o = getPlot().isRangeZeroBaselineVisible();
        getPlot().setRangeZeroBaselineVisible(value);
        firePropertyChange(V_RANGE_ZERO_BASELINE_VISIBLE, o, value);
    }

    public SeriesRenderingOrder getSeriesRenderingOrder() {
        return getPlot().getSeriesRenderingOrder();
    }

    public void setSeriesRenderingOrder(SeriesRenderingOrder seriesRenderingOrder) {
        Object o = getPlot().getSeriesRenderingOrder();
        getPlot().setSeriesRenderingOrder(seriesRenderingOrder);
        firePropertyChange(V_SERIES_RENDERING_ORDER, o, seriesRenderingOrder);
    }

    /**
     * The weight is held by the plot itself, not by this widget. The setter fires under the
     * literal "weight" rather than a V_ constant.
     */
    @Override
    public int getWeight() {
        return getPlot().getWeight();
    }

    @Override
    public void setWeight(int value) {
        Object o = getPlot().getWeight();
        getPlot().setWeight(value);
        firePropertyChange("weight", o, value);
    }

    /**
     * The generator accessors below act on getRenderer() with no null check, unlike init().
     */
    public XYItemLabelGenerator getBaseItemLabelGenerator() {
        return getRenderer().getBaseItemLabelGenerator();
    }

    public void setBaseItemLabelGenerator(XYItemLabelGenerator baseItemLabelGenerator) {
        Object o = getRenderer().getBaseItemLabelGenerator();
        getRenderer().setBaseItemLabelGenerator(baseItemLabelGenerator);
        firePropertyChange(V_BASE_ITEM_LABEL_GENERATOR, o, baseItemLabelGenerator);
    }

    public XYToolTipGenerator getBaseToolTipGenerator() {
        return getRenderer().getBaseToolTipGenerator();
    }

    public void setBaseToolTipGenerator(XYToolTipGenerator baseToolTipGenerator) {
        Object o = getRenderer().getBaseToolTipGenerator();
        getRenderer().setBaseToolTipGenerator(baseToolTipGenerator);
        firePropertyChange(V_BASE_TOOL_TIP_GENERATOR, o, baseToolTipGenerator);
    }

    public XYSeriesLabelGenerator getLegendItemLabelGenerator() {
        return getRenderer().getLegendItemLabelGenerator();
    }

    public void setLegendItemLabelGenerator(XYSeriesLabelGenerator legendItemLabelGenerator) {
        Object o = getRenderer().getLegendItemLabelGenerator();
        getRenderer().setLegendItemLabelGenerator(legendItemLabelGenerator);
        firePropertyChange(V_LEGEND_ITEM_LABEL_GENERATOR, o, legendItemLabelGenerator);
    }

    public XYSeriesLabelGenerator getLegendItemToolTipGenerator() {
        return getRenderer().getLegendItemToolTipGenerator();
    }

    public void setLegendItemToolTipGenerator(XYSeriesLabelGenerator legendItemToolTipGenerator) {
        Object o = getRenderer().getLegendItemToolTipGenerator();
        getRenderer().setLegendItemToolTipGenerator(legendItemToolTipGenerator);
        firePropertyChange(V_LEGEND_ITEM_TOOL_TIP_GENERATOR, o, legendItemToolTipGenerator);
    }

    /**
     * Returns the live tracked list, so changes made to it do not reach the renderer until it is
     * passed back to setRendererAnnotations.
     */
    public List<XYAnnotationProperties> getRendererAnnotations() {
        return rendererAnnotations;
    }

    /**
     * Here o is the current list reference itself, not a copy. The renderer is emptied and
     * refilled from the argument with each annotation's layer, and then the field takes the
     * caller's list by reference.
     */
    public void setRendererAnnotations(List<XYAnnotationProperties> annotations) {
        Collection<XYAnnotationProperties> o = getRendererAnnotations();
        getRenderer().removeAnnotations();
        for (XYAnnotationProperties a : annotations) {
            getRenderer().addAnnotation(a.getAnnotation(), a.getLayer());
        }
        rendererAnnotations = annotations;
        firePropertyChange(V_RENDERER_ANNOTATIONS, o, annotations);
    }

    /**
     * Built from the tracked indexes, not from the renderer. A generator set directly on the
     * renderer at an untracked index is not returned.
     */
    public Map<Integer, XYItemLabelGenerator> getSeriesItemLabelGenerators() {
        Map<Integer, XYItemLabelGenerator> result = new LinkedHashMap<Integer, XYItemLabelGenerator>();
        for (Integer i : seriesItemLabelGeneratorsIndexes) {
            result.put(i, getRenderer().getSeriesItemLabelGenerator(i));
        }
        return result;
    }

    public void setSeriesItemLabelGenerators(Map<Integer, XYItemLabelGenerator> value) {
        // After the old map is captured, the renderer's private per-series label generator list is
        // emptied through reflection, because the renderer offers no public way to clear it. For
        // example, if {0:g0, 2:g2} becomes {1:g1}, series 0 and 2 lose their own generators and
        // fall back to the base one.
        Object o = getSeriesItemLabelGenerators();
        ((ObjectList) ReflectUtils.getPrivateField(getRenderer(), ITEM_LABEL_GENERATOR_LIST)).clear();
        for (Integer i : value.keySet()) {
            getRenderer().setSeriesItemLabelGenerator(i, value.get(i));
        }
        // The keys are copied into a new set, so later changes to the caller's map do not change
        // the tracked indexes.
        seriesItemLabelGeneratorsIndexes = new LinkedHashSet<Integer>(value.keySet());
        firePropertyChange(V_SERIES_ITEM_LABEL_GENERATORS, o, value);
    }

    /**
     * The tooltip counterpart of getSeriesItemLabelGenerators: only tracked indexes are read from
     * the renderer, in insertion order.
     */
    public Map<Integer, XYToolTipGenerator> getSeriesToolTipGenerators() {
        Map<Integer, XYToolTipGenerator> result = new LinkedHashMap<Integer, XYToolTipGenerator>();
        for (Integer i : seriesToolTipGeneratorsIndexes) {
            result.put(i, getRenderer().getSeriesToolTipGenerator(i));
        }
        return result;
    }

    public void setSeriesToolTipGenerators(Map<Integer, XYToolTipGenerator> value) {
        // Same sequence as setSeriesItemLabelGenerators: capture the old map, clear the renderer's
        // private tooltip list, set each entry, then track the new keys.
        Object o = getSeriesToolTipGenerators();
        ((ObjectList) ReflectUtils.getPrivateField(getRenderer(), TOOL_TIP_GENERATOR_LIST)).clear();
        for (Integer i : value.keySet()) {
            getRenderer().setSeriesToolTipGenerator(i, value.get(i));
        }
        seriesToolTipGeneratorsIndexes = new LinkedHashSet<Integer>(value.keySet());
        firePropertyChange(V_SERIES_TOOL_TIP_GENERATORS, o, value);
    }

    public boolean isAutoSort() {
        return autoSort;
    }

    /**
     * The field-backed setters from here on keep the old value in a local before assigning, so the
     * event carries both values.
     */
    public void setAutoSort(boolean autoSort) {
        boolean o = this.autoSort;
        this.autoSort = autoSort;
        firePropertyChange(V_AUTO_SORT, o, autoSort);
    }

    public boolean isAllowDuplicateXValues() {
        return allowDuplicateXValues;
    }

    public void setAllowDuplicateXValues(boolean allowDuplicateXValues) {
        boolean o = this.allowDuplicateXValues;
        this.allowDuplicateXValues = allowDuplicateXValues;
        firePropertyChange(V_ALLOW_DUPLICATE_X_VALUES, o, allowDuplicateXValues);
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        int oldSource = this.source;
        this.source = source;
        firePropertyChange(V_SOURCE, oldSource, source);
    }

    public List<EventSeries> getEventSeries() {
        return eventSeries;
    }

    public void setEventSeries(List<EventSeries> series) {
        // The old value is a snapshot copy, because the getter hands out the live list. Listeners
        // then see the earlier contents even if that list was changed in place.
        Object old = new LinkedList<EventSeries>(eventSeries);
        // The caller's list is stored as is, so later changes the caller makes show through
        // getEventSeries.
        eventSeries = series;
        firePropertyChange(V_EVENT_SERIES, old, eventSeries);
    }

    public List<VariableSeries> getVariableSeries() {
        return variableSeries;
    }

    public void setVariableSeries(List<VariableSeries> series) {
        // Snapshot-then-store, as in setEventSeries.
        Object old = new LinkedList<VariableSeries>(variableSeries);
        variableSeries = series;
        firePropertyChange(V_VARIABLE_SERIES, old, variableSeries);
    }

    public int getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(int timeUnit) {
        int oldTU = this.timeUnit;
        this.timeUnit = timeUnit;
        firePropertyChange(V_TIME_UNIT, oldTU, timeUnit);
    }

    public boolean isIncludeHistory() {
        return includeHistory;
    }

    public void setIncludeHistory(boolean includeHistory) {
        boolean oldIH = this.includeHistory;
        this.includeHistory = includeHistory;
        firePropertyChange(V_INCLUDE_HISTORY, oldIH, includeHistory);
    }

    public boolean isIncludeRealtime() {
        return includeRealtime;
    }

    public void setIncludeRealtime(boolean includeRealtime) {
        boolean oldIH = this.includeRealtime;
        this.includeRealtime = includeRealtime;
        firePropertyChange(V_INCLUDE_REALTIME, oldIH, includeRealtime);
    }

    public int getEnableTimeRange() {
        return enableTimeRange;
    }

    /**
     * Takes one of the TIME_RANGE_* values; other values are stored unchecked.
     */
    public void setEnableTimeRange(int enableTimeRange) {
        int oldETR = this.enableTimeRange;
        this.enableTimeRange = enableTimeRange;
        firePropertyChange(V_ENABLE_TIME_RANGE, oldETR, enableTimeRange);
    }

    public long getTimeRange() {
        return timeRange;
    }

    /**
     * Stored as given, with no range check; zero or negative values are accepted.
     */
    public void setTimeRange(long timeRange) {
        long oldTR = this.timeRange;
        this.timeRange = timeRange;
        firePropertyChange(V_TIME_RANGE, oldTR, timeRange);
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Null is accepted, and the Date is stored by reference, not copied.
     */
    public void setStartDate(Date startDate) {
        Date old = this.startDate;
        this.startDate = startDate;
        firePropertyChange(V_START_DATE, old, startDate);
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Stored independently of startDate, with no ordering check.
     */
    public void setEndDate(Date endDate) {
        Date old = this.endDate;
        this.endDate = endDate;
        firePropertyChange(V_END_DATE, old, endDate);
    }

    public String getSourceDataPlotID() {
        return sourceDataPlotID;
    }

    public void setSourceDataPlotID(String sourceDataPlotID) {
        Object o = this.sourceDataPlotID;
        this.sourceDataPlotID = sourceDataPlotID;
        firePropertyChange(V_SOURCE_DATA_PLOT_ID, o, sourceDataPlotID);
    }

    public int getTrendingType() {
        return trendingType;
    }

    public void setTrendingType(int trendingType) {
        Object o = this.trendingType;
        this.trendingType = trendingType;
        firePropertyChange(V_TRENDING_TYPE, o, trendingType);
    }

    public float getPeriod() {
        return period;
    }

    public void setPeriod(float period) {
        Object o = this.period;
        this.period = period;
        firePropertyChange(V_PERIOD, o, period);
    }

    public float getSkipPeriod() {
        return skipPeriod;
    }

    public void setSkipPeriod(float skipPeriod) {
        Object o = this.skipPeriod;
        this.skipPeriod = skipPeriod;
        firePropertyChange(V_SKIP_PERIOD, o, skipPeriod);
    }

    public int getPointCount() {
        return pointCount;
    }

    /**
     * The default is 0, and negative counts are not rejected.
     */
    public void setPointCount(int pointCount) {
        Object o = this.pointCount;
        this.pointCount = pointCount;
        firePropertyChange(V_POINT_COUNT, o, pointCount);
    }

    public float getPercentile() {
        return percentile;
    }

    /**
     * The default is 95, and values outside 0 to 100 are not rejected.
     */
    public void setPercentile(float percentile) {
        Object o = this.percentile;
        this.percentile = percentile;
        firePropertyChange(V_PERCENTILE, o, percentile);
    }

    public List<String> getSeriesNames() {
        return seriesNames;
    }

    /**
     * Unlike setEventSeries, the old value is the previous list reference, not a snapshot, and the
     * new list is stored by reference.
     */
    public void setSeriesNames(List<String> seriesNames) {
        Object o = this.seriesNames;
        this.seriesNames = seriesNames;
        firePropertyChange(V_SERIES_NAMES, o, seriesNames);
    }

    public float getForecastFactor() {
        return forecastFactor;
    }

    /**
     * The default is 0.0f, and any float is accepted.
     */
    public void setForecastFactor(float forecastFactor) {
        Object o = this.forecastFactor;
        this.forecastFactor = forecastFactor;
        firePropertyChange(V_FORECAST_FACTOR, o, forecastFactor);
    }
}
