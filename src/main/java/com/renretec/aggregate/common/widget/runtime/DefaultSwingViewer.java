/*
 * Turns each widget component into its Swing renderer by looking up the component's key in two
 * static tables. createComponentContextRenderer picks the renderer class from RENDERERS and
 * constructs it reflectively with the component context and the owning engine. initRendererSupport
 * then picks a support class through getRendererSupportClass, constructs it with the finished
 * renderer and attaches it. Both tables are filled once in the static initializer and shared by
 * every viewer instance. Many keys share one renderer class, and for the chart keys the support
 * class is what tells them apart.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.ArrowSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ButtonGroupSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ButtonSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.CheckBoxSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ComboBoxSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.CompassSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DataTableEditorSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DateTimePickerSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DeviceSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.EllipseSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.EventLogSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.FormattedTextFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.FormattedTextFieldSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.GraphSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.HtmlAreaSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ImageSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.LabelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.LedDisplaySwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ListSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.MeterSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.PasswordFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.PolygonSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.PolylineSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ProgressBarSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.RectangleSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.RootPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SliderSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SpinnerSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SplitPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SubWidgetSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.SystemTreeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.TextAreaSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.TextAreaSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.TextFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ToggleButtonSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.VectorDrawingSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.VideoPlayerSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.BaseChartSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.BaseChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.CombinedXYChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.CompositeChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.DynamicChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.MixedXYChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.PolarChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.DependentContainerSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.LayeredPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.PanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.TabbedPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.ArcGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.CounterGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.HalfRoundGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.LinearBargraphGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.LinearGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.QuarterRoundGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.RadialBargraphGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.RadialGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.SimpleGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.maps.MapSwingRenderer;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConstructorUtils;

/**
 * The type argument fixes the renderer type that createComponentContextRenderer returns to
 * DefaultSwingComponentRenderer.
 */
public class DefaultSwingViewer extends AbstractSwingViewer<DefaultSwingComponentRenderer>
{
    /**
     * Maps a component key to the renderer class built for it. Lookups use the exact,
     * case-sensitive key string, so 'arcGauge' and 'arcGauge2' name different renderers.
     */
    private static Map<String, Class> RENDERERS = new HashMap<String, Class>();
    /**
     * Maps a component key to the support class attached after the renderer is built. Only
     * textArea, formattedTextField and the chart keys have entries; every other key falls back in
     * getRendererSupportClass. A LinkedHashMap keeps the entries in insertion order.
     */
    private static Map<String, Class> SUPPORTS = new LinkedHashMap<String, Class>();
    
    public DefaultSwingViewer(AbstractWidgetEngine engine)
    {
        super(engine);
    }
    
    @Override
    public DefaultSwingComponentRenderer createComponentContextRenderer(WComponentContext compContext)
    {
        try
        {
            // The component's key selects the class. For example, 'radioButton' yields
            // ToggleButtonSwingRenderer, the same class that 'toggleButton' yields.
            Class rendererClass = RENDERERS.get(compContext.getComponent().getKey());
            // ConstructorUtils looks for a constructor whose parameters accept the context and the
            // engine, in that order. Every class registered in RENDERERS therefore needs such a
            // constructor.
            DefaultSwingComponentRenderer renderer = (DefaultSwingComponentRenderer)ConstructorUtils.invokeConstructor(rendererClass, new Object[]{compContext, getEngine()});
            
            // Support is attached only after the renderer is fully constructed, because the
            // support class is itself constructed with the renderer as its argument. Reflection
            // exceptions from this step are caught and wrapped below, the same as renderer
            // construction failures.
            initRendererSupport(renderer);
            return renderer;
        }
        catch (Exception ex)
        {
            // A constructor that throws arrives wrapped in InvocationTargetException, so the
            // cause's message is the one taken. Other failures, such as no matching constructor,
            // carry their own message.
            String msg = ex instanceof InvocationTargetException ? ((InvocationTargetException)ex).getCause().getMessage() : ex.getMessage();
            // For example, a failing 'meter' renderer gives 'Cannot create renderer of type meter:
            // ' followed by the message, or only the prefix when the message is null. The original
            // exception stays attached as the cause.
            throw new IllegalStateException("Cannot create renderer of type " + compContext.getComponent().getKey() + (msg != null ? ": " + msg : ""), ex);
        }
    }

    /**
     * Constructs the chosen support with the renderer as its only constructor argument and stores
     * it on the renderer. When no support class is chosen, the renderer is left without one. The
     * checked reflection exceptions are left to the caller, which wraps them.
     */
    private void initRendererSupport(DefaultSwingComponentRenderer renderer) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        Class rendererSupportClass = getRendererSupportClass(renderer);
        
