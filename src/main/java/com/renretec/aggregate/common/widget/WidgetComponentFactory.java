/*
 * Keeps a registry of one sample instance for each widget component type, built once in the static
 * initializer, and uses it to look up types and to create new components and their contexts.
 * Lookups scan the registry in registration order and return the first match, by exact class or by
 * key. Creation takes the matching sample's class and calls its public one-String constructor
 * through reflection. A context is then built by reflection from the component's own context type
 * and the widget template. Tool bar captions for the component groups are loaded from the
 * presentation resources when the class is first used.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.widget.chart.WCompass;
import com.renretec.aggregate.common.widget.chart.WMeter;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.aggregate.common.widget.chart.WPolarChart;
import com.renretec.aggregate.common.widget.chart.WRingChart;
import com.renretec.aggregate.common.widget.chart.WSpiderChart;
import com.renretec.aggregate.common.widget.chart.category.WAreaChart;
import com.renretec.aggregate.common.widget.chart.category.WBarChart;
import com.renretec.aggregate.common.widget.chart.category.WGanttChart;
import com.renretec.aggregate.common.widget.chart.category.WIntervalBarChart;
import com.renretec.aggregate.common.widget.chart.category.WLineChart;
import com.renretec.aggregate.common.widget.chart.category.WStatisticalChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCombinedDomainCategoryChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCombinedDomainXYChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCombinedRangeCategoryChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCombinedRangeXYChart;
import com.renretec.aggregate.common.widget.chart.mixed.WMixedCategoryChart;
import com.renretec.aggregate.common.widget.chart.mixed.WMixedXYChart;
import com.renretec.aggregate.common.widget.chart.xy.WBlockChart;
import com.renretec.aggregate.common.widget.chart.xy.WBubbleChart;
import com.renretec.aggregate.common.widget.chart.xy.WDeviationChart;
import com.renretec.aggregate.common.widget.chart.xy.WFinancialChart;
import com.renretec.aggregate.common.widget.chart.xy.WIntervalChart;
import com.renretec.aggregate.common.widget.chart.xy.WVectorChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYAreaChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYBarChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYErrorChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.component.WEventLog;
import com.renretec.aggregate.common.widget.component.WFormattedTextField;
import com.renretec.aggregate.common.widget.component.WGraph;
import com.renretec.aggregate.common.widget.component.WHtmlArea;
import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;
import com.renretec.aggregate.common.widget.component.WLayeredPanelLayer;
import com.renretec.aggregate.common.widget.component.WLedDisplay;
import com.renretec.aggregate.common.widget.component.WList;
import com.renretec.aggregate.common.widget.component.WMap;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WPasswordField;
import com.renretec.aggregate.common.widget.component.WProgressBar;
import com.renretec.aggregate.common.widget.component.WRadioButton;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WSlider;
import com.renretec.aggregate.common.widget.component.WSpinner;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.component.WSplitPanelFrame;
import com.renretec.aggregate.common.widget.component.WSubWidget;
import com.renretec.aggregate.common.widget.component.WSystemTree;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;
import com.renretec.aggregate.common.widget.component.WTabbedPanelTab;
import com.renretec.aggregate.common.widget.component.WTextArea;
import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.component.WVideoPlayer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.drawing.WArrow;
import com.renretec.aggregate.common.widget.drawing.WEllipse;
import com.renretec.aggregate.common.widget.drawing.WPolygon;
import com.renretec.aggregate.common.widget.drawing.WPolyline;
import com.renretec.aggregate.common.widget.drawing.WRectangle;
import com.renretec.aggregate.common.widget.gauge.WArcGauge;
import com.renretec.aggregate.common.widget.gauge.WCounterGauge;
import com.renretec.aggregate.common.widget.gauge.WHalfRoundGauge;
import com.renretec.aggregate.common.widget.gauge.WLinearBargraphGauge;
import com.renretec.aggregate.common.widget.gauge.WLinearGauge;
import com.renretec.aggregate.common.widget.gauge.WQuarterRoundGauge;
import com.renretec.aggregate.common.widget.gauge.WRadialBargraphGauge;
import com.renretec.aggregate.common.widget.gauge.WRadialGauge;
import com.renretec.aggregate.common.widget.gauge.WSimpleArcGauge;
import com.renretec.aggregate.common.widget.gauge.WSimpleGauge;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConstructorUtils;

public class WidgetComponentFactory
{
    /**
     * Every sample shares this name, so samples can be told apart only by class or key, never by
     * name.
     */
    private static final String SAMPLE_NAME = "sample";

    /**
     * Filled only in the static block; its order is the order getAll reports and the order both
     * lookups try.
     */
    private static final List<WComponent> COMPONENTS = new LinkedList<WComponent>();

    /**
     * Groups used to sort components onto tool bars; HIDDEN gets no caption in the map below.
     */
    public enum ComponentGroup
    {
        CONTENT, CONTAINER, CHART_CATEGORY, CHART_XY, CHART_OTHER, GAUGES, HIDDEN
    }

    /**
     * A LinkedHashMap, so iteration follows the put order below; get(ComponentGroup.HIDDEN)
     * returns null because that group is never added.
     */
    public static final Map<ComponentGroup, String> TOOL_BAR_NAMES_BY_GROUP = new LinkedHashMap<ComponentGroup, String>();

    static
    {
        // Captions come from Pres during class initialization, so Pres must be usable before this
        // class is first touched; an exception here makes the class fail to initialize.
        TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CONTENT, Pres.get().getString("gbComponents"));
        TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CONTAINER, Pres.get().getString("gbContainers"));
        TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CHART_CATEGORY, Pres.get().getString("gbCategoryCharts"));
        TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CHART_XY, Pres.get().getString("gbXYCharts"));
        TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CHART_OTHER, Pres.get().getString("gbOtherCharts"));
        TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.GAUGES, Pres.get().getString("gbGauges"));

        // The order below is the order getAll returns. Any type listed needs a public constructor
        // taking one String, or createWComponent cannot build new instances of it.
        COMPONENTS.add(new WLabel(SAMPLE_NAME));
        COMPONENTS.add(new WTextField(SAMPLE_NAME));
        COMPONENTS.add(new WPasswordField(SAMPLE_NAME));
        COMPONENTS.add(new WFormattedTextField(SAMPLE_NAME));
        COMPONENTS.add(new WTextArea(SAMPLE_NAME));
        COMPONENTS.add(new WHtmlArea(SAMPLE_NAME));
        COMPONENTS.add(new WButton(SAMPLE_NAME));
        COMPONENTS.add(new WToggleButton(SAMPLE_NAME));
        COMPONENTS.add(new WComboBox(SAMPLE_NAME));
        COMPONENTS.add(new WDateTimePicker(SAMPLE_NAME));
        COMPONENTS.add(new WList(SAMPLE_NAME));
        COMPONENTS.add(new WCheckBox(SAMPLE_NAME));
        COMPONENTS.add(new WRadioButton(SAMPLE_NAME));
        COMPONENTS.add(new WSlider(SAMPLE_NAME));
        COMPONENTS.add(new WSpinner(SAMPLE_NAME));
        COMPONENTS.add(new WProgressBar(SAMPLE_NAME));
        COMPONENTS.add(new WDataTableEditor(SAMPLE_NAME));
        COMPONENTS.add(new WEventLog(SAMPLE_NAME));
        COMPONENTS.add(new WSystemTree(SAMPLE_NAME));
        COMPONENTS.add(new WImage(SAMPLE_NAME));
        COMPONENTS.add(new WVectorDrawing(SAMPLE_NAME));
        COMPONENTS.add(new WVideoPlayer(SAMPLE_NAME));

        COMPONENTS.add(new WLineChart(SAMPLE_NAME));
        COMPONENTS.add(new WAreaChart(SAMPLE_NAME));
        COMPONENTS.add(new WBarChart(SAMPLE_NAME));
        COMPONENTS.add(new WIntervalBarChart(SAMPLE_NAME));
        COMPONENTS.add(new WStatisticalChart(SAMPLE_NAME));
        COMPONENTS.add(new WGanttChart(SAMPLE_NAME));

        COMPONENTS.add(new WXYLineChart(SAMPLE_NAME));
        COMPONENTS.add(new WXYAreaChart(SAMPLE_NAME));
        COMPONENTS.add(new WXYBarChart(SAMPLE_NAME));
        COMPONENTS.add(new WIntervalChart(SAMPLE_NAME));
        COMPONENTS.add(new WXYErrorChart(SAMPLE_NAME));
        COMPONENTS.add(new WDeviationChart(SAMPLE_NAME));
        COMPONENTS.add(new WVectorChart(SAMPLE_NAME));
        COMPONENTS.add(new WBubbleChart(SAMPLE_NAME));
        COMPONENTS.add(new WFinancialChart(SAMPLE_NAME));
        COMPONENTS.add(new WBlockChart(SAMPLE_NAME));

        COMPONENTS.add(new WSpiderChart(SAMPLE_NAME));
        COMPONENTS.add(new WPolarChart(SAMPLE_NAME));
        COMPONENTS.add(new WPieChart(SAMPLE_NAME));
        COMPONENTS.add(new WRingChart(SAMPLE_NAME));

        COMPONENTS.add(new WMixedCategoryChart(SAMPLE_NAME));
        COMPONENTS.add(new WMixedXYChart(SAMPLE_NAME));
        COMPONENTS.add(new WCombinedDomainCategoryChart(SAMPLE_NAME));
        COMPONENTS.add(new WCombinedRangeCategoryChart(SAMPLE_NAME));
        COMPONENTS.add(new WCombinedDomainXYChart(SAMPLE_NAME));
        COMPONENTS.add(new WCombinedRangeXYChart(SAMPLE_NAME));

        COMPONENTS.add(new WSimpleGauge(SAMPLE_NAME));
        COMPONENTS.add(new WSimpleArcGauge(SAMPLE_NAME));
        COMPONENTS.add(new WRadialGauge(SAMPLE_NAME));
        COMPONENTS.add(new WRadialBargraphGauge(SAMPLE_NAME));
        COMPONENTS.add(new WArcGauge(SAMPLE_NAME));
        COMPONENTS.add(new WHalfRoundGauge(SAMPLE_NAME));
        COMPONENTS.add(new WQuarterRoundGauge(SAMPLE_NAME));
        COMPONENTS.add(new WLinearGauge(SAMPLE_NAME));
        COMPONENTS.add(new WLinearBargraphGauge(SAMPLE_NAME));
        COMPONENTS.add(new WCounterGauge(SAMPLE_NAME));
        COMPONENTS.add(new WMeter(SAMPLE_NAME));
        COMPONENTS.add(new WCompass(SAMPLE_NAME));

        COMPONENTS.add(new WMap(SAMPLE_NAME));
        COMPONENTS.add(new WPanel(SAMPLE_NAME));
        COMPONENTS.add(new WTabbedPanel(SAMPLE_NAME));
        COMPONENTS.add(new WSplitPanel(SAMPLE_NAME));
        COMPONENTS.add(new WLayeredPanel(SAMPLE_NAME));
        COMPONENTS.add(new WDevice(SAMPLE_NAME));
        COMPONENTS.add(new WSubWidget(SAMPLE_NAME));

        COMPONENTS.add(new WGraph(SAMPLE_NAME));
        COMPONENTS.add(new WLedDisplay(SAMPLE_NAME));

        COMPONENTS.add(new WPolyline(SAMPLE_NAME));
        COMPONENTS.add(new WPolygon(SAMPLE_NAME));
        COMPONENTS.add(new WEllipse(SAMPLE_NAME));
        COMPONENTS.add(new WRectangle(SAMPLE_NAME));
        COMPONENTS.add(new WArrow(SAMPLE_NAME));

        COMPONENTS.add(new WTabbedPanelTab(SAMPLE_NAME));
        COMPONENTS.add(new WSplitPanelFrame(SAMPLE_NAME));
        COMPONENTS.add(new WLayeredPanelLayer(SAMPLE_NAME));
        COMPONENTS.add(new WButtonGroup(SAMPLE_NAME));

        COMPONENTS.add(new WRootPanel(SAMPLE_NAME));
    }

    /**
     * Returns a read-only view over the registry rather than a copy; callers see the registration
     * order and cannot add or remove samples through it.
     */
    public static List<WComponent> getAll()
    {
        return Collections.unmodifiableList(COMPONENTS);
    }

    /**
     * Uses exact class equality, so a subclass of a registered type finds nothing and gets null.
     */
    public static WComponent get(Class componentClass)
    {
        for(WComponent cur : COMPONENTS)
        {
            if(cur.getClass() == componentClass)
            {
                return cur;
            }
        }
        return null;
    }

    /**
     * Returns the first sample whose key equals the argument, or null. If two types reported the
     * same key, the later one could never be found this way.
     */
    public static WComponent get(String key)
    {
        for(WComponent cur : COMPONENTS)
        {
            if(cur.getKey().equals(key))
            {
                return cur;
            }
        }
        return null;
    }

    /**
     * Needs a public constructor with exactly one String parameter. A missing constructor, an
     * abstract class, a result that is not a WComponent, or an exception inside the constructor is
     * each wrapped in an IllegalStateException naming the class.
     */
    public static WComponent createWComponent(Class componentClass, String name)
    {
        try
        {
            Constructor c = componentClass.getConstructor(String.class);
            return (WComponent) c.newInstance(name);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot create widget component of type " + componentClass.getName(), ex);
        }
    }

    /**
     * Resolves the key to its sample's class and builds a fresh instance of that class; the sample
     * itself is never returned. An unknown key throws IllegalStateException before any reflection
     * is tried.
     */
    public static WComponent createWComponent(String key, String name)
    {
        WComponent sample = get(key);
        Class beanClass = sample != null ? sample.getClass() : null;
        if (beanClass == null)
        {
            throw new IllegalStateException("Unknown widget component type " + key);
        }
        return createWComponent(beanClass, name);
    }

    /**
     * ConstructorUtils finds a constructor of the component's context type that accepts the
     * component and then the template, also matching parameters of assignable types. Every new
     * context is put in group "default". Any failure, including a constructor that throws, becomes
     * an IllegalStateException naming the component's key.
     */
    public static WComponentContext createWComponentContext(WComponent comp, WidgetTemplate widget)
    {
        try
        {
            Object[] params = {comp, widget};
            WComponentContext wComponentContext = (WComponentContext) ConstructorUtils.invokeConstructor(comp.getContextType(), params);
            wComponentContext.setGroup("default");
            return wComponentContext;

        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot create context for component of type " + comp.getKey(), ex);
        }
    }

    /**
     * An unknown key or a failed component build stops here, before any context is attempted.
     */
    public static WComponentContext createWComponentContext(String key, String name, WidgetTemplate widget)
    {
        WComponent comp = createWComponent(key, name);
        return createWComponentContext(comp, widget);
    }

    /**
     * "splitPanel" gives 2; any other key, including null, gives 1. The comparison is
     * case-sensitive, so "SplitPanel" gives 1.
     */
    public static int getDefaultDependentContainersCount(String key)
    {
        if ("splitPanel".equals(key))
            return 2;

        return 1;
    }

}
