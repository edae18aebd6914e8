/*
 * Registers one sample instance of each widget component type, built once when the class is
 * initialized, and serves as a type registry. Lookups by class or key return those shared samples.
 * Creation reflects on a sample's class to build a fresh, named instance through its public String
 * constructor. A context can then be built around a component, using a context class the component
 * reports. Registration order drives both the order of getAll and which entry a lookup finds
 * first. Toolbar titles for each component group are also prepared here from localized strings.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.widget.chart.WArcGauge;
import com.renretec.aggregate.common.widget.chart.WCompass;
import com.renretec.aggregate.common.widget.chart.WGauge;
import com.renretec.aggregate.common.widget.chart.WMeter;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConstructorUtils;

public class WidgetComponentFactory {
  
  public static enum ComponentGroup {
    CONTENT, CONTAINER, CHART_CATEGORY, CHART_XY, CHART_OTHER
  }
  
  /**
   * Every sample shares this name, so samples are told apart only by class or key.
   */
  private static final String SAMPLE_NAME = "sample";
  
  /**
   * Filled only by the static initializer; lookups hand out these very instances rather than
   * copies.
   */
  private static final List<WComponent> COMPONENTS = new LinkedList<WComponent>();
  
  /**
   * A LinkedHashMap keeps the groups in the order they are put, CONTENT through CHART_OTHER.
   */
  public static final Map<ComponentGroup, String> TOOL_BAR_NAMES_BY_GROUP = new LinkedHashMap<ComponentGroup, String>();
  
  static {

    // The titles are read once, during class initialization, and not refreshed afterwards.
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CONTENT, Pres.get().getString("gbComponents"));
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CONTAINER, Pres.get().getString("gbContainers"));
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CHART_CATEGORY, Pres.get().getString("gbCategoryCharts"));
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CHART_XY, Pres.get().getString("gbXYCharts"));
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CHART_OTHER, Pres.get().getString("gbOtherCharts"));
    
    // UI controls.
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
    COMPONENTS.add(new WImage(SAMPLE_NAME));
    COMPONENTS.add(new WVectorDrawing(SAMPLE_NAME));
    
    // Charts.
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.category.WLineChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.category.WAreaChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.category.WBarChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.category.WIntervalBarChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.category.WStatisticalChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.category.WGanttChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WXYLineChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WXYAreaChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WXYBarChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WIntervalChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WXYErrorChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WDeviationChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WVectorChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WBubbleChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WFinancialChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.xy.WBlockChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.WSpiderChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.WPolarChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.WPieChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.WRingChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.mixed.WMixedCategoryChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.mixed.WMixedXYChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.mixed.WCombinedDomainCategoryChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.mixed.WCombinedRangeCategoryChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.mixed.WCombinedDomainXYChart(SAMPLE_NAME));
    COMPONENTS.add(new com.renretec.aggregate.common.widget.chart.mixed.WCombinedRangeXYChart(SAMPLE_NAME));

    // Gauges.
    COMPONENTS.add(new WGauge(SAMPLE_NAME));
    COMPONENTS.add(new WArcGauge(SAMPLE_NAME));
    COMPONENTS.add(new WMeter(SAMPLE_NAME));
    COMPONENTS.add(new WCompass(SAMPLE_NAME));
    
    // Map.
    com.renretec.aggregate.common.widget.WMap map = new com.renretec.aggregate.common.widget.WMap(SAMPLE_NAME);

    COMPONENTS.add(map);

    // Main containers.
    COMPONENTS.add(new WPanel(SAMPLE_NAME));
    COMPONENTS.add(new WTabbedPanel(SAMPLE_NAME));
    COMPONENTS.add(new WSplitPanel(SAMPLE_NAME));
    COMPONENTS.add(new WLayeredPanel(SAMPLE_NAME));
    COMPONENTS.add(new WDevice(SAMPLE_NAME));
    
    // Dependent containers.
    COMPONENTS.add(new WTabbedPanelTab(SAMPLE_NAME));
    COMPONENTS.add(new WSplitPanelFrame(SAMPLE_NAME));
    COMPONENTS.add(new WLayeredPanelLayer(SAMPLE_NAME));
    COMPONENTS.add(new WButtonGroup(SAMPLE_NAME));
    
    // Root panel
    COMPONENTS.add(new WRootPanel(SAMPLE_NAME));
  }
  
  /**
   * Read-only view over the registry list; attempts to modify it throw
   * UnsupportedOperationException.
   */
  public static List<WComponent> getAll() {
    return Collections.unmodifiableList(COMPONENTS);
  }
  
  /**
   * Requires an exact class match, so a subclass of a registered type is not found and null is
   * returned.
   */
  public static WComponent get(Class componentClass) {
    for (WComponent cur : COMPONENTS) {
      if (cur.getClass() == componentClass) {
        return cur;
      }
    }
    
    return null;
  }
  
  /**
   * Returns the first sample in registration order whose key matches, or null.
   */
  public static WComponent get(String key) {
    for (WComponent cur : COMPONENTS) {
      if (cur.getKey().equals(key)) {
        return cur;
      }
    }
    
    return null;
  }
  
  /**
   * Only a public constructor taking a single String is found. Any reflection failure, including
   * an exception thrown by that constructor, is rethrown as IllegalStateException naming the
   * class.
   */
  public static WComponent createWComponent(Class componentClass, String name) {
    try {
      Constructor c = componentClass.getConstructor(new Class<?>[] {String.class});
      
      return (WComponent) c.newInstance(name);
    } catch (Exception ex) {
      throw new IllegalStateException("Cannot create widget component of type " + componentClass.getName(), ex);
    }
  }
  
  /**
   * Resolves the key to a sample's class and builds a new instance of it. An unknown key raises
   * IllegalStateException rather than returning null.
   */
  public static WComponent createWComponent(String key, String name) {
    WComponent sample = get(key);
    Class beanClass = sample != null ? sample.getClass() : null;
    
    if (beanClass == null) {
      throw new IllegalStateException("Unknown widget component type " + key);
    } else {
      return createWComponent(beanClass, name);
    }
  }
  
  /**
   * ConstructorUtils picks a constructor of the component's context type that accepts the
   * component and the widget. The new context is placed in the "default" group before it is
   * returned. Any failure is wrapped with the component's key.
   */
  public static WComponentContext createWComponentContext(WComponent comp, WidgetTemplate widget) {
    try {
      Object[] params = {comp, widget};
      WComponentContext wComponentContext = (WComponentContext) ConstructorUtils.invokeConstructor(comp.getContextType(), params);
      wComponentContext.setGroup("default");
      return wComponentContext;
    } catch (Exception ex) {
      throw new IllegalStateException("Cannot create context for component of type " + comp.getKey(), ex);
    }
  }
  
  /**
   * Creates a fresh component for the key and wraps it in a context; the unknown-key and
   * construction errors from both steps propagate.
   */
  public static WComponentContext createWComponentContext(String key, String name, WidgetTemplate widget) {
    WComponent comp = createWComponent(key, name);
    return createWComponentContext(comp, widget);
  }
  
  /**
   * "splitPanel" gets two frames; every other key, including null, gets one.
   */
  public static int getDefaultDependentContainersCount(String key) {
    if ("splitPanel".equals(key)) {
      return 2;
    } else {
      return 1;
    }
  }
}