        if (rendererSupportClass != null)
        {
            SwingRendererSupport support = (SwingRendererSupport)ConstructorUtils.invokeConstructor(rendererSupportClass, renderer);
    
            renderer.setRendererSupport(support);
        }
    }

    /**
     * Takes the SUPPORTS entry for the key when there is one. Otherwise it takes the generic
     * SwingRendererSupport for a non-container and null for a container. For example, 'pieChart'
     * gives BaseChartSwingRendererSupport and 'label' gives SwingRendererSupport, while a
     * container whose key has no entry gets null, so no support is constructed for it.
     */
    private Class getRendererSupportClass(DefaultSwingComponentRenderer renderer)
    {
        Class support = SUPPORTS.get(renderer.getComponent().getKey());

        if (support == null && !renderer.getComponent().isContainer())
        {
            support = SwingRendererSupport.class;
        }
        
        return support;
    }
    
    /**
     * Runs once when the class loads, before any viewer exists, so both tables are complete by the
     * first lookup.
     */
    static
    {
        RENDERERS.put("subwidget", SubWidgetSwingRenderer.class);
        RENDERERS.put("label", LabelSwingRenderer.class);
        RENDERERS.put("textField", TextFieldSwingRenderer.class);
        RENDERERS.put("textArea", TextAreaSwingRenderer.class);
        RENDERERS.put("htmlArea", HtmlAreaSwingRenderer.class);
        RENDERERS.put("button", ButtonSwingRenderer.class);
        RENDERERS.put("checkBox", CheckBoxSwingRenderer.class);
        RENDERERS.put("dateTimePicker", DateTimePickerSwingRenderer.class);
        RENDERERS.put("comboBox", ComboBoxSwingRenderer.class);
        RENDERERS.put("dataTableEditor", DataTableEditorSwingRenderer.class);
        RENDERERS.put("eventLog", EventLogSwingRenderer.class);
        RENDERERS.put("systemTree", SystemTreeSwingRenderer.class);
        RENDERERS.put("slider", SliderSwingRenderer.class);
        RENDERERS.put("spinner", SpinnerSwingRenderer.class);
        RENDERERS.put("image", ImageSwingRenderer.class);
        RENDERERS.put("vectorDrawing", VectorDrawingSwingRenderer.class);
        // All chart keys share BaseChartSwingRenderer. The chart variant comes from the matching
        // SUPPORTS entry, and each of these chart keys has one.
        RENDERERS.put("pieChart", BaseChartSwingRenderer.class);
        RENDERERS.put("ringChart", BaseChartSwingRenderer.class);
        RENDERERS.put("polarChart", BaseChartSwingRenderer.class);
        RENDERERS.put("spiderChart", BaseChartSwingRenderer.class);
        RENDERERS.put("blockChart", BaseChartSwingRenderer.class);
        RENDERERS.put("bubbleChart", BaseChartSwingRenderer.class);
        RENDERERS.put("vectorChart", BaseChartSwingRenderer.class);
        RENDERERS.put("financialChart", BaseChartSwingRenderer.class);
        RENDERERS.put("deviationChart", BaseChartSwingRenderer.class);
        RENDERERS.put("xyErrorChart", BaseChartSwingRenderer.class);
        RENDERERS.put("intervalChart", BaseChartSwingRenderer.class);
        RENDERERS.put("ganttChart", BaseChartSwingRenderer.class);
        RENDERERS.put("xyBarChart", BaseChartSwingRenderer.class);
        RENDERERS.put("xyAreaChart", BaseChartSwingRenderer.class);
        RENDERERS.put("xyLineChart", BaseChartSwingRenderer.class);
        RENDERERS.put("lineChart", BaseChartSwingRenderer.class);
        RENDERERS.put("areaChart", BaseChartSwingRenderer.class);
        RENDERERS.put("barChart", BaseChartSwingRenderer.class);
        RENDERERS.put("statisticalChart", BaseChartSwingRenderer.class);
        RENDERERS.put("intervalBarChart", BaseChartSwingRenderer.class);
        RENDERERS.put("mixedXYChart", BaseChartSwingRenderer.class);
        RENDERERS.put("mixedCategoryChart", BaseChartSwingRenderer.class);
        RENDERERS.put("combinedDomainXYChart", BaseChartSwingRenderer.class);
        RENDERERS.put("combinedRangeXYChart", BaseChartSwingRenderer.class);
        RENDERERS.put("combinedDomainCategoryChart", BaseChartSwingRenderer.class);
        RENDERERS.put("combinedRangeCategoryChart", BaseChartSwingRenderer.class);
        RENDERERS.put("meter", MeterSwingRenderer.class);
        RENDERERS.put("compass", CompassSwingRenderer.class);
        RENDERERS.put("passwordField", PasswordFieldSwingRenderer.class);
        RENDERERS.put("formattedTextField", FormattedTextFieldSwingRenderer.class);
        RENDERERS.put("progressBar", ProgressBarSwingRenderer.class);
        RENDERERS.put("toggleButton", ToggleButtonSwingRenderer.class);
        RENDERERS.put("panel", PanelSwingRenderer.class);
        RENDERERS.put("root", RootPanelSwingRenderer.class);
        RENDERERS.put("layeredPanel", LayeredPanelSwingRenderer.class);
        // 'layer', 'tab' and 'frame' all share DependentContainerSwingRenderer, so a change to
        // that class affects all three keys.
        RENDERERS.put("layer", DependentContainerSwingRenderer.class);
        RENDERERS.put("tabbedPanel", TabbedPanelSwingRenderer.class);
        RENDERERS.put("tab", DependentContainerSwingRenderer.class);
        RENDERERS.put("splitPanel", SplitPanelSwingRenderer.class);
        RENDERERS.put("frame", DependentContainerSwingRenderer.class);
        RENDERERS.put("list", ListSwingRenderer.class);
        // 'radioButton' reuses the toggle-button renderer, so radio buttons and toggle buttons are
        // built by the same class.
        RENDERERS.put("radioButton", ToggleButtonSwingRenderer.class);
        RENDERERS.put("buttonGroup", ButtonGroupSwingRenderer.class);
        RENDERERS.put("device", DeviceSwingRenderer.class);
        RENDERERS.put("map", MapSwingRenderer.class);
        
        RENDERERS.put("graph", GraphSwingRenderer.class);
        RENDERERS.put("videoPlayer", VideoPlayerSwingRenderer.class);
        
        // -- Libraries --------
        
        RENDERERS.put("ledDisplay", LedDisplaySwingRenderer.class);
        
        // 'gauge' and 'arcGauge' both build SimpleGaugeSwingRenderer, while the separate
        // 'arcGauge2' key builds ArcGaugeSwingRenderer. The keys are distinct, so neither entry
        // overwrites the other.
        RENDERERS.put("gauge", SimpleGaugeSwingRenderer.class);
        RENDERERS.put("arcGauge", SimpleGaugeSwingRenderer.class);
        RENDERERS.put("radialGauge", RadialGaugeSwingRenderer.class);
        RENDERERS.put("radialBargraphGauge", RadialBargraphGaugeSwingRenderer.class);
        RENDERERS.put("arcGauge2", ArcGaugeSwingRenderer.class);
        RENDERERS.put("halfRoundGauge", HalfRoundGaugeSwingRenderer.class);
        RENDERERS.put("quarterRoundGauge", QuarterRoundGaugeSwingRenderer.class);
        RENDERERS.put("linearGauge", LinearGaugeSwingRenderer.class);
        RENDERERS.put("linearBargraphGauge", LinearBargraphGaugeSwingRenderer.class);
        RENDERERS.put("counterGauge", CounterGaugeSwingRenderer.class);
        
        RENDERERS.put("ellipse", EllipseSwingRenderer.class);
        RENDERERS.put("polygon", PolygonSwingRenderer.class);
        RENDERERS.put("polyline", PolylineSwingRenderer.class);
        RENDERERS.put("rectangle", RectangleSwingRenderer.class);
        
        RENDERERS.put("arrow", ArrowSwingRenderer.class);
        
        // A key here also needs a RENDERERS entry, since its support is looked up only after the
        // renderer for that key has been built.
        SUPPORTS.put("textArea", TextAreaSwingRendererSupport.class);
        SUPPORTS.put("formattedTextField", FormattedTextFieldSwingRendererSupport.class);
        SUPPORTS.put("pieChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("ringChart", BaseChartSwingRendererSupport.class);
        // polarChart is the only key with PolarChartSwingRendererSupport. The other charts are
        // divided among the base, dynamic, mixed, combined and composite supports.
        SUPPORTS.put("polarChart", PolarChartSwingRendererSupport.class);
        SUPPORTS.put("spiderChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("blockChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("bubbleChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("vectorChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("financialChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("deviationChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("xyErrorChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("intervalChart", BaseChartSwingRendererSupport.class);
        // The xy bar, area and line charts use DynamicChartSwingRendererSupport instead of the
        // base chart support.
        SUPPORTS.put("xyBarChart", DynamicChartSwingRendererSupport.class);
        SUPPORTS.put("xyAreaChart", DynamicChartSwingRendererSupport.class);
        SUPPORTS.put("xyLineChart", DynamicChartSwingRendererSupport.class);
        SUPPORTS.put("ganttChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("lineChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("areaChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("barChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("statisticalChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("intervalBarChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("mixedXYChart", MixedXYChartSwingRendererSupport.class);
        SUPPORTS.put("mixedCategoryChart", CompositeChartSwingRendererSupport.class);
        // Both combined xy keys share CombinedXYChartSwingRendererSupport, while
        // mixedCategoryChart and the two combined category keys share
        // CompositeChartSwingRendererSupport.
        SUPPORTS.put("combinedDomainXYChart", CombinedXYChartSwingRendererSupport.class);
        SUPPORTS.put("combinedRangeXYChart", CombinedXYChartSwingRendererSupport.class);
        SUPPORTS.put("combinedDomainCategoryChart", CompositeChartSwingRendererSupport.class);
        SUPPORTS.put("combinedRangeCategoryChart", CompositeChartSwingRendererSupport.class);
    }
}
